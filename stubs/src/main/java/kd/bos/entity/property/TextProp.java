// Stand-in for the platform class kd.bos.entity.property.TextProp, written from this project's calls.
package kd.bos.entity.property;

/** A text field with length limits. */
public class TextProp extends FieldProp {

    private int maxLenth;
    private int minLenth;

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public int getMinLenth() {
        return minLenth;
    }

    public void setMinLenth(int minLenth) {
        this.minLenth = minLenth;
    }
}
