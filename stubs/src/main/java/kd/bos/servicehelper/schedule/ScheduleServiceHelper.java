// Stand-in for the platform class kd.bos.servicehelper.schedule.ScheduleServiceHelper, written from this project's calls.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import standin.Scheduler;

public class ScheduleServiceHelper {

    /** Starts the job's task asynchronously and returns its task id at once. */
    public static String dispatch(JobInfo jobInfo) {
        return Scheduler.dispatch(jobInfo);
    }
}
