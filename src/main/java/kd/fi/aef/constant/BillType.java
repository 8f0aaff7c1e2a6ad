/*
 * Groups the bill types by the book dimension their archive records carry: general ledger types
 * (vouchers and ledger reports) are kept per account book type, fixed asset types (asset cards
 * and the card report) per depreciation use. getBillTypeDesc gives the display text that
 * report-type archive records store as their bill number.
 */
package kd.fi.aef.constant;

import java.util.Arrays;
import java.util.List;

import kd.fi.aef.logic.common.LogicUtils;

public class BillType {

    /**
     * 总账类单据（按账簿类型归档）
     */
    private static final List<String> GL_TYPE_BILLS = Arrays.asList("gl_voucher", "gl_rpt_generalledger", "gl_rpt_subledger");

    /**
     * 固定资产类单据（按折旧用途归档）
     */
    private static final List<String> FA_TYPE_BILLS = Arrays.asList("fa_card_fin", "fa_rpt_card");

    /**
     * 总账类单据
     */
    public static List<String> glTypeBill() {
        return GL_TYPE_BILLS;
    }

    /**
     * 固定资产类单据
     */
    public static List<String> faTypeBill() {
        return FA_TYPE_BILLS;
    }

    /**
     * 单据类型描述，即单据名称（合并报表为“合并报表”）
     */
    public static String getBillTypeDesc(String billType) {
        return LogicUtils.getBillName(billType);
    }
}
