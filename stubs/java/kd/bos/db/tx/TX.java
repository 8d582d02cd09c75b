package kd.bos.db.tx;

/**
 * Stand-in for the platform's transactions over the in-memory store.
 */
public class TX {

    private TX() {
    }

    /**
     * The platform opens a new transaction here; this stub only takes a store snapshot for
     * rollback.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
