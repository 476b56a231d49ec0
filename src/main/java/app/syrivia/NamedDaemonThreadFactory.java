/*
 * Creates daemon threads whose name depends on kind: 0 gives a journal-persist name, 1 a
 * verify-worker name, and any other value a push-registration name. Because the threads are
 * daemons, they do not keep the process alive when they are the only threads left.
 */
package app.syrivia;

import java.util.concurrent.ThreadFactory;

public final class NamedDaemonThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedDaemonThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(runnable, "SyriViaJournalPersist");
                thread.setDaemon(true);
                return thread;
            case 1:
                Thread verifyThread = new Thread(runnable, "SyriViaVerifyWorker");
                verifyThread.setDaemon(true);
                return verifyThread;
            default:
                Thread pushThread = new Thread(runnable, "SyriViaRegisterPush");
                pushThread.setDaemon(true);
                return pushThread;
        }
    }
}
