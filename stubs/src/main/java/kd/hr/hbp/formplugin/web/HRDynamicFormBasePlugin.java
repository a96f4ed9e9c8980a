// Stand-in for the platform class kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin, written from this project's calls.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/** HR base of dynamic form plug-ins; the lifecycle comes from AbstractFormPlugin. */
public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
