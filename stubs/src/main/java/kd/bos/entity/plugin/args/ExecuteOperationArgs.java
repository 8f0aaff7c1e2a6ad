/* Stand-in of the platform's operation event args: the data objects the operation was called with, and the pks
   of the rows it runs on (the data objects' pks, or the pks passed instead of data objects). */
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ExecuteOperationArgs {
    private final DynamicObject[] dataEntities;
    private final List<Object> pkIds;

    public ExecuteOperationArgs(DynamicObject[] dataEntities, List<Object> pkIds) {
        this.dataEntities = dataEntities;
        this.pkIds = pkIds;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }
}
