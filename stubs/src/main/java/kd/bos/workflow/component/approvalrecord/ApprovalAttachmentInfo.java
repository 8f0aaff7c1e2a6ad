/* Stand-in of the workflow's approval-record attachment: the id of a bd_attachment row. */
package kd.bos.workflow.component.approvalrecord;

public class ApprovalAttachmentInfo {
    private final String id;

    public ApprovalAttachmentInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
