// Stand-in for the host platform (kd.bos): a number with its decimals, rendered by toString() as a list shows it.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberPrecision {
    private BigDecimal result;
    private int precision;
    private boolean groupingUsed;
    private boolean stripTrailingZeros;

    // stand-in: made by the list's number format provider
    public NumberPrecision(BigDecimal result, int precision) {
        this.result = result;
        this.precision = precision;
    }

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public boolean isGroupingUsed() {
        return groupingUsed;
    }

    public void setGroupingUsed(boolean groupingUsed) {
        this.groupingUsed = groupingUsed;
    }

    public void setStripTrailingZeros(boolean stripTrailingZeros) {
        this.stripTrailingZeros = stripTrailingZeros;
    }

    @Override
    public String toString() {
        BigDecimal v = result.setScale(Math.max(precision, 0), RoundingMode.HALF_UP);
        if (stripTrailingZeros) {
            v = v.stripTrailingZeros();
        }
        DecimalFormat f = new DecimalFormat(groupingUsed ? "#,##0" : "0");
        f.setMinimumFractionDigits(Math.max(v.scale(), 0));
        f.setMaximumFractionDigits(Math.max(v.scale(), 0));
        return f.format(v);
    }
}
