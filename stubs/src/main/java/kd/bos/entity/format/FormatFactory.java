// Stand-in for the platform class kd.bos.entity.format.FormatFactory, written from this project's calls.
package kd.bos.entity.format;

public class FormatFactory {

    /** The number, date and currency formats set for the user. */
    public static FormatObject getFormat(long userId) {
        throw new UnsupportedOperationException("FormatFactory.getFormat");
    }
}
