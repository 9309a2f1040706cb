/*
 * Stand-in of the host platform's transactions: a JDBC transaction on the current thread.
 */
package kd.bos.db.tx;

public final class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    /** Opens a new transaction on its own connection; it ends when the handle closes. */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(CURRENT.get());
        CURRENT.set(handle);
        return handle;
    }

    /** The innermost open transaction of this thread, or null. */
    public static TXHandle current() {
        return CURRENT.get();
    }

    static void end(TXHandle handle) {
        CURRENT.set(handle.getOuter());
    }

    /** Runs the listener when the current transaction ends, or at once as committed when none is open. */
    public static void addCommitListener(CommitListener listener) {
        TXHandle handle = CURRENT.get();
        if (handle == null) {
            listener.onEnded(false);
        } else {
            handle.addListener(listener);
        }
    }
}
