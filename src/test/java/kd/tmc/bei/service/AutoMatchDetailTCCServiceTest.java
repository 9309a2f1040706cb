/*
 * Checks the detail branch of automatic matching against an H2 database. Each test claims bank
 * transaction details for receipt bill REC-90 through Try, then drives confirm or cancel, with
 * every phase in its own transaction through inTx. Results are read straight back from
 * t_bei_transdetail, its split table and its entry table, so the asserts pin the stored claim
 * state, version, amounts and link rows. One CommonParam object is reused across the phases of a
 * test, so its idempotent key stays the same from Try to confirm.
 */
package kd.tmc.bei.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;

class AutoMatchDetailTCCServiceTest extends MatchTestBase {

    private final AutoMatchDetailTCCService branch = new AutoMatchDetailTCCService();

    /**
     * Details 1, 2 and 3 start unclaimed, with unconfirmed amounts of 100, 50 and 30, each being
     * credit plus debit.
     */
    @BeforeEach
    void details() {
        detail(1, "100", "0");
        detail(2, "0", "50");
        detail(3, "0", "30");
    }

    /**
     * Amounts are compared with compareTo, so a stored 100.00 still equals 100 whatever its scale.
     */
    private static void assertDetail(long id, String receredtype, String version, String confirmed, String unconfirmed) {
        Row row = detailRow(id);
        assertEquals(receredtype, row.get("freceredtype"));
        assertEquals(version, row.get("fversion"));
        assertEquals(0, new BigDecimal(confirmed).compareTo((BigDecimal) row.get("fconfirmamount")));
        assertEquals(0, new BigDecimal(unconfirmed).compareTo((BigDecimal) row.get("funconfirmamount")));
    }

    private CommonParam match(String version, String way, long... ids) throws Exception {
        CommonParam param = param(true, version, way, info(ids[0], "cas_recbill", 90, "REC-90", "100"));
        // Only the first detail carries the bill amount 100; each further detail joins the same
        // bill with 0.
        for (int i = 1; i < ids.length; i++) {
            kd.tmc.bei.business.helper.AutoMatchServiceHelper.getAutoMatchInfoList(param).add(info(ids[i], "cas_recbill", 90, "REC-90", "0"));
        }
        // Try commits on its own before this returns, so a failing Try is rolled back and its
        // exception reaches the caller.
        inTx(() -> branch.Try(param));
        return param;
    }

    @Test
    void matchClaimsThenAccountsTheDetails() throws Exception {
        CommonParam param = match("v1", "5", 1, 2);
        // Try only claims: detail 1 is marked 1 and stamped with the version, while its 100 stays
        // unconfirmed.
        assertDetail(1, "1", "v1", "0", "100");
        inTx(() -> branch.confirm(param, null));
        // Confirm books the whole amount of each detail and blanks the version, so detail 2 ends
        // with 50 confirmed although its info carried 0.
        assertDetail(1, "3", " ", "100", "0");
        assertDetail(2, "3", " ", "50", "0");
        assertEquals("5", detailRow(1).get("freceredway"));
        assertEquals(Boolean.TRUE, detailRow(1).get("fishandlink"));
        assertEquals(1, entries(1));
        assertEquals("REC-90", detailRow(2).get("frecedbillnumber"));
    }

    @Test
    void tryRefusesClaimedAndClaimNoticedDetails() throws Exception {
        match("v1", "5", 1);
        // A detail already claimed under v1 is refused, and the failed attempt leaves the v1 claim
        // as it was.
        assertThrows(KDBizException.class, () -> match("v2", "5", 1));
        assertDetail(1, "1", "v1", "0", "100");
        // A claim notice bill number on the split row alone is enough for Try to refuse an
        // unclaimed detail.
        sql("update t_bei_transdetail_e set fclaimnoticebillno='CN-1' where fid=3");
        assertThrows(KDBizException.class, () -> match("v3", "5", 3));
        assertDetail(3, "0", " ", "0", "30");
    }

    @Test
    void repeatedConfirmWithTheSameKeyChangesNothing() throws Exception {
        CommonParam param = match("v1", "4", 1);
        inTx(() -> branch.confirm(param, null));
        // The confirmed amount is changed by hand, so a second confirm that rewrote the detail
        // would show up as a change from 7.
        sql("update t_bei_transdetail set fconfirmamount=7 where fid=1");
        inTx(() -> branch.confirm(param, null));
        assertDetail(1, "3", " ", "7", "0");
        assertEquals("1", detailRow(1).get("fsmartmatch"));
    }

    @Test
    void unmatchResetsTheDetailsAndOthersMergedIntoTheSameBills() throws Exception {
        CommonParam matched = match("v1", "3", 1, 2);
        inTx(() -> branch.confirm(matched, null));
        // DoExecute false with only detail 1 asks for an unmatch; Try marks it 1 under v2 but
        // keeps its confirmed 100 until confirm.
        CommonParam param = param(false, "v2", "3", info(1, "cas_recbill", 90, "REC-90", "100"));
        inTx(() -> branch.Try(param));
        assertDetail(1, "1", "v2", "100", "0");
        inTx(() -> branch.confirm(param, null));
        assertDetail(1, "0", " ", "0", "100");
        // Detail 2 is not in the unmatch param, but it was booked to the same bill, so it is reset
        // too.
        assertDetail(2, "0", " ", "0", "50");
        assertEquals(0, entries(1) + entries(2));
        assertEquals(Boolean.FALSE, detailRow(2).get("fisreced"));
        assertEquals(" ", detailRow(2).get("freceredway"));
    }

    @Test
    void cancelFreesTheDetailsAndMutexLocksAreReleased() throws Exception {
        CommonParam param = match("v1", "5", 1);
        // There are three locks: rec 1 and pay 2 under batchWork_bench, and pay 3 under another
        // operation.
        sql("insert into t_mutex values ('1','bei_intelrec','batchWork_bench'),('2','bei_intelpay','batchWork_bench'),('3','bei_intelpay','other')");
        param.put("mutexLockedRecIds", java.util.List.of("1"));
        inTx(() -> branch.cancel(param));
        assertDetail(1, "0", " ", "0", "100");
        // Cancel releases only rec lock 1, which leaves 2 of the 3 rows.
        assertEquals(2, rows("select * from t_mutex").size());
        // Cancel freed detail 1, so a new claim on it succeeds.
        CommonParam again = match("v2", "5", 1);
        again.put("mutexLockedPayIds", java.util.List.of("2", "3"));
        inTx(() -> branch.confirm(again, null));
        assertTrue(rows("select * from t_mutex where fentity='bei_intelpay' and foperation='batchWork_bench'").isEmpty());
        // Lock 3 was listed as well but survives because its operation is not batchWork_bench, so
        // only pay lock 2 is gone.
        assertEquals(1, rows("select * from t_mutex").size());
    }
}
