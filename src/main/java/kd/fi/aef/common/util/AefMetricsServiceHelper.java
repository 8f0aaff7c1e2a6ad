/*
 * Forwards business metric points unchanged to BizMetricsServiceHelper, so callers depend on this
 * class only.
 */
package kd.fi.aef.common.util;

import java.util.Date;
import java.util.Map;

import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;

/**
 * 智能档案基础平台指标服务帮助类
 */
public class AefMetricsServiceHelper {

    /**
     * The private constructor blocks instantiation, leaving only the static method.
     */
    private AefMetricsServiceHelper() {

    }

    /**
     * 业务指标埋点
     *
     * @param number   埋点编号
     * @param bizDate  埋点日期
     * @param labels   维度-指标值映射
     * @param value    默认指标
     */
    public static void bizMetrics(String number, Date bizDate, Map<String, String> labels, double value) {
        BizMetricsServiceHelper.bizMetrics(number, bizDate, labels, value);
    }
}
