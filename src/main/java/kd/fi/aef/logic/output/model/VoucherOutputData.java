/*
 * Holds the result of a voucher export: the bills, their file descriptors keyed by Object,
 * attachment lists keyed by Long, extra bill data per Long id and the upload item. Fields start
 * null and are package-private. Accessors pass references through unchanged, so a getter may
 * return null and the caller shares the stored collection.
 */
package kd.fi.aef.logic.output.model;

import java.util.List;
import java.util.Map;

import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

public class VoucherOutputData {

    List<Bill> billList;
    Map<Object, FileDesc> billFileMap;
    /**
     * Keys are Long, so a lookup with an Integer of equal value returns null.
     */
    Map<Long, List<Attach>> attachMap;

    FileUploadItem fileUploadItem;

    //单据信息
    Map<Long, Map<String, Object>> billMoreDataMap;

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

    public Map<Long, List<Attach>> getAttachMap() {
        return attachMap;
    }

    public void setAttachMap(Map<Long, List<Attach>> attachMap) {
        this.attachMap = attachMap;
    }

    public FileUploadItem getFileUploadItem() {
        return fileUploadItem;
    }

    public void setFileUploadItem(FileUploadItem fileUploadItem) {
        this.fileUploadItem = fileUploadItem;
    }

    public Map<Long, Map<String, Object>> getBillMoreDataMap() {
        return billMoreDataMap;
    }

    public void setBillMoreDataMap(Map<Long, Map<String, Object>> billMoreDataMap) {
        this.billMoreDataMap = billMoreDataMap;
    }
}
