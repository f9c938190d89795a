package sqlite;

/**
 * A compiled SQL statement.
 */
public interface SqliteStatement extends SqliteProgram {
}
