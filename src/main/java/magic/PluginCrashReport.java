/*
 * Builds a crash report for a plugin failure and writes it only when an upgrade id could be
 * derived. The constructor builds that id from the third colon-separated field of pluginVersion
 * plus, for non-zero types, the md5. writeReport delegates to the base class and then appends
 * type-specific key/value lines. Type 1 adds hot-patch entries and copies a nearby patch.info
 * file, and type 2 adds jar entries.
 */
package magic;

import java.io.File;

/**
 * 生成崩溃日志。
 */
public class PluginCrashReport extends BaseCrashReport{
    private final String wxUpgradeId;
    private final int type;
    private final String pluginVersion;
    private final String oldPluginVersion;
    private final String patchPath;
    private final long length;
    private final String md5;

    /**
     * pluginVersion must be non-null, because split is called on it before anything else. A
     * version without exactly three fields leaves the id null.
     */
    public PluginCrashReport(int type, String pluginVersion, String oldPluginVersion, String patchPath, String md5, long length) {
        String[] splitInfo = pluginVersion.split(":");
        this.type = type;
        this.pluginVersion = pluginVersion;
        this.oldPluginVersion = oldPluginVersion;
        this.patchPath = patchPath;
        this.length = length;
        this.md5 = md5 == null ? "" : md5;
        if(splitInfo.length == 3){
            // Normalises the third field to six characters. For example "42" becomes "000042" and
            // "1234567" becomes "234567" by keeping the last six.
            while(splitInfo[2].length() < 6){
                splitInfo[2] = "0" + splitInfo[2];
            }
            if(splitInfo[2].length() > 6){
                splitInfo[2] = splitInfo[2].substring(splitInfo[2].length() - 6);
            }
            if(type == 0){
                // For "a:b:42" with type 0, the id is "WX_UP0_000042" followed by nineteen zeros.
                wxUpgradeId = "WX_UP" + type + "_" + splitInfo[2] + "0000000000000000000";
            }else{
                // Other types need at least eight md5 characters. Eight uppercased md5 characters
                // plus eleven zeros give the same nineteen-character tail as type 0.
                if(this.md5.length() < 8){
                    wxUpgradeId = null;
                }else{
                    wxUpgradeId = "WX_UP" + type + "_" + splitInfo[2] +
                            this.md5.substring(0, 8).toUpperCase() + "00000000000";
                }
            }
        }else{
            wxUpgradeId = null;
        }
    }

    @Override
    protected String getReportTag(int sequence, Object throwable) {
        // Returns null as the tag when the id could not be built.
        return wxUpgradeId;
    }

    @Override
    public void writeReport(int process, Thread thread, Object throwable, ReportSection.ReportFile reportFile) {
        if(wxUpgradeId != null){
            // Passes this.type rather than the process argument to the base writer.
            super.writeReport(this.type, thread, throwable, reportFile);
            writeReportDetails(reportFile);
        }
    }

    private void writeReportDetails(ReportSection.ReportFile reportFile) {
        reportFile.writeLine("[STACK_TRACE]");
        try {
            reportFile.writeLine(formatEntry("plugin_ver", pluginVersion));
            if(type == 0){
                reportFile.writeLine(formatEntry("old_plugin_ver", oldPluginVersion));
            }else if(type == 1){
                reportFile.writeLine(formatEntry("hot_patch_md5", md5));
                File f = new File(patchPath);
                reportFile.writeLine(formatEntry("hot_patch_name", f.getName()));
                reportFile.writeLine(formatEntry("hot_patch_length", String.valueOf(length)));
                // patch.info is looked for two directories above the patch file. A missing parent
                // throws, and the catch below absorbs it.
                File patchInfo = new File(f.getParentFile().getParentFile(), "patch.info");
                if(patchInfo.exists() && patchInfo.isFile()){
                    ArchiveExtractor.copyFile(patchInfo, new File(reportFile.getDirectory(), "patch.info"));
                }
            }else if(type == 2){
                reportFile.writeLine(formatEntry("jar_md5", md5));
                File f = new File(patchPath);
                reportFile.writeLine(formatEntry("jar_name", f.getName()));
                reportFile.writeLine(formatEntry("jar_length", String.valueOf(length)));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Written even when a detail line fails, so the section always ends with a blank line.
        reportFile.newLine();
    }
}
