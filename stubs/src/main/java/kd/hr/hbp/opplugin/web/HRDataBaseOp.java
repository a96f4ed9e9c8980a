// Stand-in for the platform class kd.hr.hbp.opplugin.web.HRDataBaseOp, written from this project's calls.
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/** HR base of operation plug-ins; the lifecycle comes from AbstractOperationServicePlugIn. */
public class HRDataBaseOp extends AbstractOperationServicePlugIn {
}
