/*
 * Print templates and filter ranges of an archive scheme. Template numbers resolve to print ids
 * through LogicUtils.queryPrintId. A template applies when its number resolves; the first one in
 * list order that does applies to every bill, and with none each bill is left out of the map. A
 * filter range is a JSON array of conditions on the bill entity, all of which must hold, for
 * example [{"field":"billstatus","cp":"=","value":"C"},{"field":"org","cp":"in","value":[1,2]}];
 * cp is one of = != in >= <= <. An empty array matches every bill.
 */
package kd.fi.aef.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.logic.common.LogicUtils;

/**
 * 归档方案工具类
 */
public class ArchiveSchemeHelper {

    /**
     * 根据打印模板编码获取打印模板ID，找不到时为空串
     */
    public static String queryPrintId(String printSampleNumber, int printType) {
        return LogicUtils.queryPrintId(printSampleNumber, printType);
    }

    /**
     * 获取每张单据适用的打印模板
     */
    public static Map<Long, PrintIdandType> getBillIdAndPrintId(List<PrintTemplate> templates, String billType, Set<Long> billIds) {
        Map<Long, PrintIdandType> map = new HashMap<>(16);
        for (PrintTemplate template : templates == null ? new ArrayList<PrintTemplate>(0) : templates) {
            String printId = queryPrintId(template.getTemplateNumber(), template.getPrintType());
            if (StringUtils.isNotBlank(printId)) {
                PrintIdandType printIdandType = new PrintIdandType();
                printIdandType.setPrintId(printId);
                printIdandType.setPrintType(template.getPrintType());
                for (Long billId : billIds) {
                    map.put(billId, printIdandType);
                }
                break;
            }
        }
        return map;
    }

    /**
     * 过滤出可用（能找到打印模板ID）的模板，保持原顺序
     */
    public static List<PrintTemplate> getTemplateStatusMap(List<PrintTemplate> templates) {
        List<PrintTemplate> list = new ArrayList<>(16);
        if (templates != null) {
            for (PrintTemplate template : templates) {
                if (StringUtils.isNotBlank(queryPrintId(template.getTemplateNumber(), template.getPrintType()))) {
                    list.add(template);
                }
            }
        }
        return list;
    }

    /**
     * 根据过滤条件JSON生成单据的过滤条件，不返回null
     */
    public static QFilter getCustomQFilter(String billType, String conditionJson) {
        QFilter filter = null;
        for (Object item : JSON.parseArray(conditionJson)) {
            JSONObject condition = (JSONObject) item;
            QFilter one = new QFilter(condition.getString("field"), condition.getString("cp"), condition.get("value"));
            if (filter == null) {
                filter = one;
            } else {
                filter.and(one);
            }
        }
        return filter == null ? new QFilter("id", "!=", 0L) : filter;
    }
}
