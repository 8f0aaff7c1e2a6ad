/* Stand-in of the archive SDK extension point: custom business types per bill type. */
package kd.sdk.fi.aef.extpoint;

import java.util.Map;

public interface IBusinessTypeExtService {
    Map<String, Integer> getCustomBusinessTypes();
}
