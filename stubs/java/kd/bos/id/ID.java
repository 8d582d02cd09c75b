package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's id service: the one id generator of this JVM, which ORM and DB also
 * draw from. Base data in stubs/ uses ids below its start.
 */
public class ID {
    private static final AtomicLong NEXT = new AtomicLong(1_000_001L);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.getAndIncrement();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }
}
