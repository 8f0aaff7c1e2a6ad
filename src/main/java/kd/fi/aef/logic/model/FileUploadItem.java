/*
 * Holds what one upload to the archive repository carries: the archive code, account book,
 * period, batch code and business type that say where the file belongs, the file itself as a
 * path or as bytes with their Base64 text and MD5, the bill it belongs to, and for description
 * files the map of described bills. It is a plain mutable holder that callers reuse for many
 * uploads, so a field one upload does not set keeps the value of the previous one.
 */
package kd.fi.aef.logic.model;

import java.util.Map;

/**
 * 文件上传信息
 */
public class FileUploadItem {
    //档案号码
    private String archivesCode;

    //账簿编码
    private String accountBookNo;

    //账簿名称
    private String accountBookName;

    //会计期间
    private String period;

    //批次号码
    private String batchCode;

    //业务类型
    private int businessType;

    //文件名称
    private String fileName;

    //文件路径
    private String filePath;

    //组织编码
    private String institutionIssuesNo;

    //组织名称
    private String institutionIssuesName;

    //单据类型
    private String billType;

    //单据内码
    private Long billId;

    //文件内容base64
    private String filebase64;

    //文件md5
    private String fileMD5;

    //文件内容
    private byte[] fileBytes;

    //描述文件中的单据：单据id.档案单据id -> 单据名称+单据编号
    private Map<String, String> billidsMap;

    //归档人
    private String archivist;

    //数据来源
    private String dataSource;

    //折旧用途
    private String depreuse;

    //自定义信息
    private String customString;

    /**
     * @param archivesCode    档案号码
     * @param accountBookNo   账簿编码
     * @param accountBookName 账簿名称
     * @param period          会计期间
     * @param batchNumber     批次号码
     * @param businessType    业务类型
     * @param fileName        文件名称
     * @param filePath        文件路径
     */
    public FileUploadItem(String archivesCode, String accountBookNo, String accountBookName, String period,
                          String batchNumber, int businessType, String fileName, String filePath) {
        this.archivesCode = archivesCode;
        this.accountBookNo = accountBookNo;
        this.accountBookName = accountBookName;
        this.period = period;
        this.batchCode = batchNumber;
        this.businessType = businessType;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    /**
     * Same as the constructor above, plus the institution (book type or depreciation use) number
     * and name.
     */
    public FileUploadItem(String archivesCode, String accountBookNo, String accountBookName, String period,
                          String batchNumber, int businessType, String fileName, String filePath,
                          String institutionIssuesNo, String institutionIssuesName) {
        this(archivesCode, accountBookNo, accountBookName, period, batchNumber, businessType, fileName, filePath);
        this.institutionIssuesNo = institutionIssuesNo;
        this.institutionIssuesName = institutionIssuesName;
    }

    public String getArchivesCode() {
        return archivesCode;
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

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getBatchCode() {
        return batchCode;
    }

    public void setBatchCode(String batchCode) {
        this.batchCode = batchCode;
    }

    public int getBusinessType() {
        return businessType;
    }

    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getInstitutionIssuesNo() {
        return institutionIssuesNo;
    }

    public String getInstitutionIssuesName() {
        return institutionIssuesName;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getFilebase64() {
        return filebase64;
    }

    public void setFilebase64(String filebase64) {
        this.filebase64 = filebase64;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    public byte[] getFileBytes() {
        return fileBytes;
    }

    public void setFileBytes(byte[] fileBytes) {
        this.fileBytes = fileBytes;
    }

    public Map<String, String> getBillidsMap() {
        return billidsMap;
    }

    public void setBillidsMap(Map<String, String> billidsMap) {
        this.billidsMap = billidsMap;
    }

    public String getArchivist() {
        return archivist;
    }

    public void setArchivist(String archivist) {
        this.archivist = archivist;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDepreuse() {
        return depreuse;
    }

    public void setDepreuse(String depreuse) {
        this.depreuse = depreuse;
    }

    public String getCustomString() {
        return customString;
    }

    public void setCustomString(String customString) {
        this.customString = customString;
    }
}
