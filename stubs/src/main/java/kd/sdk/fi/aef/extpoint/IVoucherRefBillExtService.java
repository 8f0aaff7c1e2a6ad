/* Stand-in of the archive SDK extension point: additional bills referred to by vouchers. */
package kd.sdk.fi.aef.extpoint;

import java.util.Map;
import java.util.Set;

public interface IVoucherRefBillExtService {
    Map<Long, Map<String, Set<Long>>> getAdditionalRefBills(long orgId, long periodId, long booktypeId,
            Set<Long> voucherIds, Map<Long, Map<String, Set<Long>>> linkUpBills);
}
