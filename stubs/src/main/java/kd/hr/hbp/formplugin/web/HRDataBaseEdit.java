// Stand-in for the platform class kd.hr.hbp.formplugin.web.HRDataBaseEdit, written from this project's calls.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/** HR base of edit form plug-ins; the lifecycle comes from AbstractFormPlugin. */
public class HRDataBaseEdit extends AbstractFormPlugin {
}
