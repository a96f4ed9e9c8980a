// Stand-in for the platform class kd.bos.entity.format.FormatObject, written from this project's calls.
package kd.bos.entity.format;

public class FormatObject {

    private CurrencyFormatObject currencyFormat;

    public CurrencyFormatObject getCurrencyFormat() {
        return currencyFormat;
    }

    public void setCurrencyFormat(CurrencyFormatObject currencyFormat) {
        this.currencyFormat = currencyFormat;
    }
}
