/*
 * Sorts bill types into kinds. The finance reports are the ledger, journal and asset card reports
 * of BillTypeEnums; the report form is the consolidated report aef_rpt; a plain bill is any other
 * type except the voucher and the asset card, which are archived through their own units. A null
 * type is none of them.
 */
package kd.fi.aef.common.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.aef.logic.enums.BillTypeEnums;

/**
 * 单据类型判断
 */
public class JudgeBillType {

    /**
     * 是否财务报表（总账、明细账、日记账、资产卡片报表）
     */
    public static boolean isFinaceRpt(String billType) {
        return BillTypeEnums.getBillTypeEnums(billType) != BillTypeEnums.NULL;
    }

    /**
     * 是否合并报表
     */
    public static boolean isRptFrom(String billType) {
        return "aef_rpt".equals(billType);
    }

    /**
     * 是否普通业务单据
     */
    public static boolean isBill(String billType) {
        return StringUtils.isNotBlank(billType) && !isFinaceRpt(billType) && !isRptFrom(billType)
                && !"gl_voucher".equals(billType) && !"fa_card_fin".equals(billType);
    }
}
