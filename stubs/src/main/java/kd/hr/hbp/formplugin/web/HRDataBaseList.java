// Stand-in for the platform class kd.hr.hbp.formplugin.web.HRDataBaseList, written from this project's calls.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

/** HR base of list plug-ins; the lifecycle comes from AbstractListPlugin. */
public class HRDataBaseList extends AbstractListPlugin {
}
