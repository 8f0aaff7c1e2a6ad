/*
 * Reads which field of a bill type gives the organization its bills are archived under, when that
 * is not the entity's main organization. The setting is the system parameter
 * fi.aef.archive.archiveorgfield (an aef_sysparam row): a JSON object from bill type to field name,
 * for example {"ap_finapbill":"settleorg"}. Bill types it does not name keep the main organization.
 */
package kd.fi.aef.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 业务参数工具类
 */
public class BizParamUtils {

    /**
     * 归档组织字段配置（单据类型 -> 组织字段）
     */
    public static final String ARCHIVE_ORG_FIELD = "fi.aef.archive.archiveorgfield";

    /**
     * Returns the configured org field of each given bill type that has one; the map never holds
     * a blank field and is empty, never null, when nothing is configured.
     */
    public static Map<String, String> getBillType2ArchiveOrgCfgFieldMap(Set<String> billTypes) {
        Map<String, String> map = new HashMap<>(billTypes.size());
        String value = SysParamConfig.get(ARCHIVE_ORG_FIELD);
        if (StringUtils.isBlank(value)) {
            return map;
        }
        JSONObject config = JSON.parseObject(value);
        for (String billType : billTypes) {
            String field = config.getString(billType);
            if (StringUtils.isNotBlank(field)) {
                map.put(billType, field.trim());
            }
        }
        return map;
    }
}
