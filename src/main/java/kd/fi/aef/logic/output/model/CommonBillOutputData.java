/*
 * Carries the results of a general bill export from one step to the next: the bills, their file
 * descriptors, image and attachment maps, extra data per bill and the packaged upload item. It
 * only stores references. Each setter keeps the caller's object and each getter returns that same
 * object, so a change made through either side is seen by every holder. All fields start null and
 * are package-private, so code in this package may set them without the setters.
 */
package kd.fi.aef.logic.output.model;

import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRow;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

public class CommonBillOutputData {
    List<Bill> billList;

    Map<Object, FileDesc> billFileMap;

    Map<String, Object> imageMap;

    /**
     * The wildcard key lets callers pass an attachment map keyed by any type. Readers, however,
     * see the keys only as unknown objects and cannot add entries with a non-null key through this
     * type.
     */
    Map<?, List<Attach>> attachMap;

    FileUploadItem fileUploadItem;

    Map<Long, List<BFRow>> dirtSourceBills;

    //单据信息
    Map<Long, Map<String, Object>> billMoreDataMap;

    //自定义单据业务类型
    Map<String, Integer> customBusinessTypeMap;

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

    public Map<String, Object> getImageMap() {
        return imageMap;
    }

    public void setImageMap(Map<String, Object> imageMap) {
        this.imageMap = imageMap;
    }

    public Map<?, List<Attach>> getAttachMap() {
        return attachMap;
    }

    public void setAttachMap(Map<?, List<Attach>> attachMap) {
        this.attachMap = attachMap;
    }

    public FileUploadItem getFileUploadItem() {
        return fileUploadItem;
    }

    public void setFileUploadItem(FileUploadItem fileUploadItem) {
        this.fileUploadItem = fileUploadItem;
    }


    public Map<Long, List<BFRow>> getDirtSourceBills() {
        return dirtSourceBills;
    }
    public void setDirtSourceBills(Map<Long, List<BFRow>> dirtSourceBills) {
        this.dirtSourceBills = dirtSourceBills;
    }

    public Map<Long, Map<String, Object>> getBillMoreDataMap() {
        return billMoreDataMap;
    }

    public void setBillMoreDataMap(Map<Long, Map<String, Object>> billMoreDataMap) {
        this.billMoreDataMap = billMoreDataMap;
    }

    public Map<String, Integer> getCustomBusinessTypeMap() {
        return customBusinessTypeMap;
    }

    public void setCustomBusinessTypeMap(Map<String, Integer> customBusinessTypeMap) {
        this.customBusinessTypeMap = customBusinessTypeMap;
    }
}
