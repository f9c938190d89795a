package sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

/**
 * An abstraction of a SQLite database.
 */
public interface SqliteDatabase extends Closeable {
    /**
     * Begins a transaction.
     */
    public void beginTransaction();

    /**
     * Ends a transaction.
     */
    public void endTransaction();

    /**
     * Marks the current transaction as successful.
     */
    public void setTransactionSuccessful();

    /**
     * Gets a list of all attached databases
     */
    public List<Pair<String, String>> getAttachedDbs();

    /**
     * Returns whether write-ahead logging is enabled.
     */
    public boolean isWriteAheadEnabled();

    /**
     * Runs the provided SQL and returns a cursor over the result set.
     *
     * @param sql the SQL query to be executed
     */
    public Cursor rawQuery(String sql);

    /**
     * Runs the provided query and returns a cursor over the result set.
     *
     * @param supportQuery the SQL query to be executed with optional bind args
     */
    public Cursor query(SqliteQuery supportQuery);

    /**
     * Runs the provided query and returns a cursor over the result set.
     *
     * @param supportQuery       the SQL query to be executed with optional bind args
     * @param cancellationSignal a signal to cancel the operation in progress
     */
    public Cursor queryWithSignal(
            SqliteQuery supportQuery,
            CancellationSignal cancellationSignal);

    /**
     * Execute the sql query with given values
     *
     * @param sql      The single sql statement to be executed
     * @param bindArgs The list of bind args that will be sent to the DB
     */
    public void execSqlWithArgs(String sql, Object[] bindArgs);


    /**
     * Reports whether the database is open. The interface extends Closeable, so a database can be
     * closed with close(), including from try-with-resources.
     */
    public boolean isOpen();

    /**
     * Perform some sql without values
     *
     * @param sql The single sql statement to be executed
     */
    public void execSql(String sql);

    /**
     * Compiles the given sql but does not execute
     *
     * @param sql the statement to prepare
     * @return a prepared statement
     */
    public SqliteStatement compileStatement(String sql);

    /**
     * Returns DB path
     *
     * @return the path to this database
     */
    public String getPath();
}
