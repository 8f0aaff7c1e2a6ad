/*
 * Maps a bill type to a numeric business type code, optionally replaced by a caller-supplied
 * per-type override.
 */
package kd.fi.aef.common.util;

import java.util.Map;

public class BusinessTypeUtils {

    public static int getBusinessTypeIfCustom(String billType, Map<String, Integer> customBusinessTypeMap) {
        // The default is computed with isAttach false, so a type without an override gets 3, never
        // 4. Example: cas_bankjournal gives 5 with an override of 5, and 17 with an empty map.
        int defaultValue = getBusinessType(billType, false);
        if (customBusinessTypeMap == null || customBusinessTypeMap.isEmpty()) {
            return defaultValue;
        }
        return customBusinessTypeMap.getOrDefault(billType, defaultValue);
    }

    /**
     *  * 银行日记账 17
     *  * 现金日记账 18
     *  * 余额调整 19
     *  * 银行对账单 20
     *  * 电子对账单 20
     *  * 其他单据 3, 附件 4
     * @param billType
     * @param isAttach
     * @return
     */
    public static int getBusinessType(String billType, boolean isAttach) {
        int businessType;
        // Switching on a String throws NullPointerException for a null billType. The attach flag
        // affects only the default branch.
        switch (billType) {
            case "cas_bankstatement":
            case "bei_elecstatement":
                businessType = 20;
                break;
            case "cas_balanceadjust":
                businessType = 19;
                break;
            case "cas_cashjournal":
                businessType = 18;
                break;
            case "cas_bankjournal":
                businessType = 17;
                break;
            default:
                businessType = 3;
                if (isAttach) {
                    businessType = 4;
                }
        }
        return businessType;
    }

}
