/*
 * Checks which decimal strings isDecimalTooBig rejects at Excel's fifteen-digit limit. Sign and
 * trailing fraction zeros are not counted.
 */
package kd.hr.expt.business.template;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExportByListConvertWriteDataTest {

    // Excel 只保留 15 位有效数字：超过的数值按文本引出
    @Test
    void decimalPastFifteenDigitsIsTooBig() {
        assertFalse(ExportByListConvertWriteData.isDecimalTooBig("123456789012345"));
        assertTrue(ExportByListConvertWriteData.isDecimalTooBig("1234567890123456"));
        assertFalse(ExportByListConvertWriteData.isDecimalTooBig("-123456789012345"));
        assertFalse(ExportByListConvertWriteData.isDecimalTooBig("1234567890.12345000"));
        assertTrue(ExportByListConvertWriteData.isDecimalTooBig("1234567890.123456"));
        // A value below one with fifteen decimal places is already too big.
        assertTrue(ExportByListConvertWriteData.isDecimalTooBig("0.000000000000001"));
    }
}
