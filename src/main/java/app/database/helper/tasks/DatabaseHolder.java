/*
 * Holds the app's single Room database in a static field, plus one dedicated thread wrapped as a
 * coroutine dispatcher and scope for database work. The thread, dispatcher and scope are built
 * once when the class loads, so every coroutine launched in SCOPE runs on that one thread in
 * submission order. init must run before sDatabase is read; until then the field is null.
 * MIGRATION_1_2 is the one migration init registers.
 */
package app.database.helper.tasks;

import android.content.Context;

import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.solnorix.vdv.helper.database.Database;

public final class DatabaseHolder {
    /**
     * Null until init runs; each further call to init replaces it with a newly built instance.
     */
    public static Database sDatabase;
    public static final DatabaseHolder INSTANCE = new DatabaseHolder();
    public static final Migration1To2 MIGRATION_1_2 = new Migration1To2();
    public static final ExecutorCoroutineDispatcher DISPATCHER;
    public static final CoroutineScope SCOPE;

    static {
        // All database work runs on a single dedicated thread
        ExecutorService executor = Executors.newSingleThreadExecutor(DatabaseHolder::newDispatcherThread);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(executor, "newSingleThreadExecutor {\n        Thread(it, \"DatabaseHelperDispatcherThread\")\n    }");
        // Wraps the executor so coroutine work dispatched here queues onto its single thread.
        DISPATCHER = ExecutorsKt.from(executor);
        // The scope has no Job passed in, so a failure in one launched coroutine does not cancel
        // the others through a parent Job.
        SCOPE = CoroutineScopeKt.CoroutineScope(DISPATCHER);
    }

    /**
     * Opens the app database with MIGRATION_1_2 and keeps it in sDatabase.
     */
    public static void init(Context context) {
        // The application context lets the built database avoid keeping whatever shorter-lived
        // context the caller passed in.
        sDatabase = Room.databaseBuilder(context.getApplicationContext(), Database.class, "database")
                .addMigrations(MIGRATION_1_2).build();
    }

    public static final Thread newDispatcherThread(Runnable runnable) {
        return new Thread(runnable, "DatabaseHelperDispatcherThread");
    }

    public static final class DatabaseNotInitializedException extends Exception {
        public DatabaseNotInitializedException() {
            super("Database is not initialized. Did you call init()?");
        }
    }

    private final static class Migration1To2 extends Migration {
        private Migration1To2() {
            // Room applies this migration only when the stored schema version is 1 and the
            // requested version is 2.
            super(1, 2);
        }

        @Override
        public void migrate(SupportSQLiteDatabase db) {

        }
    }

}
