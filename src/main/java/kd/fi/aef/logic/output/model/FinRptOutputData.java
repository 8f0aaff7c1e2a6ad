/*
 * Collects the output of an export run: a list of XML info maps, the upload item, a description
 * and flag, period, account book and institution identifiers, and three lookup maps keyed by bill
 * id. The collections are created empty at construction, so getters return a non-null list or map
 * until a setter replaces it. Setters keep the caller's object as is, so a null passed in is
 * returned later. The period, account book, bill name and XML file description fields are
 * package-private and may be written directly by code in this package.
 */
package kd.fi.aef.logic.output.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.aef.logic.model.FileUploadItem;

public class FinRptOutputData {

    /**
     * The getter returns this same ArrayList, so entries added through it land in this object
     * without any call to setXmlInfos.
     */
    private List<Map<String, String>> xmlInfos = new ArrayList<>();
    private FileUploadItem fileUploadItem;
    private String desc;
    private String flag;

    String periodNumber;
    String periodName;
    String accountBookNo;
    String accountBookName;
    private String institutionIssuesNo;
    private String institutionIssuesName;
    String billName;

    String  xmlFileDesc;

    /**
     * These three maps are independent HashMaps keyed by Long. Nothing here keeps their key sets
     * in step, so an id present in one may be missing from another, and get returns null for it
     * there.
     */
    private Map<Long, String> billIdAndName = new HashMap<>();
    private Map<Long, String> billIdAndFullName = new HashMap<>();
    private Map<Long, String> billIdAndNumber = new HashMap<>();

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public FileUploadItem getFileUploadItem() {
        return fileUploadItem;
    }

    public void setFileUploadItem(FileUploadItem fileUploadItem) {
        this.fileUploadItem = fileUploadItem;
    }


    public List<Map<String, String>> getXmlInfos() {
        return xmlInfos;
    }

    public void setXmlInfos(List<Map<String, String>> xmlInfos) {
        this.xmlInfos = xmlInfos;
    }


    public String getInstitutionIssuesNo() {
        return institutionIssuesNo;
    }

    public void setInstitutionIssuesNo(String institutionIssuesNo) {
        this.institutionIssuesNo = institutionIssuesNo;
    }

    public String getInstitutionIssuesName() {
        return institutionIssuesName;
    }

    public void setInstitutionIssuesName(String institutionIssuesName) {
        this.institutionIssuesName = institutionIssuesName;
    }

    public Map<Long, String> getBillIdAndName() {
        return billIdAndName;
    }

    public void setBillIdAndName(Map<Long, String> billIdAndName) {
        this.billIdAndName = billIdAndName;
    }

    public Map<Long, String> getBillIdAndFullName() {
        return billIdAndFullName;
    }

    public void setBillIdAndFullName(Map<Long, String> billIdAndFullName) {
        this.billIdAndFullName = billIdAndFullName;
    }

    public Map<Long, String> getBillIdAndNumber() {
        return billIdAndNumber;
    }

    public void setBillIdAndNumber(Map<Long, String> billIdAndNumber) {
        this.billIdAndNumber = billIdAndNumber;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getAccountBookNo() {
        return accountBookNo;
    }

    public void setAccountBookNo(String accountBookNo) {
        this.accountBookNo = accountBookNo;
    }

    public String getAccountBookName() {
        return accountBookName;
    }

    public void setAccountBookName(String accountBookName) {
        this.accountBookName = accountBookName;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getXmlFileDesc() {
        return xmlFileDesc;
    }

    public void setXmlFileDesc(String xmlFileDesc) {
        this.xmlFileDesc = xmlFileDesc;
    }
}
