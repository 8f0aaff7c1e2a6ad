/* Stand-in of the finance application/bill parameter service: parameters are rows of the store entity
   "standin_billparam" {appid, formid, key, value}; an absent parameter is blank (or false). The fourth argument
   (an org, always passed null by the module) is not used. */
package kd.bos.ext.fi.fa.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FiBillParamUtil {

    public static String getStringValue(String appId, String formId, String key, Object org, boolean useCache) {
        DynamicObject row = QueryServiceHelper.queryOne("standin_billparam", "value", new QFilter[] {
                new QFilter("appid", "=", appId), new QFilter("formid", "=", formId), new QFilter("key", "=", key) });
        String value = row == null ? null : row.getString("value");
        return value == null ? "" : value;
    }

    public static boolean getBooleanValue(String appId, String formId, String key, Object org) {
        String value = getStringValue(appId, formId, key, org, false).trim();
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
