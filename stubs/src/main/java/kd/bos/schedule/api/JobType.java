// Stand-in for the platform class kd.bos.schedule.api.JobType, written from this project's calls.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
