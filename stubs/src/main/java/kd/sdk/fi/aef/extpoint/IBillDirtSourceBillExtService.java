/* Stand-in of the archive SDK extension point: additional source bills of bills. */
package kd.sdk.fi.aef.extpoint;

import java.util.Map;
import java.util.Set;

public interface IBillDirtSourceBillExtService {
    Map<Long, Map<String, Set<Long>>> getAdditionalDirtSourceBills(long orgId, String billType, Set<Long> billIds,
            Map<Long, Map<String, Set<Long>>> existing);
}
