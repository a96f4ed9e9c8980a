// Stand-in for the platform class kd.bos.schedule.executor.AbstractTask, written from this project's calls.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import standin.Scheduler;

/** Base of a task the scheduler runs: execute gets the job's params under the task's own id. */
public abstract class AbstractTask {

    private String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** The handler for messages the scheduler sends to this task; none by default. */
    public MessageHandler getMessageHandle() {
        return null;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** Reports progress (0-100), a description and custom data of this task to the scheduler. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        Scheduler.feedback(taskId, progress, desc, customData);
    }

    /** Reports custom data of this task to the scheduler. */
    public void feedbackCustomdata(Map<String, Object> customData) {
        Scheduler.feedback(taskId, null, null, customData);
    }
}
