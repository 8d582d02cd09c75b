package kd.bos.orm;

import kd.bos.id.ID;

/**
 * Stand-in for the platform's ORM: here only its id generation, drawn from {@link ID}.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        return ID.genLongIds(count);
    }
}
