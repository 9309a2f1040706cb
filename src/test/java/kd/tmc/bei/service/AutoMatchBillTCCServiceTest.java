/*
 * Tests AutoMatchBillTCCService and TransDetailMatchService against receipt bills. Setup creates
 * details 1 and 2 and receipt bills 90 (audited) and 91 (saved), and captures
 * OperationServiceHelper log messages as the list of operations that ran. Tests drive try and
 * confirm, then read back bill amounts, flags, versions, bank-check rows and relation rows with
 * SQL.
 */
package kd.tmc.bei.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

class AutoMatchBillTCCServiceTest extends MatchTestBase {

    private final List<String> operations = new ArrayList<>();
    /**
     * Collects each log message so a test can assert which bill operations ran, and whether they
     * ran at all.
     */
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            operations.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void data() {
        // Attached before each test and removed after it, so one test's messages do not leak into
        // another.
        Logger.getLogger(OperationServiceHelper.class.getName()).addHandler(handler);
        detail(1, "100", "0");
        detail(2, "40", "0");
        recBill(90, "C", "140");
        recBill(91, "A", "60");
    }

    @AfterEach
    void removeHandler() {
        Logger.getLogger(OperationServiceHelper.class.getName()).removeHandler(handler);
    }

    private static AutoMatchInfoParam flagged(long detailId, long billId, String amount, String flag) {
        // A receipt-bill match carrying a flag, with a business date whose day of month equals the
        // detail id; this only works for single-digit ids.
        AutoMatchInfoParam info = info(detailId, "cas_recbill", billId, "REC-" + billId, amount);
        info.setBankCheckFlag(flag);
        info.setBizDate(java.sql.Date.valueOf("2026-12-0" + detailId));
        return info;
    }

    private static Row bill(long id) {
        return rows("select * from t_cas_recbill where fid=?", id).get(0);
    }

    private static void assertAmounts(long billId, String matched, String unmatched, String flag) {
        // Compares with compareTo so scale does not matter; the columns are the pay-side matched
        // and unmatched amounts.
        assertEquals(0, new BigDecimal(matched).compareTo((BigDecimal) bill(billId).get("fmatchamountpay")));
        assertEquals(0, new BigDecimal(unmatched).compareTo((BigDecimal) bill(billId).get("funmatchamountpay")));
        assertEquals(flag, bill(billId).get("fmatchflag"));
    }

    private static int links() {
        return rows("select * from t_botp_relation").size();
    }

    @Test
    void matchWritesTheBillsAndSavesTheirLinks() throws Exception {
        // Matches of 100 and 40 on bill 90 give 140 matched, 0 unmatched and flag "2" (all). They
        // also give flags "F1,F2", a version released to blank, two bank-check rows and two
        // relations on the cas route.
        tryAndConfirm(param(true, "v1", "5", flagged(1, 90, "100", "F1"), flagged(2, 90, "40", "F2")));
        assertAmounts(90, "140", "0", "2");
        assertEquals("F1,F2", bill(90).get("fbankcheckflag"));
        assertEquals(" ", bill(90).get("fversion"));
        assertEquals(2, rows("select * from t_cas_recbill_bankcheckentity where fid=90").size());
        assertEquals(2, rows("select * from t_botp_relation where froute='cas' and ftargetentity='cas_recbill' and ftargetid=90").size());
        assertEquals("3", detailRow(2).get("freceredtype"));
    }

    @Test
    void tryRefusesBillsOfEveryTypeClaimedByAnotherBatch() throws Exception {
        // Bill 92 is a pay bill, so one batch covers two bill types.
        sql("insert into t_cas_paybill(fid,fbillno) values (92,'PAY-92')");
        AutoMatchBillTCCService branch = new AutoMatchBillTCCService();
        AutoMatchInfoParam pay = info(2, "cas_paybill", 92, "PAY-92", "40");
        // v1 claims bills 90 and 92, and v2 is refused for either type while v1 holds them.
        inTx(() -> branch.Try(param(true, "v1", "5", flagged(1, 90, "100", "F1"), pay)));
        assertThrows(KDBizException.class, () -> inTx(() -> branch.Try(param(true, "v2", "5", pay))));
        assertThrows(KDBizException.class, () -> inTx(() -> branch.Try(param(true, "v2", "5", flagged(1, 90, "100", "F1")))));
        // Cancelling v1 releases both bills, after which v2 can claim bill 92 and its version
        // shows in fversion.
        inTx(() -> branch.cancel(param(true, "v1", "5", flagged(1, 90, "100", "F1"), pay)));
        inTx(() -> branch.Try(param(true, "v2", "5", pay)));
        assertEquals("v2", rows("select fversion from t_cas_paybill where fid=92").get(0).get("fversion"));
    }

