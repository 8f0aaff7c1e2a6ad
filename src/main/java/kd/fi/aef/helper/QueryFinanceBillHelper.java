/*
 * Names the bill-number field of a bill entity, as its metadata declares it (for example "number"
 * for an entity numbered like base data); an entity that declares none uses "billno".
 */
package kd.fi.aef.helper;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 财务单据查询工具类
 */
public class QueryFinanceBillHelper {

    /**
     * 获取单据编号字段
     */
    public static String getBillNo(String billType) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
        if (type instanceof BillEntityType && StringUtils.isNotBlank(((BillEntityType) type).getBillNo())) {
            return ((BillEntityType) type).getBillNo();
        }
        return "billno";
    }
}
