/* Stand-in of the archive SDK extension point: third-party receipts per voucher. */
package kd.sdk.fi.aef.extpoint;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public interface IThirdVoucherReceiptExtService {
    Map<Long, List<JSONObject>> getReceipt(List<Long> voucherIds);
}