    @Test
    void autoReceivePayRunsOnAuditedBillsOnlyAfterCommit() throws Exception {
        // Bill 90 is audited and bill 91 is saved; both ids ask for automatic receive/pay.
        CommonParam param = param(true, "v1", "5", flagged(1, 90, "100", "F1"), flagged(2, 91, "40", "F2"));
        param.put("autoRecPayBizBillId", Set.of(90L, 91L));
        AutoMatchBillTCCService branch = new AutoMatchBillTCCService();
        inTx(() -> branch.Try(param));
        // Confirm runs inside a transaction that then rolls back: no operation is logged and bill
        // 90 is back to 140 unmatched.
        assertThrows(IllegalStateException.class, () -> inTx(() -> {
            branch.confirm(param, null);
            throw new IllegalStateException("rolled back");
        }));
        assertTrue(operations.isEmpty());
        assertAmounts(90, "0", "140", "0");
        CommonParam again = param(true, "v1", "5", flagged(1, 90, "100", "F1"), flagged(2, 91, "40", "F2"));
        again.put("autoRecPayBizBillId", Set.of(90L, 91L));
        // A committed confirm runs only rec on cas_recbill for audited bill 90; saved bill 91 is
        // skipped.
        inTx(() -> branch.confirm(again, null));
        assertEquals(List.of("operation rec of cas_recbill on [90]"), operations);
    }

    @Test
    void singleMatchAgainstADetailChangesNothing() throws Exception {
        // Matching against another detail (type bei_transdetail) writes no relations and leaves
        // detail 2 unclaimed, with type "0".
        tryAndConfirm(param(true, "v1", "9", info(1, "bei_transdetail", 2, "TD-2", "100")));
        assertEquals(0, links());
        assertEquals(" ", detailRow(2).get("fversion"));
        assertEquals("0", detailRow(2).get("freceredtype"));
    }

    @Test
    void unmatchRollsBackTheBillsAndDeletesLinks() throws Exception {
        tryAndConfirm(param(true, "v1", "5", flagged(1, 90, "100", "F1"), flagged(2, 90, "40", "F2")));
        // Unmatching detail 1 leaves bill 90 with 40 matched, 100 unmatched and flag "1" (some),
        // keeping only F2, its bank-check row and one relation. Detail 1 returns to type "0".
        tryAndConfirm(param(false, "v2", "5", flagged(1, 90, "100", "F1")));
        assertAmounts(90, "40", "100", "1");
        assertEquals("F2", bill(90).get("fbankcheckflag"));
        assertEquals(1, rows("select * from t_cas_recbill_bankcheckentity where fid=90").size());
        assertEquals(1, links());
        assertEquals("0", detailRow(1).get("freceredtype"));
    }

    @Test
    void unmatchWithDeleteWorkDeletesOnlyTheDraftBillsOfRuleDetails() throws Exception {
        // Detail 1 matches saved bill 91 and detail 2 matches audited bill 90, with rule type "1".
        tryAndConfirm(param(true, "v1", "1", flagged(1, 91, "60", "F1"), flagged(2, 90, "40", "F2")));
        CommonParam param = param(false, "v2", "1", flagged(1, 91, "60", "F1"), flagged(2, 90, "40", "F2"));
        // With isDeleteWork, saved bill 91 is deleted outright, while audited bill 90 is only
        // rolled back to 40 matched.
        param.put("isDeleteWork", "true");
        tryAndConfirm(param);
        assertTrue(rows("select * from t_cas_recbill where fid=91").isEmpty());
        assertAmounts(90, "40", "100", "1");
        assertEquals("0", detailRow(1).get("freceredtype"));
    }

    @Test
    void cancelMatchResetsBillsAndDetailsAndDeletesLinks() throws Exception {
        tryAndConfirm(param(true, "v1", "5", flagged(1, 90, "100", "F1"), flagged(2, 90, "40", "F2")));
        // Calls cancelMatch on bei_transdetail_cas, filling in the detail ids and then the bill
        // entity step by step.
        kd.tmc.fbp.service.consistency.bean.RecPayConsistencyCtx context = new kd.tmc.fbp.service.consistency.bean.RecPayConsistencyCtx();
        context.setTransDetailName("bei_transdetail_cas");
        TransDetailMatchService service = new TransDetailMatchService();
        // Without detail ids, and then without the bill entity, cancelMatch throws and both
        // relations stay.
        assertThrows(KDBizException.class, () -> service.cancelMatch(context));
        context.setTransDetailIds(List.of(1L));
        assertThrows(KDBizException.class, () -> service.cancelMatch(context));
        assertEquals(2, links());
        context.setRecPayName("cas_recbill");
        // Detail 1 is given 60 confirmed and 40 unconfirmed, so the reset to 100 unconfirmed and 0
        // confirmed can be seen.
        sql("update t_bei_transdetail set fconfirmamount=60, funconfirmamount=40 where fid=1");
        service.cancelMatch(context);
        // Bill 90 ends with zero matched and unmatched amounts, flag "0" and no bank-check rows.
        assertAmounts(90, "0", "0", "0");
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) detailRow(1).get("funconfirmamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) detailRow(1).get("fconfirmamount")));
        assertTrue(rows("select * from t_cas_recbill_bankcheckentity").isEmpty());
        assertEquals(1, links());
        assertEquals("0", detailRow(1).get("freceredtype"));
        // Detail 1 has no entries left, while detail 2 keeps its relation and type "3".
        assertEquals(0, entries(1));
        assertEquals("3", detailRow(2).get("freceredtype"));
    }
}
