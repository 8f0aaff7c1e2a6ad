/*
 * Merges the invoice data of one serial number for XBRL archiving. An invoice of a VAT invoice
 * ticket type (NEED_FIND_VOICEINFO_TICKETTYPRS) can come back as several JSON parts with the same
 * seqNo, from one bill or from several; getSeqNoAndJson lays those parts over each other in the
 * order given, so the voucher provider archives each such invoice once with all its fields. Parts
 * of other ticket types, and parts with a blank seqNo, are left out.
 */
package kd.fi.aef.elec.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

/**
 * XBRL归档工具类
 */
public class XbrlArchieveUtil {

    /**
     * 需要按流水号合并发票信息的票据类型（增值税发票）
     */
    public static final Set<String> NEED_FIND_VOICEINFO_TICKETTYPRS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("inv_ord_receiver", "inv_spcl_receiver", "inv_tlf_receiver", "einv_ord_receiver", "einv_spcl_receiver")));

    /**
     * 按流水号合并发票数据
     */
    public static Map<String, JSONObject> getSeqNoAndJson(Map<Long, List<JSONObject>> billInvoice) {
        Map<String, JSONObject> map = new HashMap<>(16);
        for (List<JSONObject> jsons : billInvoice.values()) {
            if (jsons == null) {
                continue;
            }
            for (JSONObject json : jsons) {
                if (json == null || !NEED_FIND_VOICEINFO_TICKETTYPRS.contains(json.getString("tickettype"))
                        || StringUtils.isBlank(json.getString("seqNo"))) {
                    continue;
                }
                map.computeIfAbsent(json.getString("seqNo"), k -> new JSONObject(new LinkedHashMap<>())).putAll(json);
            }
        }
        return map;
    }
}
