/*
 * Tests the balance and detail query consumers against tables seeded for each test: two bank
 * accounts, CNY, one bank-side balance, and query request 1 created now with status "0". The
 * balance and detail helpers each deliver one message for request 1. The assertions read back the
 * request's status and exception text, the stored balances and details, and what the acker
 * recorded.
 */
package kd.tmc.bei.mservice.MQ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.FreshDatabase;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;

class ScheduleConsumerTest extends FreshDatabase {

    private final RecordingAcker acker = new RecordingAcker();
    private final List<String> outcomes = acker.outcomes;

    @BeforeEach
    void data() {
        // A page size of 2 makes the three bank details in the download test span two pages.
        System.setProperty("kd.ebg.pagesize", "2");
        // Account 12 gets a 255-digit number, which the failure test uses to make a balance query
        // fail with a long message.
        sql("insert into t_bd_accountbanks(fid,fnumber) values (11,'6222001'),(12,?)", "9".repeat(255));
        sql("insert into t_bd_currency(fid,fnumber) values (1,'CNY')");
        // Bank-side balance row: account number, currency and amount for account 11.
        sql("insert into t_ebg_balance values ('6222001','CNY',1500.25)");
        // Status "0" and a creation time of today are what the consumers accept; the discard test
        // changes each in turn.
        sql("insert into t_bei_queryrequest(fid,fstatus,fcreatetime) values (1,'0',current_timestamp)");
    }

    private void balance(Long accountId) {
        BalanceQueryInfo info = new BalanceQueryInfo();
        info.setRequestId(1L);
        info.setBankAcctId(accountId);
        info.setCurrencyId(1L);
        new BalanceScheduleConsumer().onMessage(info, "m", false, acker);
    }

    private void detail() {
        Map<String, Object> param = new HashMap<>();
        param.put("requestid", 1L);
        param.put("accountbank", 11L);
        param.put("currency", 1L);
        param.put("begindate", Date.valueOf("2026-12-01"));
        param.put("enddate", Date.valueOf("2026-12-31"));
        param.put("downloadFromBank", "true");
        new DetailScheduleConsumer().onMessage(param, "m", false, acker);
    }

    private static void bankDetail(String id, String date) {
        // Each bank detail gets unique sequence "U" plus its id and a credit of 10, on account
        // 6222001 in CNY.
        sql("insert into t_ebg_detail(fdetailid,funiqueseq,facctno,fcurrency,fbizdate,fcreditamount) values (?,?,'6222001','CNY',?,10)",
                id, "U" + id, Date.valueOf(date));
    }

    private static Row request() {
        // Reads request 1's status and both exception columns.
        return rows("select fstatus,fexception,fexception_tag from t_bei_queryrequest where fid=1").get(0);
    }

    @Test
    void balanceQueryStoresTheBalanceAndSucceeds() {
        balance(11L);
        assertEquals(List.of("ack"), outcomes);
        assertEquals("1", request().get("fstatus"));
        Row balance = rows("select faccountbankid,fcurrencyid,famount from t_bei_bankbalance").get(0);
        // Account number 6222001 was resolved back to account id 11.
        assertEquals(11L, balance.getLong("faccountbankid"));
        // compareTo ignores scale, so 1500.25 matches however the column stores it.
        assertEquals(0, new java.math.BigDecimal("1500.25").compareTo((java.math.BigDecimal) balance.get("famount")));
    }

    @Test
    void detailDownloadCollectsEveryPageAndDeletesWhatTheBankNoLongerReturns() {
        bankDetail("D1", "2026-12-01");
        bankDetail("D2", "2026-12-02");
        bankDetail("D3", "2026-12-03");
        // Local detail OLD lies inside the queried month and is not returned by the bank; KEEP
        // lies in the month before, outside the range.
        sql("insert into t_bei_transdetail(fid,faccountbankid,fcurrencyid,fbizdate,fdetailid) values (500,11,1,'2026-12-02','OLD'),(501,11,1,'2026-11-02','KEEP')");
        detail();
        assertEquals(List.of("ack"), outcomes);
        assertEquals("1", request().get("fstatus"));
        List<Object> ids = new ArrayList<>();
        rows("select d.fdetailid,d.freceredtype,d.fversion,e.fclaimnoticebillno from t_bei_transdetail d left join t_bei_transdetail_e e on e.fid=d.fid order by fdetailid")
                .forEach(row -> ids.add(row.get("fdetailid") + ":" + row.get("freceredtype") + ":" + row.get("fversion") + ":" + row.get("fclaimnoticebillno")));
        // Each entry is detailid:receredtype:version:claimnoticebillno. D1 to D3 are new with type
        // "0", a blank version and a blank extension row, and OLD is gone. KEEP survives with no
        // extension row, hence null from the left join.
        assertEquals(List.of("D1:0: : ", "D2:0: : ", "D3:0: : ", "KEEP:0: :null"), ids);
    }

    @Test
    void requestsNotStartedTodayAreDiscardedUnchanged() {
        // First round: the request is already done ("1"), so both consumers discard.
        sql("update t_bei_queryrequest set fstatus='1'");
        balance(11L);
        detail();
        // Second round: the status is "0" again but the creation time is on an earlier day, so
        // both discard again and nothing is stored.
        sql("update t_bei_queryrequest set fstatus='0', fcreatetime=?", Timestamp.valueOf("2026-01-01 10:00:00"));
        balance(11L);
        detail();
        assertEquals(List.of("discard", "discard", "discard", "discard"), outcomes);
        assertEquals("0", request().get("fstatus"));
        assertTrue(rows("select fid from t_bei_bankbalance").isEmpty());
    }

    @Test
    void failuresAreSavedWithTheirTextCutTo250() {
        // A null account fails with a fixed message.
        balance(null);
        assertEquals("2", request().get("fstatus"));
        assertEquals("银行账户或币种为空。", request().get("fexception"));
        // Reset to "0" so the next query is accepted.
        sql("update t_bei_queryrequest set fstatus='0'");
        balance(12L);
        String text = (String) request().get("fexception_tag");
        // The full text is kept in fexception_tag; fexception holds its first 250 characters plus
        // "...", 253 in all.
        assertTrue(text.length() > 255);
        assertEquals(text.substring(0, 250) + "...", request().get("fexception"));
        // Failed queries still acknowledge their message.
        assertEquals(List.of("ack", "ack"), outcomes);
    }

    @Test
    void repeatedDetailIdsFailTheRunWithoutAck() {
        bankDetail("D1", "2026-12-01");
        // Detail id D1 appears twice, on two dates.
        bankDetail("D1", "2026-12-02");
        bankDetail("D2", "2026-12-03");
        // The run throws KDBizException and marks the request failed, and the message is neither
        // acknowledged nor discarded.
        assertThrows(KDBizException.class, this::detail);
        assertEquals("2", request().get("fstatus"));
        assertTrue(outcomes.isEmpty());
    }
}
