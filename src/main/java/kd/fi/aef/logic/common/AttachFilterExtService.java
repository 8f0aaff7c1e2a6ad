/*
 * Supplies attachment filter conditions for the archive screen and for process archiving. Both
 * methods build and return the same two conditions: bill type not gl_voucher and finterid not "0".
 */
package kd.fi.aef.logic.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.sdk.fi.aef.extpoint.IAttachFilterExtService;

public class AttachFilterExtService implements IAttachFilterExtService {
    /**
     * 补充归档界面。筛选附件条件
     */
    @Override
    public List<QFilter> getAttachFilter() {
        // A new list is built on each call, so a caller can append conditions without changing the
        // next caller's result.
        List<QFilter> qFilters = new ArrayList<>(2);
        // 不归档凭证
        qFilters.add(new QFilter("fbilltype", "!=", "gl_voucher"));
        // 排除公共附件
        qFilters.add(new QFilter("finterid", "!=", "0"));
        return qFilters;
    }

    /**
     * 流程归档附件过滤条件
     */
    @Override
    public List<QFilter> getProcessAttachFilter() {
        List<QFilter> qFilters = new ArrayList<>(2);
        // 不归档凭证
        qFilters.add(new QFilter("fbilltype", "!=", "gl_voucher"));
        // 排除公共附件
        qFilters.add(new QFilter("finterid", "!=", "0"));
        return qFilters;
    }
}
