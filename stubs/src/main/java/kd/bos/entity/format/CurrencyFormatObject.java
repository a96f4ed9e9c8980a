// Stand-in for the platform class kd.bos.entity.format.CurrencyFormatObject, written from this project's calls.
package kd.bos.entity.format;

public class CurrencyFormatObject {

    private int minimumFractionDigits;

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }
}
