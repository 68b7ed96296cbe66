// Stand-in for the host platform (kd.bos): users' number/date format settings (every user has the default format here).
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
    /**
     * This stub ignores userId and returns the default format, unlike the platform, which returns
     * that user's own settings.
     */
    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }
}
