// Stand-in engine: the scheduler that runs dispatched jobs on worker threads and keeps their state.
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;

/**
 * dispatch creates the job's task class, gives it a new task id and runs execute on its own thread
 * with a copy of the job's params taken at dispatch, under a copy of the dispatcher's request
 * context set to the job's user and language. The host reads a task's state with task(id) and
 * waits for it with await(id, millis).
 */
public final class Scheduler {

    private static final Log LOGGER = LogFactory.getLog(Scheduler.class);
    private static final Map<String, Task> TASKS = new ConcurrentHashMap<>();

    public enum Status { RUNNING, COMPLETED, FAILED }

    /** The state of one dispatched task. */
    public static final class Task {
        private final String id;
        private final JobInfo job;
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile Status status = Status.RUNNING;
        private volatile int progress;
        private volatile String desc;
        private volatile Map<String, Object> customData = new HashMap<>();
        private volatile Throwable error;
        private volatile MessageHandler messageHandler;

        private Task(String id, JobInfo job) {
            this.id = id;
            this.job = job;
        }

        public String getId() {
            return id;
        }

        public Status getStatus() {
            return status;
        }

        public boolean isDone() {
            return status != Status.RUNNING;
        }

        public int getProgress() {
            return progress;
        }

        /** The custom data last fed back by the task (a copy). */
        public Map<String, Object> getCustomData() {
            return new HashMap<>(customData);
        }

        public Throwable getError() {
            return error;
        }

        /** Waits up to millis for the task to end; true when it has ended. */
        public boolean await(long millis) throws InterruptedException {
            return done.await(millis, TimeUnit.MILLISECONDS);
        }
    }

    private Scheduler() {
    }

    /** Starts the job's task on a worker thread and returns its new task id at once. */
    public static String dispatch(JobInfo job) {
        AbstractTask instance;
        try {
            instance = (AbstractTask) Class.forName(job.getTaskClassname(), true, classLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create the task " + job.getTaskClassname(), e);
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        instance.setTaskId(id);
        Task task = new Task(id, job);
        task.messageHandler = instance.getMessageHandle();
        TASKS.put(id, task);

        Map<String, Object> params = job.getParams() == null ? new HashMap<>() : new HashMap<>(job.getParams());
        RequestContext current = RequestContext.get();
        RequestContext rc = current == null ? new RequestContext() : RequestContext.copy(current);
        if (job.getRunByUserId() != 0L) {
            rc.setUserId(String.valueOf(job.getRunByUserId()));
        }
        if (job.getRunByLang() != null) {
            rc.setLang(job.getRunByLang());
        }
        Thread thread = new Thread(() -> run(task, instance, rc, params), "task-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    private static void run(Task task, AbstractTask instance, RequestContext rc, Map<String, Object> params) {
        RequestContext.set(rc);
        try {
            instance.execute(rc, params);
            task.status = Status.COMPLETED;
        } catch (Throwable e) {
            LOGGER.error("Task " + task.id + " (" + task.job.getTaskClassname() + ") failed", e);
            task.error = e;
            task.status = Status.FAILED;
        } finally {
            RequestContext.set(null);
            task.done.countDown();
        }
    }

    /** The state of a dispatched task, or null when no task has that id. */
    public static Task task(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    /** Waits up to millis for the task to end; true when it has ended. */
    public static boolean await(String taskId, long millis) throws InterruptedException {
        Task task = task(taskId);
        if (task == null) {
            throw new IllegalArgumentException("No task " + taskId);
        }
        return task.await(millis);
    }

    /** Records progress, description and custom data a running task reports; a null leaves a value as it was. */
    public static void feedback(String taskId, Integer progress, String desc, Map<String, Object> customData) {
        Task task = task(taskId);
        if (task == null) {
            return;
        }
        if (progress != null) {
            task.progress = progress;
        }
        if (desc != null) {
            task.desc = desc;
        }
        if (customData != null) {
            task.customData = new LinkedHashMap<>(customData);
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader == null ? Scheduler.class.getClassLoader() : loader;
    }
}
