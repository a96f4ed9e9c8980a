// Stand-in for the platform class kd.bos.form.control.OperationColumn, written from this project's calls.
package kd.bos.form.control;

/** A grid column of operation links. */
public class OperationColumn extends Control {
}
