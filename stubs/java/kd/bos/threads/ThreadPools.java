/*
 * Stand-in of the host platform's thread pools: each task runs on a new thread.
 */
package kd.bos.threads;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        new Thread(task, name).start();
    }
}
