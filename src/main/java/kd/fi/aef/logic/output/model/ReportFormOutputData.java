/*
 * Gathers the state of a report form export. It holds string-keyed lookups for model,
 * organisation, name, org name and URL; Long-keyed type and period lookups; an ordered list of all
 * keys; one period id; attachments per key; the upload items produced and one packaged upload
 * item. Business exceptions are only stored in kdBizExceptions and nothing in this class throws
 * them. Every collection starts as an empty instance, so getters return null only after a setter
 * was given null.
 */
package kd.fi.aef.logic.output.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;

public class ReportFormOutputData {

    /**
     * All maps and lists are presized to 16. For HashMap this equals the default capacity. For
     * ArrayList it only reserves room, so a list still grows past 16 entries on its own.
     */
    Map<String, Long> rptModelMap = new HashMap<>(16);
    Map<String, Long> rptOrgMap = new HashMap<>(16);
    Map<String, String> rptGetNameMap = new HashMap<>(16);
    Map<String, String> rptGetOrgMap = new HashMap<>(16);
    Map<String, String> rptUrlMap = new HashMap<>(16);
    /**
     * Unlike the maps, this List keeps insertion order and allows duplicates, so a key added twice
     * appears twice.
     */
    List<String> allKeys = new ArrayList<>(16);
    /**
     * This is a boxed Long with no initial value, so getBcmperiod returns null until it is set,
     * and unboxing it to long before then throws NullPointerException.
     */
    Long bcmperiod;

    Map<Long, String> rptTypeMap = new HashMap<>(16);

    Map<Long, String> rptPeriodMap = new HashMap<>(16);

    List<KDBizException> kdBizExceptions = new ArrayList<>(16);

    /**
     * Holds one upload item per generated file, separate from the single fileUploadItem field.
     * Nothing in this class links the two.
     */
    List<FileUploadItem> fileUploadItemList = new ArrayList<>(16);
    private Map<String, String> uniquekeyMap = new HashMap<>(16);

    /**
     * 获取 uniquekeyMap
     */
    public Map<String, String> getUniquekeyMap() {
        return uniquekeyMap;
    }

    /**
     * 赋值 uniquekeyMap
     */
    public void setUniquekeyMap(Map<String, String> uniquekeyMap) {
        this.uniquekeyMap = uniquekeyMap;
    }

    /**
     * This field is protected rather than package-private, so subclasses in other packages can
     * also reach it directly.
     */
    protected Map<String, List<Attach>> reportFormAttachMap = new HashMap<>(16);

    //打包后的导出文件
    FileUploadItem fileUploadItem;

    public Map<String, List<Attach>> getReportFormAttachMap() {
        return reportFormAttachMap;
    }

    public void setReportFormAttachMap(Map<String, List<Attach>> reportFormAttachMap) {
        this.reportFormAttachMap = reportFormAttachMap;
    }

    public List<FileUploadItem> getFileUploadItemList() {
        return fileUploadItemList;
    }

    public void setFileUploadItemList(List<FileUploadItem> fileUploadItemList) {
        this.fileUploadItemList = fileUploadItemList;
    }

    public Map<String, Long> getRptModelMap() {
        return rptModelMap;
    }

    public void setRptModelMap(Map<String, Long> rptModelMap) {
        this.rptModelMap = rptModelMap;
    }

    public Map<String, Long> getRptOrgMap() {
        return rptOrgMap;
    }

    public void setRptOrgMap(Map<String, Long> rptOrgMap) {
        this.rptOrgMap = rptOrgMap;
    }

    public Map<String, String> getRptGetNameMap() {
        return rptGetNameMap;
    }

    public void setRptGetNameMap(Map<String, String> rptGetNameMap) {
        this.rptGetNameMap = rptGetNameMap;
    }

    public Map<String, String> getRptGetOrgMap() {
        return rptGetOrgMap;
    }

    public void setRptGetOrgMap(Map<String, String> rptGetOrgMap) {
        this.rptGetOrgMap = rptGetOrgMap;
    }

    public List<String> getAllKeys() {
        return allKeys;
    }

    public void setAllKeys(List<String> allKeys) {
        this.allKeys = allKeys;
    }

    public FileUploadItem getFileUploadItem() {
        return fileUploadItem;
    }

    public void setFileUploadItem(FileUploadItem fileUploadItem) {
        this.fileUploadItem = fileUploadItem;
    }

    public Map<String, String> getRptUrlMap() {
        return rptUrlMap;
    }

    public void setRptUrlMap(Map<String, String> rptUrlMap) {
        this.rptUrlMap = rptUrlMap;
    }

    public Long getBcmperiod() {
        return bcmperiod;
    }

    public void setBcmperiod(Long bcmperiod) {
        this.bcmperiod = bcmperiod;
    }


    public Map<Long, String> getRptTypeMap() {
        return rptTypeMap;
    }

    public void setRptTypeMap(Map<Long, String> rptTypeMap) {
        this.rptTypeMap = rptTypeMap;
    }


    public Map<Long, String> getRptPeriodMap() {
        return rptPeriodMap;
    }

    public void setRptPeriodMap(Map<Long, String> rptPeriodMap) {
        this.rptPeriodMap = rptPeriodMap;
    }


    public List<KDBizException> getKdBizExceptions() {
        return kdBizExceptions;
    }

    public void setKdBizExceptions(List<KDBizException> kdBizExceptions) {
        this.kdBizExceptions = kdBizExceptions;
    }
}
