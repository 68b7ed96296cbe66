/*
 * Lists message resource keys for the export module, grouped by shared prefixes, where each
 * constant carries a key string equal to its own constant name. Callers get the key through
 * resId(), and COMPONENT_ID is a fixed component string kept beside the keys; nothing in the enum
 * combines the two.
 */
package kd.hr.expt.common.enu;

public enum HiesExportRes {

    /**
     * Suffixes within a group need not be consecutive: HRExportProgressPlugin_9 follows _5 here,
     * and only keys declared as constants can be reached through this enum.
     */
    HRExportProgressPlugin_1("HRExportProgressPlugin_1"),
    HRExportProgressPlugin_2("HRExportProgressPlugin_2"),
    HRExportProgressPlugin_3("HRExportProgressPlugin_3"),
    HRExportProgressPlugin_4("HRExportProgressPlugin_4"),
    HRExportProgressPlugin_5("HRExportProgressPlugin_5"),
    HRExportProgressPlugin_9("HRExportProgressPlugin_9"),
    HRExportProgressPlugin_10("HRExportProgressPlugin_10"),
    HRExportProgressPlugin_11("HRExportProgressPlugin_11"),
    HRExportProgressPlugin_12("HRExportProgressPlugin_12"),
    HRExportProgressPlugin_13("HRExportProgressPlugin_13"),
    HRExportProgressPlugin_15("HRExportProgressPlugin_15"),
    HRExportProgressPlugin_16("HRExportProgressPlugin_16"),
    HRExportProgressPlugin_17("HRExportProgressPlugin_17"),

    ExportProgressHelper_1("ExportProgressHelper_1"),
    ExportProgressHelper_2("ExportProgressHelper_2"),
    ExportProgressHelper_3("ExportProgressHelper_3"),
    ExportProgressHelper_4("ExportProgressHelper_4"),
    ExportProgressHelper_5("ExportProgressHelper_5"),
    ExportProgressHelper_6("ExportProgressHelper_6"),
    ExportProgressHelper_7("ExportProgressHelper_7"),
    ExportProgressHelper_8("ExportProgressHelper_8"),
    ExportProgressHelper_9("ExportProgressHelper_9"),
    ExptTplSelectPlugin_1("ExptTplSelectPlugin_1"),
    ExptTplSelectPlugin_2("ExptTplSelectPlugin_2"),
    ExptTplSelectPlugin_3("ExptTplSelectPlugin_3"),
    ExptTplSelectPlugin_4("ExptTplSelectPlugin_4"),
    ExptTplSelectPlugin_5("ExptTplSelectPlugin_5"),
    EntityEncryptEdit_1("EntityEncryptEdit_1"),
    EntityEncryptEdit_2("EntityEncryptEdit_2"),
    EntityEncryptEdit_3("EntityEncryptEdit_3"),
    EntityEncryptEdit_4("EntityEncryptEdit_4"),
    EntityPwdEdit_1("EntityPwdEdit_1"),
    EntityPwdEdit_2("EntityPwdEdit_2"),
    ExportByListConvertWriteData_1("ExportByListConvertWriteData_1"),
    ExportByListConvertWriteData_2("ExportByListConvertWriteData_2"),
    ExportByListConvertWriteData_3("ExportByListConvertWriteData_3"),
    ExportByListHeaderWriter_1("ExportByListHeaderWriter_1"),
    ExportByListHeaderWriter_2("ExportByListHeaderWriter_2"),
    HRExportPlugin_1("HRExportPlugin_1"),
    HRExportPlugin_2("HRExportPlugin_2"),
    HRExportPlugin_3("HRExportPlugin_3"),
    HRExportPlugin_4("HRExportPlugin_4"),
    ExportUtil_1("ExportUtil_1"),
    ExportUtil_2("ExportUtil_2");

    /**
     * Set once by the constructor and never reassigned afterwards, since the enum has no setter.
     */
    private String resId;

    HiesExportRes(String resId) {
        this.resId = resId;
    }

    /**
     * Returns the stored key; because each constant passes its own name, the result matches
     * name(), e.g. ExportUtil_1.resId() gives "ExportUtil_1".
     */
    public String resId() {
        return resId;
    }

    /**
     * A static String of the enum type, reachable as HiesExportRes.COMPONENT_ID without choosing
     * any key.
     */
    public static final String COMPONENT_ID = "hrmp-hies-export";

}
