// Stand-in for the platform class kd.hr.impt.business.ImportTaskClick, written from this project's calls.
package kd.hr.impt.business;

/** Click handler of the background import task; this project only passes its class name. */
public class ImportTaskClick {
}
