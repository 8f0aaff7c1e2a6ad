/*
 * Maps each supported bill type key to a DescriptType and an integer business type, and turns a
 * key string back into its constant, returning the NULL constant when nothing matches instead of
 * null.
 */
package kd.fi.aef.logic.enums;

public enum BillTypeEnums {

    CAS_BANKJOURNALFORMRPT("cas_bankjournalformrpt",DescriptType.CAS_BANKJOURNALFORMRPT,17),
    CAS_CASHJOURNALFORMRPT("cas_cashjournalformrpt",DescriptType.CAS_CASHJOURNALFORMRPT,18),
    GL_RPT_SUBLEDGER("gl_rpt_subledger",DescriptType.SUBSIDIARY_LEDGER,9),
    GL_RPT_GENERALLEDGER("gl_rpt_generalledger",DescriptType.GENERAL_LEDGER,8),
    FA_RPT_CARD("fa_rpt_card",DescriptType.FA_RPT_CARD,25),
    NULL("null",null,0);

    private String billType;
    private DescriptType descriptType;
    private int businessType;

    BillTypeEnums(String billType,DescriptType descriptType,int businessType){
        this.descriptType = descriptType;
        this.billType = billType;
        this.businessType = businessType;
    }

    public String getBillType() {
        return billType;
    }

    public DescriptType getDescriptType() {
        return descriptType;
    }

    public int getBusinessType() {
        return businessType;
    }

    /**
     * The scan over values() is linear and case-sensitive. A null or unknown key matches nothing
     * and yields NULL, whose descriptType is null and businessType 0, so callers must check for
     * NULL before using getDescriptType.
     */
    public static BillTypeEnums getBillTypeEnums(String billType){
        for (BillTypeEnums billTypeEnum : values()){
            if(billTypeEnum.billType.equals(billType)){
                return billTypeEnum;
            }
        }
        return NULL;
    }
}
