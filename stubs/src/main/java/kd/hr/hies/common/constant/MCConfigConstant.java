// Stand-in for the platform class kd.hr.hies.common.constant.MCConfigConstant, written from this project's calls.
package kd.hr.hies.common.constant;

public class MCConfigConstant {

    private static final int QUEUE_SIZE = 10000;

    private static final int MAX_F7_COUNT_FOR_TPL_DOWNLOAD = 10;

    private MCConfigConstant() {
    }

    public static int getQueueSize() {
        return QUEUE_SIZE;
    }

    /** The platform's configured value: system property "hies.maxF7CountForTplDownload", else 10. */
    public static int getMaxF7CountForTplDownload() {
        return Integer.getInteger("hies.maxF7CountForTplDownload", MAX_F7_COUNT_FOR_TPL_DOWNLOAD);
    }
}
