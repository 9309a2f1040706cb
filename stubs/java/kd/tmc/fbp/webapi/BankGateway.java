/*
 * Stand-in of the bank gateway, the bank side of balance and detail queries. It answers from the
 * tables t_ebg_balance (the accounts and currencies the bank knows, with their balance) and
 * t_ebg_detail (their transactions), which the example's data file or a test fills. An unknown
 * account or currency is answered with an error text. Details come page by page, kd.ebg.pagesize
 * (default 50) to a page.
 */
package kd.tmc.fbp.webapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

public class BankGateway {

    public static int pageSize() {
        return Integer.getInteger("kd.ebg.pagesize", 50);
    }

    /** The balance of the account in the currency; an unknown pair is refused with its error text. */
    public static BigDecimal queryBalance(String accountNumber, String currency) {
        DataSet balance = DB.queryDataSet("ebg", DBRouteConst.TMC, "select fbalance from t_ebg_balance where facctno=? and fcurrency=?",
                new Object[]{accountNumber, currency});
        if (!balance.hasNext()) {
            throw new IllegalArgumentException("EBG: account " + accountNumber + " in currency " + currency + " does not exist");
        }
        return (BigDecimal) balance.next().get("fbalance");
    }

    public static int countDetails(String accountNumber, String currency, Date begin, Date end) {
        queryBalance(accountNumber, currency);
        return ((Number) DB.queryDataSet("ebg", DBRouteConst.TMC, "select count(*) c from t_ebg_detail where facctno=? and fcurrency=? and fbizdate between ? and ?",
                new Object[]{accountNumber, currency, begin, end}).next().get("c")).intValue();
    }

    /** One page of the account's transactions in the date range, pages counted from 1. */
    public static List<Detail> queryDetails(String accountNumber, String currency, Date begin, Date end, int pageNum) {
        queryBalance(accountNumber, currency);
        List<Detail> details = new ArrayList<>();
        for (Row row : DB.queryDataSet("ebg", DBRouteConst.TMC, "select * from t_ebg_detail where facctno=? and fcurrency=? and fbizdate between ? and ?"
                + " order by fbizdate, fdetailid limit ? offset ?", new Object[]{accountNumber, currency, begin, end, pageSize(), (pageNum - 1) * pageSize()})) {
            details.add(new Detail((String) row.get("fdetailid"), (String) row.get("funiqueseq"), row.getDate("fbizdate"),
                    (BigDecimal) row.get("fdebitamount"), (BigDecimal) row.get("fcreditamount"), (String) row.get("fdescription")));
        }
        return details;
    }
}
