/*
 * Runs one scheduled journal write for Persistence. It writes only while Persistence.generation
 * still equals the key captured when it was created, so a later change supersedes an older queued
 * write. Mode 0 hands the write to the journal thread and then releases the pending-generation
 * slot; every other mode writes on the thread that runs it.
 */
package app.syrivia;

import android.content.Context;

public final class PersistRunnable implements Runnable {
    /**
     * 0 selects the journal-thread write that also clears pendingGeneration; every other value
     * writes in place and leaves pendingGeneration as it is.
     */
    public final int mode;
    public final long key;
    public final Context context;
    public final String name;

    /**
     * The key is the generation snapshot taken when scheduled, and the reason is stored as name.
     */
    public PersistRunnable(long key, Context context, String reason, int mode) { this.mode = mode; this.key = key; this.context = context; this.name = reason; }


    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                try {
                    // Persists only if the generation is unchanged since scheduling.
                    if (this.key == Persistence.generation) {
                        Persistence.persist(this.context, this.name, this.key, true);
                    }
                    // The finally block below still runs before this return leaves the method.
                    return;
                } finally {
                    // Runs even when persist throws or was skipped. It clears pendingGeneration
                    // only if it still equals this key, so a newer pending generation is left
                    // alone.
                    synchronized (Persistence.class) {
                        if (Persistence.pendingGeneration == this.key) {
                            Persistence.pendingGeneration = 0L;
                        }
                    }
                }
            default:
                // Any mode other than 0 persists with false and never touches pendingGeneration.
                if (this.key == Persistence.generation) {
                    Persistence.persist(this.context, this.name, this.key, false);
                }
                return;
        }
    }
}
