/* Stand-in of the platform's print task: form, page, print type ("billForm" or "report"), template and the
   records' pks (getters are read by the print stand-in). */
package kd.bos.print.api;

import java.util.List;

public class PrintTask {
    private String formId;
    private String pageId;
    private String printType;
    private String tplId;
    private List<Object> pkIds;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPrintType(String printType) {
        this.printType = printType;
    }

    public String getPrintType() {
        return printType;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public String getTplId() {
        return tplId;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }
}
