// Stand-in for the platform class kd.bos.form.operate.FormOperate, written from this project's calls.
package kd.bos.form.operate;

/** An operation run from a form. */
public class FormOperate extends AbstractOperate {
}
