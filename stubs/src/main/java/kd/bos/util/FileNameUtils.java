/* Stand-in of the platform's file-service path builder: storage paths for bill and report images. */
package kd.bos.util;

public class FileNameUtils {

    public static String getBillImageFileName(String tenantId, String accountId, String billType, String fileName) {
        return "/" + tenantId + "/" + accountId + "/billimage/" + billType + "/" + fileName;
    }

    public static String getRptImageFileName(String tenantId, String accountId, String billType, String fileName) {
        return "/" + tenantId + "/" + accountId + "/rptimage/" + billType + "/" + fileName;
    }
}
