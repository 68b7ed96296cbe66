// Stand-in for the host platform (kd.bos): list exporter helper (Excel keeps 15 significant digits).
package kd.bos.mvc.export;

public class ListDataExporter {

    // 去掉小数末尾的零和负号后，位数超过15位即超出Excel精度
    public static boolean isDecimalTooBig(String decimalStr) {
        int dot = decimalStr.lastIndexOf('.');
        int j = decimalStr.length();
        if (dot >= 0) {
            j--;
            while (j > dot && decimalStr.charAt(j) == '0') {
                j--;
            }
        }
        if (decimalStr.startsWith("-")) {
            j--;
        }
        return j > 15;
    }
}
