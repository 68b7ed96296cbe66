// Stand-in for the HR module kd.hr.impt: Excel column labels (1 -> A, 27 -> AA).
package kd.hr.impt.business.template;

public final class ExcelTemplateGenerate {
    private ExcelTemplateGenerate() {
    }

    public static String getColumnLabel(int columnCount) {
        StringBuilder label = new StringBuilder();
        for (int n = columnCount; n > 0; n = (n - 1) / 26) {
            label.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return label.toString();
    }
}
