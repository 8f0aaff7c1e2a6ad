/*
 * Names the period field of the bill types that are archived by accounting period rather than by
 * date: the bank statement and the balance adjustment of cash management, whose default select
 * list in ArchiveUtil.getSelectFields already reads period.number and period.id. Every other bill
 * type has no period field and gets null.
 */
package kd.fi.aef.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 字段映射工具类
 */
public class FieldMappingUtil {

    private static final Set<String> PERIOD_BILLS = new HashSet<>(Arrays.asList("cas_bankstatement", "cas_balanceadjust"));

    /**
     * 获取单据的期间字段
     */
    public static String getPeriodFiledByBill(String billType) {
        return PERIOD_BILLS.contains(billType) ? "period" : null;
    }
}
