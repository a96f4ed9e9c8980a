// Stand-in for the platform class kd.bos.form.operate.AbstractOperate, written from this project's calls.
package kd.bos.form.operate;

/** An operation of a form, known by its key. */
public abstract class AbstractOperate {

    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
