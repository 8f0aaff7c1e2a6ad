/* Stand-in of the archive SDK extension point: extra conditions on the attachment queries. */
package kd.sdk.fi.aef.extpoint;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface IAttachFilterExtService {
    List<QFilter> getAttachFilter();

    List<QFilter> getProcessAttachFilter();
}
