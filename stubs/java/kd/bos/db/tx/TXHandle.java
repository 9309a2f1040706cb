/*
 * Stand-in of the host platform's transaction handle: closing it commits unless markRollback was
 * called, then tells each registered CommitListener how the transaction ended.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private final TXHandle outer;
    private final Connection connection;
    private final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;

    TXHandle(TXHandle outer) {
        this.outer = outer;
        try {
            connection = DB.open();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    TXHandle getOuter() {
        return outer;
    }

    public Connection getConnection() {
        return connection;
    }

    void addListener(CommitListener listener) {
        listeners.add(listener);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.end(this);
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        for (CommitListener listener : listeners) {
            listener.onEnded(rollback);
        }
    }
}
