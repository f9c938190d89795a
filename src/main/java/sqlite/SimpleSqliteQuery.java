/*
 * Pairs a SQL string with an optional argument array. On binding, it writes each argument into a
 * SqliteProgram at 1-based positions and picks the bind call from the argument's runtime type.
 */
package sqlite;

/**
 * A basic query that takes a raw SQL string and bind arguments.
 */
public final class SimpleSqliteQuery implements SqliteQuery {

    public final String sql;
    public final Object[] bindArgs;

    /**
     * bindArgs may be null, as the one-argument constructor passes.
     */
    public SimpleSqliteQuery(String query, Object[] bindArgs) {
        this.sql = query;
        this.bindArgs = bindArgs;
    }

    public SimpleSqliteQuery(String query) {
        this(query, null);
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void bindTo(SqliteProgram program) {
        bindAll(program, bindArgs);
    }

    public static void bindAll(SqliteProgram program, Object[] args) {
        // With no argument array, nothing is bound.
        if (args == null) {
            return;
        }
        int argsLength = args.length;
        for (int i = 0; i < argsLength; i++) {
            final Object arg = args[i];
            // Positions are 1-based, so args[0] goes to position 1.
            bindArg(program, i + 1, arg);
        }
    }

    public static void bindArg(SqliteProgram program, int position, Object bindArg) {

        // Null is tested first because no instanceof test below matches it.
        if (bindArg == null) {
            program.bindNull(position);
        } else if (bindArg instanceof byte[]) {
            program.bindBlob(position, (byte[]) bindArg);
        } else if (bindArg instanceof Float) {
            // The float is widened to double, so 0.1f binds as about 0.10000000149 rather than
            // 0.1.
            program.bindDouble(position, (Float) bindArg);
        } else if (bindArg instanceof Double) {
            program.bindDouble(position, (Double) bindArg);
        } else if (bindArg instanceof Long) {
            program.bindLong(position, (Long) bindArg);
        } else if (bindArg instanceof Integer) {
            // Integer, Short and Byte are all widened to long.
            program.bindLong(position, (Integer) bindArg);
        } else if (bindArg instanceof Short) {
            program.bindLong(position, (Short) bindArg);
        } else if (bindArg instanceof Byte) {
            program.bindLong(position, (Byte) bindArg);
        } else if (bindArg instanceof String) {
            program.bindString(position, (String) bindArg);
        } else if (bindArg instanceof Boolean) {
            Boolean value = (Boolean) bindArg;
            // Stored as 1 or 0, since SQLite has no separate boolean type.
            program.bindLong(position, value ? 1 : 0);
        } else {
            // Any other type, such as a Character, throws rather than being turned into a string.
            throw new IllegalArgumentException("Cannot bind " + bindArg + " at index " + position
                    + " Supported types: null, byte[], float, double, long, int, short, byte,"
                    + " string");
        }
    }
}
