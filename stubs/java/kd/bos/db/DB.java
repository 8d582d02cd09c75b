package kd.bos.db;

import kd.bos.id.ID;

/**
 * Stand-in for the platform's database access: here only its id generation, drawn from {@link ID}.
 */
public class DB {

    private DB() {
    }

    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }
}
