// Stand-in for the platform class kd.hr.impt.business.template.ExcelTemplateGenerate, written from this project's calls.
package kd.hr.impt.business.template;

public class ExcelTemplateGenerate {

    /** Column letters of the 1-based column number: 1 -> "A", 26 -> "Z", 27 -> "AA". */
    public static String getColumnLabel(int columnNumber) {
        StringBuilder sb = new StringBuilder();
        int n = columnNumber;
        while (n > 0) {
            int rem = (n - 1) % 26;
            sb.insert(0, (char) ('A' + rem));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }
}
