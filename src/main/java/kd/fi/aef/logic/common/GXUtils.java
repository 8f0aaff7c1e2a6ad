/*
 * Where archive files go on the FTP server (upload way 2). getFtpPath gives the root folder set in
 * the system parameter gxarchivefilepath, trimmed, or null when the parameter is blank, in which
 * case files go under the FTP user's home folder. The bill type does not change the root; the FTP
 * handler adds the bill type and bill id below it.
 */
package kd.fi.aef.logic.common;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.aef.common.util.SysParamConfig;

/**
 * FTP归档路径工具类
 */
public class GXUtils {

    public static String getFtpPath(String billType) {
        String path = SysParamConfig.get(SysParamConfig.GXARCHIVEFILEPATH);
        return StringUtils.isBlank(path) ? null : path.trim();
    }
}
