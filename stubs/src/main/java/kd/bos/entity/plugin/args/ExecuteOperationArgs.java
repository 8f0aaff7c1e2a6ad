/* Stand-in of the platform's operation event args: the pks of the rows the operation runs on (the pks of the data
   objects it was called with, or the pks passed instead of data objects). */
package kd.bos.entity.plugin.args;

import java.util.List;

public class ExecuteOperationArgs {
    private final List<Object> pkIds;

    public ExecuteOperationArgs(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }
}
