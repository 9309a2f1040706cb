/*
 * Checks the upgrade step that fills in the end dates of bank balance rows. After
 * afterExecuteSqlWithResult runs, each dated row of an account and currency pair should end on the
 * business date of the next later row of that pair, and the latest row should end on 9999-12-31.
 * Rows are inserted out of date order, so the chain has to follow the dates and not the ids.
 */
package kd.tmc.bei.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.tmc.bei.FreshDatabase;

class UpdateBalanceEndDateServiceTest extends FreshDatabase {

    private static void balance(long id, long account, long currency, String bizDate, String endDate) {
        // A null date is bound as SQL NULL instead of being passed to Date.valueOf, which fails on
        // null.
        sql("insert into t_bei_bankbalance(fid,faccountbankid,fcurrencyid,fbizdate,fenddate) values(?,?,?,?,?)",
                id, account, currency, bizDate == null ? null : Date.valueOf(bizDate), endDate == null ? null : Date.valueOf(endDate));
    }

    /** Runs the step and polls, with a bound, until no dated row with a currency lacks an end date. */
    private static Map<Long, String> upgrade() throws InterruptedException {
        new UpdateBalanceEndDateService().afterExecuteSqlWithResult("1.0", "1", "tmc", "upgrade.sql");
        // End dates may appear only after the call returns, so this retries up to 100 times at 50
        // ms, about 5 s. Undated, currencyless and accountless rows are left out of the check
        // because they are expected to keep no end date, which lets the loop stop early.
        for (int i = 0; i < 100 && !rows("select fid from t_bei_bankbalance where fenddate is null and fbizdate is not null and fcurrencyid>0 and faccountbankid>0").isEmpty(); i++) {
            Thread.sleep(50);
        }
        Map<Long, String> endDates = new HashMap<>();
        for (Row row : rows("select fid,fenddate from t_bei_bankbalance")) {
            // A missing end date stays null in the map; the others are compared as text such as
            // 2026-03-01.
            endDates.put(row.getLong("fid"), row.getDate("fenddate") == null ? null : row.getDate("fenddate").toString());
        }
        return endDates;
    }

    @Test
    void chainsEndDatesOfOneAccount() throws InterruptedException {
        // In date order the rows run 1, 3, 2: 02-27 ends at 03-01, 03-01 ends at 03-03, and the
        // latest is open-ended.
        balance(1, 100, 1, "2026-02-27", null);
        balance(2, 100, 1, "2026-03-03", null);
        balance(3, 100, 1, "2026-03-01", null);
        Map<Long, String> endDates = upgrade();
        assertEquals("9999-12-31", endDates.get(2L));
        assertEquals("2026-03-03", endDates.get(3L));
        assertEquals("2026-03-01", endDates.get(1L));
    }

    @Test
    void chainsEachCurrencyOfEachAccountApart() throws InterruptedException {
        // Rows of other pairs fall between this pair's dates, yet row 1 should end at its own
        // pair's 03-05 and not at 03-02 or 03-03.
        balance(1, 100, 1, "2026-03-01", null);
        balance(2, 100, 1, "2026-03-05", null);
        balance(3, 100, 2, "2026-03-02", null);
        balance(4, 100, 2, "2026-03-04", null);
        balance(5, 200, 1, "2026-03-03", null);
        balance(6, 200, 1, "2026-03-06", null);
        Map<Long, String> endDates = upgrade();
        assertEquals("2026-03-05", endDates.get(1L));
        assertEquals("9999-12-31", endDates.get(2L));
        assertEquals("2026-03-04", endDates.get(3L));
        assertEquals("9999-12-31", endDates.get(4L));
        assertEquals("2026-03-06", endDates.get(5L));
        assertEquals("9999-12-31", endDates.get(6L));
    }

    @Test
    void rechainsDatedRowsAndLeavesUndatedOrCurrencylessRowsAlone() throws InterruptedException {
        // Existing end dates are overwritten: row 1's 03-02 becomes 03-05 and row 2's 03-09
        // becomes 03-07.
        balance(1, 100, 1, "2026-03-01", "2026-03-02");
        balance(2, 100, 1, "2026-03-05", "2026-03-09");
        balance(3, 100, 1, "2026-03-07", null);
        // Row 4 has no business date and row 5 has currency 0; both are expected to keep a null
        // end date.
        balance(4, 100, 1, null, null);
        balance(5, 100, 0, "2026-03-08", null);
        Map<Long, String> endDates = upgrade();
        assertEquals("2026-03-05", endDates.get(1L));
        assertEquals("2026-03-07", endDates.get(2L));
        assertEquals("9999-12-31", endDates.get(3L));
        assertNull(endDates.get(4L));
        assertNull(endDates.get(5L));
    }
}
