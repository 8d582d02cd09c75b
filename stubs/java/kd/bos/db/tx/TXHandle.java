package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the platform's transaction handle: closing a handle marked for rollback puts the
 * store back as it was when the handle was opened.
 */
public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, DynamicObject>> opened = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(opened);
        }
    }
}
