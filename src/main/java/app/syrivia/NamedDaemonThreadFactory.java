package app.syrivia;

import java.util.concurrent.ThreadFactory;

/**
 * Daemon threads do not keep the process alive on exit. The names tell the workers apart in thread
 * dumps, and any kind not listed gets the push-registration name.
 */
public final class NamedDaemonThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedDaemonThreadFactory(int i) {
        this.kind = i;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(runnable, "SyriViaJournalPersist");
                thread.setDaemon(true);
                return thread;
            case 1:
                Thread thread2 = new Thread(runnable, "SyriViaVerifyWorker");
                thread2.setDaemon(true);
                return thread2;
            default:
                Thread thread3 = new Thread(runnable, "SyriViaRegisterPush");
                thread3.setDaemon(true);
                return thread3;
        }
    }
}
