/* Stand-in of the platform's operation plug-in base: a class registered for an operation of an entity (in
   metadata/operations.json, read by the stand-in OperationServiceHelper) is created for each run of that
   operation, given the entity, operation key, option variables and the result to fill, and then called once
   through executeOperation with the rows or pks the operation runs on. */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.ExecuteOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    private String entityName;
    private String operationKey;
    private OperateOption option;
    private OperationResult operationResult;

    /** Stand-in machinery: called by OperationServiceHelper before executeOperation. */
    public final void initialize(String entityName, String operationKey, OperateOption option, OperationResult operationResult) {
        this.entityName = entityName;
        this.operationKey = operationKey;
        this.option = option;
        this.operationResult = operationResult;
    }

    /** Runs the operation on the rows or pks in the args; results and errors go to getOperationResult(). */
    public abstract void executeOperation(ExecuteOperationArgs e);

    public String getEntityName() {
        return entityName;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
