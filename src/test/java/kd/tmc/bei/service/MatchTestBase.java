/*
 * Shared fixtures for the matching tests. Rows are written straight into the receipt bill,
 * transaction detail and split tables, and a CommonParam carries the execute flag, version,
 * idempotent key, match way and the list of match infos. Because inTx commits each phase as soon
 * as it returns, the effects of one phase survive a later phase that throws.
 */
package kd.tmc.bei.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.tmc.bei.FreshDatabase;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

/** Builds the coordinator's common parameter and runs each phase in its own transaction, as a coordinator does. */
abstract class MatchTestBase extends FreshDatabase {

    interface Phase {
        void run() throws Exception;
    }

    /**
     * The exception is rethrown after markRollback, so try-with-resources closes the handle with a
     * rollback and callers such as assertThrows still see the exception.
     */
    static void inTx(Phase phase) throws Exception {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                phase.run();
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** Try, then confirm, of the bill branch and then the detail branch, as the example's coordinator runs them. */
    static void tryAndConfirm(CommonParam param) throws Exception {
        AutoMatchBillTCCService bill = new AutoMatchBillTCCService();
        AutoMatchDetailTCCService detail = new AutoMatchDetailTCCService();
        // A phase that throws stops the sequence: no later phase runs and no cancel is called.
        inTx(() -> bill.Try(param));
        inTx(() -> detail.Try(param));
        inTx(() -> bill.confirm(param, null));
        inTx(() -> detail.confirm(param, null));
    }

    static void recBill(long id, String status, String amount) {
        // The bill number is REC- plus the id, and the actual and unmatched amounts start equal.
        sql("insert into t_cas_recbill(fid,fbillno,fbillstatus,factamount,funmatchamountpay) values (?,?,?,?,?)",
                id, "REC-" + id, status, new BigDecimal(amount), new BigDecimal(amount));
    }

    static AutoMatchInfoParam info(long detailId, String billType, long billId, String billNumber, String amount) {
        AutoMatchInfoParam info = new AutoMatchInfoParam();
        info.setSourceEntity("bei_transdetail");
        info.setTransDetailId(detailId);
        info.setRecedBillType(billType);
        info.setRecedBillId(billId);
        info.setRecedBillNumber(billNumber);
        info.setAmount(new BigDecimal(amount));
        return info;
    }

    static CommonParam param(boolean doExecute, String version, String receredway, AutoMatchInfoParam... infos) {
        CommonParam param = new CommonParam();
        param.put("DoExecute", String.valueOf(doExecute));
        param.put("version", version);
        // nanoTime gives each new param a distinct key, while reusing one param object reuses its
        // key, as the repeated-confirm test needs.
        param.put("idempotentKey", version + System.nanoTime());
        param.put("receredway", receredway);
        // List.of is immutable, so the infos are copied into an ArrayList that further infos can
        // be added to.
        param.put(AutoMatchServiceHelper.AUTO_MATCH_INFO_LIST, new ArrayList<>(List.of(infos)));
        return param;
    }

    static void detail(long id, String credit, String debit) {
        // Unconfirmed starts as credit plus debit, so 0 and 50 give 50; every detail shares
        // account 11, currency 1 and one business date.
        sql("insert into t_bei_transdetail(fid,fbillno,faccountbankid,fcurrencyid,fbizdate,fcreditamount,fdebitamount,funconfirmamount) values (?,?,11,1,'2026-12-01',?,?,?)",
                id, "TD-" + id, new BigDecimal(credit), new BigDecimal(debit), new BigDecimal(credit).add(new BigDecimal(debit)));
        // The split row has to exist so that tests can set fclaimnoticebillno on it with an
        // update.
        sql("insert into t_bei_transdetail_e(fid) values (?)", id);
    }

    static Row detailRow(long id) {
        // get(0) throws when no detail has the id.
        return rows("select * from t_bei_transdetail where fid=?", id).get(0);
    }

    static int entries(long id) {
        return rows("select fentryid from t_bei_transdetail_recedbillentry where fid=?", id).size();
    }
}
