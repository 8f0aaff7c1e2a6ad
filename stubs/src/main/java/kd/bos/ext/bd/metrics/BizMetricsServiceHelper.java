/* Stand-in of the platform's business-metrics service: logs the metric point. */
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizMetricsServiceHelper {

    private static final Log LOG = LogFactory.getLog(BizMetricsServiceHelper.class);

    public static void bizMetrics(String number, Date date, Map<String, String> labels, double value) {
        LOG.info("metric {} at {} labels {} value {}", number, date, labels, value);
    }
}
