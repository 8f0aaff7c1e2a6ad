/* Stand-in of the platform's workflow service: the approval attachments of a bill are the rows of the store entity
   "wf_approvalattachment" {billtype, businesskey, attachmentid (a bd_attachment id)}; the answer maps the business
   key to its attachments (empty map when there are none). */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;

public class WorkflowServiceHelper {

    public static Map<String, List<ApprovalAttachmentInfo>> getProcessAttachmentsInfo(String billType, String businessKey) {
        List<ApprovalAttachmentInfo> infos = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("wf_approvalattachment", "attachmentid", new QFilter[] {
                new QFilter("billtype", "=", billType), new QFilter("businesskey", "=", businessKey) }, "id")) {
            infos.add(new ApprovalAttachmentInfo(String.valueOf(row.getLong("attachmentid"))));
        }
        Map<String, List<ApprovalAttachmentInfo>> result = new HashMap<>();
        if (!infos.isEmpty()) {
            result.put(businessKey, infos);
        }
        return result;
    }
}
