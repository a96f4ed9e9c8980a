// Stand-in for the platform class kd.bos.form.StyleCss, written from this project's calls.
package kd.bos.form;

/** Inline size of a shown form. */
public class StyleCss {

    private String width;
    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
