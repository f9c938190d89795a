/*
 * Pairs SQL text with a step that binds its arguments to a program.
 */
package sqlite;

/**
 * A SQL query with the arguments it binds.
 */
public interface SqliteQuery {
    String getSql();

    void bindTo(SqliteProgram program);
}
