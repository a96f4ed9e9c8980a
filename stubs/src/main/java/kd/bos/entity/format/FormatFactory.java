// Stand-in for the platform class kd.bos.entity.format.FormatFactory, written from this project's calls.
package kd.bos.entity.format;

public class FormatFactory {

    /** The formats set for the user: every user has the plain format (currency with 2 fraction digits). */
    public static FormatObject getFormat(long userId) {
        CurrencyFormatObject currency = new CurrencyFormatObject();
        currency.setMinimumFractionDigits(2);
        FormatObject format = new FormatObject();
        format.setCurrencyFormat(currency);
        return format;
    }
}
