/*
 * Holds the results of a card export run: the bills, their file descriptors keyed by Object, the
 * errIds set, attachment lists keyed by Object, a description, the bill name, the data package
 * file name, extra data per bill and the final upload item. Fields start null and are
 * package-private. Setters store the given references unchanged and getters return them, so the
 * same collections are shared with whoever filled them.
 */
package kd.fi.aef.logic.output.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

public class FacardOutputData {

    List<Bill> billList;
    Map<Object, FileDesc> billFileMap;
    /**
     * Because this is a Set, an id added more than once is kept only once. It starts null, so a
     * reader must handle a missing set before calling contains.
     */
    Set<Object> errIds;
    Map<Object, List<Attach>> attachMap;
    String description;
    String billName;

    FileUploadItem fileUploadItem;

    //导出的数据包名字
    String xmlFileName;

    //单据信息
    Map<Long, Map<String, Object>> billMoreDataMap;


    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public List<Bill> getBillList() {
        return billList;
    }

    public void setBillList(List<Bill> billList) {
        this.billList = billList;
    }

    public Map<Object, FileDesc> getBillFileMap() {
        return billFileMap;
    }

    public void setBillFileMap(Map<Object, FileDesc> billFileMap) {
        this.billFileMap = billFileMap;
    }

    public Set<Object> getErrIds() {
        return errIds;
    }

    public void setErrIds(Set<Object> errIds) {
        this.errIds = errIds;
    }

    public Map<Object, List<Attach>> getAttachMap() {
        return attachMap;
    }

    public void setAttachMap(Map<Object, List<Attach>> attachMap) {
        this.attachMap = attachMap;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FileUploadItem getFileUploadItem() {
        return fileUploadItem;
    }

    public void setFileUploadItem(FileUploadItem fileUploadItem) {
        this.fileUploadItem = fileUploadItem;
    }


    public String getXmlFileName() {
        return xmlFileName;
    }

    public void setXmlFileName(String xmlFileName) {
        this.xmlFileName = xmlFileName;
    }

    public Map<Long, Map<String, Object>> getBillMoreDataMap() {
        return billMoreDataMap;
    }

    public void setBillMoreDataMap(Map<Long, Map<String, Object>> billMoreDataMap) {
        this.billMoreDataMap = billMoreDataMap;
    }
}
