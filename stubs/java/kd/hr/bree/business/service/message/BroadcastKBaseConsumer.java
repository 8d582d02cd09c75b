package kd.hr.bree.business.service.message;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the rule engine's knowledge-base consumer: it keeps the knowledge-base keys it was
 * told about.
 */
public class BroadcastKBaseConsumer {
    private static final Set<String> KBASES = Collections.synchronizedSet(new TreeSet<>());

    private BroadcastKBaseConsumer() {
    }

    public static void addKBase(String kbaseKey) {
        KBASES.add(kbaseKey);
    }

    /** The argument is a JSON array of knowledge-base keys. */
    public static void addKBaseBatch(String kbaseKeysJson) {
        KBASES.addAll(JSON.parseArray(kbaseKeysJson, String.class));
    }

    public static Set<String> getKBases() {
        return new TreeSet<>(KBASES);
    }
}
