/*
 * One record to archive as the data provider loads it: its id (a Long, held as Object), number,
 * organisation, date, period, the book it belongs to (account book type for vouchers,
 * depreciation use for asset cards) with the institution derived from it, the voucher summary,
 * and the fields the description file writes for it, keyed by their XML names in configuration
 * order. Fields the record's type does not have stay null.
 */
package kd.fi.aef.logic.model;

import java.util.Date;
import java.util.Map;

/**
 * 归档单据
 */
public class Bill {
    //单据id（Long）
    private Object billId;

    //单据编号
    private String billNo;

    //组织id
    private Long orgId;

    //组织编码
    private String orgNo;

    //组织名称
    private String orgName;

    //单据日期
    private Date date;

    //期间id
    private Long periodId;

    //期间编码
    private String periodNumber;

    //账簿类型（折旧用途）编码
    private String bookNumber;

    //账簿类型（折旧用途）名称
    private String bookName;

    //账簿类型id
    private Long bookTypeId;

    //机构编码
    private String institutionIssuesNo;

    //机构名称
    private String institutionIssuesName;

    //描述文件字段：xml字段名 -> 值
    private Map<String, Object> field2ValueMap;

    //摘要
    private String desc;

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNo() {
        return orgNo;
    }

    public void setOrgNo(String orgNo) {
        this.orgNo = orgNo;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getBookNumber() {
        return bookNumber;
    }

    public void setBookNumber(String bookNumber) {
        this.bookNumber = bookNumber;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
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

    public Map<String, Object> getField2ValueMap() {
        return field2ValueMap;
    }

    public void setField2ValueMap(Map<String, Object> field2ValueMap) {
        this.field2ValueMap = field2ValueMap;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
