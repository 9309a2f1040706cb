/*
 * Stand-in of the host platform's transaction end listener.
 */
package kd.bos.db.tx;

public interface CommitListener {

    void onEnded(boolean rollbacked);
}
