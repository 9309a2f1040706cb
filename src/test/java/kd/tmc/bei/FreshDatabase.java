/*
 * Test base that points the platform at a fresh H2 in-memory database before each test. It also
 * provides helpers that run SQL and read rows through the TMC route.
 */
package kd.tmc.bei;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;

/** Gives each test a new in-memory database and plain SQL access to its rows. */
public abstract class FreshDatabase {

    private static final AtomicInteger COUNT = new AtomicInteger();

    @BeforeEach
    void newDatabase() {
        // The counter gives each test its own database name (test1, test2, and so on);
        // DB_CLOSE_DELAY=-1 keeps the data alive between connections.
        System.setProperty("kd.db.url", "jdbc:h2:mem:test" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
    }

    protected static void sql(String sql, Object... params) {
        // Runs one statement as a single-element batch.
        DB.executeBatch(DBRouteConst.TMC, sql, List.<Object[]>of(params));
    }

    protected static List<Row> rows(String sql, Object... params) {
        List<Row> rows = new ArrayList<>();
        // Copies the result rows into a list so tests can index them.
        DB.queryDataSet("test", DBRouteConst.TMC, sql, params).forEach(rows::add);
        return rows;
    }
}
