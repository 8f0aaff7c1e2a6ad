/* Stand-in of the archive SDK extension point: third-party invoices per voucher. */
package kd.sdk.fi.aef.extpoint;

import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

public interface IThirdInvoiceExtService {
    HashMap<Long, JSONArray> getInvoice(List<Long> voucherIds);
}
