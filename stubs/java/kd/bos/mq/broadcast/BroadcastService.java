package kd.bos.mq.broadcast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the platform's broadcast to every node of an app. There are no other nodes here, so
 * each message is recorded in the order it was sent.
 */
public class BroadcastService {
    private static final List<Message> SENT = Collections.synchronizedList(new ArrayList<>());

    private BroadcastService() {
    }

    public static void broadcastMessageWithApp(String appId, String className, String methodName, Object[] params) {
        SENT.add(new Message(appId, className, methodName, params));
    }

    /** The messages sent so far, oldest first. */
    public static List<Message> getSentMessages() {
        return new ArrayList<>(SENT);
    }

    /** One broadcast: the app, the consumer class and method, and the arguments. */
    public record Message(String appId, String className, String methodName, Object[] params) {
    }
}
