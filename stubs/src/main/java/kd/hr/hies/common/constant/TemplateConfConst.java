// Stand-in for the platform class kd.hr.hies.common.constant.TemplateConfConst, written from this project's calls.
package kd.hr.hies.common.constant;

public interface TemplateConfConst {
}
