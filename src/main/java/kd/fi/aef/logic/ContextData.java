/*
 * Holds the shared state of one archiving run: a list of DynamicObject rows to archive, a list of
 * produced file records, a free-form map, and one output-data holder per document kind. Every
 * field is created when the object is built, so each getter returns a non-null object until a
 * setter stores something else. Getters return the live collections and holders, not copies, so
 * every caller reads and changes the same state. A setter replaces the reference itself, so
 * collections handed out earlier no longer show later changes.
 */
package kd.fi.aef.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.aef.logic.output.model.CommonBillOutputData;
import kd.fi.aef.logic.output.model.FacardOutputData;
import kd.fi.aef.logic.output.model.FinRptOutputData;
import kd.fi.aef.logic.output.model.ReportFormOutputData;
import kd.fi.aef.logic.output.model.TaxBillOutputData;
import kd.fi.aef.logic.output.model.VoucherOutputData;

/**
 * 归档数据，有必要的引用放这里面
 */
public class ContextData {

    /**
     * 用于流程里的归档数据
     */
    List<DynamicObject> archiveObjects = new ArrayList<>();

    /**
     * 存放归档文件的地址
     */
    List<DynamicObject> filePaths = new ArrayList<>();

    /**
     * 用于存放其他信息
     */
    Map<String, Object> otherData = new HashMap<>();

    /**
     * 各种单据的数据
     */
    CommonBillOutputData commonBillOutputData = new CommonBillOutputData();

    /**
     * 凭证数据
     */
    VoucherOutputData voucherOutputData = new VoucherOutputData();

    /**
     * 固定资产卡片数据
     */
    FacardOutputData facardOutputData = new FacardOutputData();

    /**
     * 报表单据数据
     */
    ReportFormOutputData reportFormOutputData = new ReportFormOutputData();

    /**
     * 税控发票数据
     */
    TaxBillOutputData taxBillOutputData = new TaxBillOutputData();

    /**
     * 合并报表单据输出
     */
    FinRptOutputData finRptOutputData = new FinRptOutputData();

    /**
     * 添加返回文档的方法
     * 
     * @param path
     *            文件地址
     */
    public void addFilePath(DynamicObject path) {
        // Appends to whichever list filePaths currently points at, with no null or duplicate
        // check, so the same DynamicObject can appear twice. After setFilePaths, new paths go into
        // the list passed there.
        this.filePaths.add(path);
    }

    /**
     * 获取所有文档路径的方法
     * 
     * @return 所有文档路径
     */
    public List<DynamicObject> getAllFilePaths() {
        // Returns the same list object as getFilePaths. A caller that adds to or clears it changes
        // what every later reader sees.
        return this.filePaths;
    }

    /**
     * @return the archiveObjects
     */
    public List<DynamicObject> getArchiveObjects() {
        // Live list: changes made through it are the context's own data.
        return archiveObjects;
    }

    /**
     * @param archiveObjects
     *            the archiveObjects to set
     */
    public void setArchiveObjects(List<DynamicObject> archiveObjects) {
        // Only the reference is replaced; passing null makes getArchiveObjects return null
        // afterwards.
        this.archiveObjects = archiveObjects;
    }

    /**
     * @return the filePaths
     */
    public List<DynamicObject> getFilePaths() {
        return filePaths;
    }

    /**
     * @param filePaths
     *            the filePaths to set
     */
    public void setFilePaths(List<DynamicObject> filePaths) {
        // From now on addFilePath and both getters work on the passed list. A list fetched earlier
        // keeps its entries but is no longer connected to this object.
        this.filePaths = filePaths;
    }

    /**
     * @return the otherData
     */
    public Map<String, Object> getOtherData() {
        // Live map: a put with an existing key overwrites the earlier value for every other
        // reader.
        return otherData;
    }

    /**
     * @param otherData
     *            the otherData to set
     */
    public void setOtherData(Map<String, Object> otherData) {
        this.otherData = otherData;
    }

    /**
     * @return the commonBillOutputData
     */
    public CommonBillOutputData getCommonBillOutputData() {
        // Non-null unless setCommonBillOutputData stored null.
        return commonBillOutputData;
    }

    /**
     * @param commonBillOutputData
     *            the commonBillOutputData to set
     */
    public void setCommonBillOutputData(CommonBillOutputData commonBillOutputData) {
        // Replaces the whole holder, so anything filled into the previous instance is no longer
        // reachable from here.
        this.commonBillOutputData = commonBillOutputData;
    }

    /**
     * @return the voucherOutputData
     */
    public VoucherOutputData getVoucherOutputData() {
        return voucherOutputData;
    }

    /**
     * @param voucherOutputData
     *            the voucherOutputData to set
     */
    public void setVoucherOutputData(VoucherOutputData voucherOutputData) {
        // Same replace-the-reference rule as the other setters: any data held in the old instance
        // is dropped from this context.
        this.voucherOutputData = voucherOutputData;
    }

    /**
     * @return the facardOutputData
     */
    public FacardOutputData getFacardOutputData() {
        return facardOutputData;
    }

    /**
     * @param facardOutputData
     *            the facardOutputData to set
     */
    public void setFacardOutputData(FacardOutputData facardOutputData) {
        this.facardOutputData = facardOutputData;
    }

    /**
     * 获取报表单据数据
     * @return the reportFormOutputData
     */
    public ReportFormOutputData getReportFormOutputData() {
        // Returns the instance created with the object unless replaced by the setter below.
        return reportFormOutputData;
    }

    /**
     * 设置报表单据数据
     * @param reportFormOutputData the reportFormOutputData to set
     */
    public void setReportFormOutputData(ReportFormOutputData reportFormOutputData) {
        this.reportFormOutputData = reportFormOutputData;
    }

    
    
    /**
     * 获取税控发票数据
     * @return the taxBillOutputData
     */
    public TaxBillOutputData getTaxBillOutputData() {
        return taxBillOutputData;
    }

    /**
     * 设置税控发票数据
     * @param taxBillOutputData the taxBillOutputData to set
     */
    public void setTaxBillOutputData(TaxBillOutputData taxBillOutputData) {
        // Stores the reference as given; null is accepted.
        this.taxBillOutputData = taxBillOutputData;
    }

    
    
    /**
     * 获取合并报表单据输出数据
     * @return the finRptOutputData
     */
    public FinRptOutputData getFinRptOutputData() {
        return finRptOutputData;
    }

    /**
     * 设置合并报表单据输出数据
     * @param finRptOutputData the finRptOutputData to set
     */
    public void setFinRptOutputData(FinRptOutputData finRptOutputData) {
        // Stores the reference as given; null is accepted and later returned by
        // getFinRptOutputData.
        this.finRptOutputData = finRptOutputData;
    }
}
