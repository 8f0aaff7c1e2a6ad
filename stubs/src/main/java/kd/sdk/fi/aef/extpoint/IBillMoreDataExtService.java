/* Stand-in of the archive SDK extension point: more data per bill, by bill type and ids. */
package kd.sdk.fi.aef.extpoint;

import java.util.Map;
import java.util.Set;

public interface IBillMoreDataExtService {
    Map<Long, Map<String, Object>> getBillMoreData(Map<String, Set<Long>> billtypeAndIds);
}
