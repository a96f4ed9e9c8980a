// Stand-in for the platform class kd.bos.schedule.api.MessageHandler, written from this project's calls.
package kd.bos.schedule.api;

/** Receives the messages the scheduler sends to a running task. */
public interface MessageHandler {
}
