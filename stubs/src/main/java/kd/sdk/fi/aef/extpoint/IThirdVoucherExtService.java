/* Stand-in of the archive SDK extension point: third-party voucher data per voucher. */
package kd.sdk.fi.aef.extpoint;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public interface IThirdVoucherExtService {
    Map<Long, JSONObject> getVoucher(List<Long> voucherIds);
}
