/*
 * Names the XBRL file built from one invoice or receipt JSON. The name holds only the ticket type
 * and the JSON's seqNo, so fields added to the JSON later, or a run that crosses midnight, never
 * change it; "inv_ord_receiver" with seqNo "88" gives "inv_ord_receiver_88.xml". Callers add their
 * own bill id prefix.
 */
package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSONObject;

/**
 * 归档上下文工具类
 */
public class ContextUtil {

    /**
     * 生成XBRL文件名
     */
    public static String createXBRLFilename(String ticketType, JSONObject json) {
        return ticketType + "_" + json.getString("seqNo") + ".xml";
    }
}
