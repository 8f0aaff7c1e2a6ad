/*
 * Names the kind of description file a document server handler is asked to build. The
 * constants carry no values; the handler switches on them.
 */
package kd.fi.aef.logic.enums;

public enum DescriptType {

    /**
     * 财务单据
     */
    COMMON_BILL,

    /**
     * 凭证归档
     */
    VOUCHER,

    /**
     * 凭证关联源单归档
     */
    VOUCHER_REF,

    /**
     * 电子回单归档
     */
    RECEIPT_TYPE,

    /**
     * 资产卡片归档
     */
    FA_CARD,

    /**
     * 分录辅助账-总账归档
     */
    GENERAL_LEDGER,

    /**
     * 分录辅助账-辅助账簿归档
     */
    SUBSIDIARY_LEDGER,

    /**
     * 现金日记账报表
     */
    CAS_CASHJOURNALFORMRPT,

    /**
     * 银行日记账报表
     */
    CAS_BANKJOURNALFORMRPT,

    /**
     * 固定资产卡片报表
     */
    FA_RPT_CARD,

    /**
     * 财务报告归档
     */
    REPORT_FORM,

    /**
     * 税务云文档归档
     */
    TAX_DATA,

    /**
     * 出纳对账单
     */
    ELEC_DATA
}
