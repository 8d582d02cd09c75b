package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's scheduled task: the scheduler calls execute and reads back what the
 * task fed back.
 */
public abstract class AbstractTask {
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    /** What the task fed back last, for the scheduler. */
    public Map<String, Object> getCustomData() {
        return customData;
    }
}
