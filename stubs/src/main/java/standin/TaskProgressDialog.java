// Stand-in engine: the platform's task progress dialog (hies_tpldownprogress), which runs a task and downloads its file.
package standin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Custom params: "taskClass" (the task class name) and "taskParam" (its params as JSON text). On
 * opening, the task is dispatched with those params plus the current "requestContext"; each poll of
 * the bar "progressbarap" shows the task's progress, and when it has ended the dialog downloads the
 * task's "downloadUrl" or shows its "error".
 */
public class TaskProgressDialog extends AbstractFormPlugin implements ProgresssListener {

    static final String BAR = "progressbarap";
    private static final String TASK_ID = "taskId";

    @Override
    public void registerListener(EventObject e) {
        ProgressBar bar = getControl(BAR);
        if (bar == null) {
            bar = new ProgressBar();
            bar.setKey(BAR);
            getView().createControlIndex(List.<Control>of(bar));
        }
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter p = getView().getFormShowParameter();
        String taskParam = p.getCustomParam("taskParam");
        Map<String, Object> params = new HashMap<>();
        if (taskParam != null && !taskParam.isEmpty()) {
            params.putAll(JSON.parseObject(taskParam));
        }
        RequestContext rc = RequestContext.get();
        params.put("requestContext", rc);
        JobInfo job = new JobInfo();
        job.setJobType(JobType.REALTIME);
        job.setName(p.getFormId());
        job.setAppId(p.getAppId());
        job.setTaskClassname(p.getCustomParam("taskClass"));
        job.setParams(params);
        if (rc != null) {
            job.setRunByUserId(rc.getCurrUserId());
            job.setRunByLang(rc.getLang());
        }
        getPageCache().put(TASK_ID, ScheduleServiceHelper.dispatch(job));
        ProgressBar bar = getControl(BAR);
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        Scheduler.Task task = Scheduler.task(getPageCache().get(TASK_ID));
        if (task == null) {
            return;
        }
        evt.setProgress(task.getProgress());
        if (!task.isDone()) {
            return;
        }
        ((ProgressBar) getControl(BAR)).stop();
        Map<String, Object> data = task.getCustomData();
        Object url = data.get("downloadUrl");
        if (url != null) {
            evt.setProgress(100);
            getView().download(String.valueOf(url));
        } else if (data.get("error") != null) {
            getView().showErrorNotification(String.valueOf(data.get("error")));
        } else if (task.getError() != null) {
            getView().showErrorNotification(String.valueOf(task.getError().getMessage()));
        }
    }
}
