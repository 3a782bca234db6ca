package app.database.helper.tasks;

import d.w.t;

import h.a.n0;
import h.a.p0;
import h.a.y;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.solnorix.vdv.helper.database.Database;

/**
 * Holds the process-wide database reference and one dispatcher and scope. The dispatcher and scope
 * are built once, in the static initializer.
 */
public final class DatabaseHolder {
    public static Database sDatabase;
    public static final DatabaseHolder INSTANCE = new DatabaseHolder();
    public static final Migration1To2 MIGRATION_1_2 = new Migration1To2();
    public static final n0 DISPATCHER;
    public static final y SCOPE;

    static {
        // All database work runs on a single dedicated thread
        ExecutorService executor = Executors.newSingleThreadExecutor(DatabaseHolder::newDispatcherThread);
        g.o.b.j_2.b(executor, "newSingleThreadExecutor {\n        Thread(it, \"DatabaseHelperDispatcherThread\")\n    }");
        DISPATCHER = new p0(executor);
        SCOPE = t.a(DISPATCHER);
    }

    /**
     * Thread factory for the executor. The fixed name lets the database thread be picked out in
     * thread dumps and logs.
     */
    public static final Thread newDispatcherThread(Runnable runnable) {
        return new Thread(runnable, "DatabaseHelperDispatcherThread");
    }

    public static final class DatabaseNotInitializedException extends Exception {
        public DatabaseNotInitializedException() {
            super("Database is not initialized. Did you call init()?");
        }
    }

    private final static class Migration1To2 extends d.s.b0.a {
        private Migration1To2() {
            super(1, 2);
        }

        /**
         * Empty body, so this instance runs no statements on db.
         */
        @Override
        public void a(d.v.a.b db) {

        }
    }

}
