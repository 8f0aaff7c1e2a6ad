/*
 * Holds the settings of one archiving run as a mutable, serializable bean. The SchemeEntry
 * constructor copies the scheme-level settings, and callers fill in the rest through setters:
 * server details, interface URLs, report scene values, batch counters and task entries. No method
 * checks or converts a value. Every collection getter returns the stored object itself, and every
 * collection setter stores the reference it is given, so changes made through either are seen by
 * every holder of this context.
 */
package kd.fi.aef.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.aef.entity.Printsample;
import kd.fi.aef.entity.SchemeEntry;

/**
 * Java serialization writes every non-transient field, so each value placed in the maps and lists,
 * including the Object values in the task entry maps, must itself be serializable, or serializing
 * the context throws NotSerializableException.
 */
public class ArchiveContext implements Serializable{
	
	/**
	 * Fixed so that serialized contexts still read back after compatible edits; changing it makes
	 * existing serialized instances fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 8740759021223211367L;
	/**
	 * 单位
	 */
	private String name;
	/**
	 * 需要归档的单据Id集合
	 */
	private Set<Long> ids;
	/**
	 * 组织id
	 */
	private long orgId;
	/**
	 * 账簿id
	 */
	private long booktypeId;
	/**
	 * 方案ID
	 */
	private long schemeId;
	/**
	 * 单据类型
	 */
	private String billType;
	/**
	 * 档案类型
	 */
	private String archieveType;
	/**
	 * 是否归档附件
	 */
	private String isArchieveAttach;
	/**
	 * 是否归档流程附件
	 */
	private String isArchieveProcessAttach;
	/**
	 * 附件tab集合
	 */
	private String attachtabJson;
	/**
	 * 模板ID
	 */
	private String printsampleId;
	/**
	 * 模板类型
	 */
	private int printType;
	/**
	 * fyuapmsconfig模板标识
	 */
	private String printTemplatetag;;
	/**
	 * 期间ID
	 */
	private long periodId;
	/**
	 * 归档范围
	 */
	private String archiverange;
	/**
	 * 上传方式
	 */
	private String uploadWay;
	/**
	 * Pageid
	 */
	private String pageId;
	/**
	 * applicationId
	 */
	private String applicationId;
	
	/**
	 * 服务器ip
	 */
	private String serviceIp;
	
	/**
	 * 客户端全路径(外网管理中心客户端对flow的访问)
	 */
	private String clientFullContextPath;
	/**
	 * port
	 */
	private String port;

	/**
	 * 密码
	 */
	private String password;
	/**
	 * 泛云文档归档上传接口
	 */
	private String fpyUploadUrl;
	/**
	 * 泛云文档归档通知接口
	 */
	private String fpyNoticeUrl;
	/**
	 * 泛云文档归档删除接口
	 */
	private String fpyDeleteUrl;
	/**
	 * 档号
	 */
	private String archivesCode;
	/**
	 * 关联单据相关参数 key: sourcebillidField, value:模板标识
	 */
	private Map<String, String> refBillTempInfo;
	/**
	 * 关联单据相关参数 key: sourcebillidField, value:模板信息
	 */
	private Map<String, Printsample> refBillAllInfo;
	/**
	 * 日期字段
	 */
	private String dateField;
	/**
	 *	bcm场景 
	 */
	private long bcmscene;
	/**
	 * 场景类型  budget: 预算  fs: 核算
	 */
	private String bcmsceneType;
	/**
	 * bcm执行版本
	 */
	private long bcmfy;
	/**
	 * bcm执行版本名称
	 */
	private String bcmfyName;
	/**
	 * bcm期间
	 */
	private Long bcmperiod;
	/**
	 * 期间字段
	 */
	private String bcmperiodJson;
	/**
	 * 归档期间
	 */
	private String filingPeriod;
	/**
	 * 是否为红冲生成凭证
	 */
	private String isReverse;

	/**
	 * 红冲理由
	 */
	private String reverseReason;
	/**
	 * 需归档的Id集合
	 */
	private Set<Long> needArchiveIds;
	/**
	 * 是否支持报告归档
	 */
	private Boolean isxbrlpilot = true;
	/**
	 * 是否按账簿拆分账
	 */
	private boolean isSplitBook = true;
	/**
	 * 批次编号
	 */
	private String batchcode;
	/**
	 * 批次计数
	 */
	private int batchcount;
	/**
	 * 是否支持账簿台账
	 */
	private boolean isSupportGeneralledgerNew;
	
	/**
	 * 支持查找所有以勾稽单号为主请求单据
	 */
	private boolean isFindDirtSourceBills = false;
	/**
	 * 机构配置是否启用微服务 
	 */
	private boolean isAws = Boolean.FALSE;
	/**
	 * 合并报告档案管理是否启用权限校验
	 */
	private boolean isMergeRptArchiveCheckAuth = Boolean.FALSE;
	
	/**
	 * 报告归档范围
	 */
	private String archiveRangeReport;
	/**
	 * 一单一档，以billid为查询单号归档
	 */
	private Map<String,Long> reverseBillidOrUniquekeys = new HashMap<>(16);
    /**
     * key billid or uniquekey
     * value bill number
     */
    private Map<Object,String> billNos = new HashMap<>(16);
    /**
     * Protected rather than private, so subclasses and classes in this package can read and
     * replace the task fields directly without the accessors; taskId stays null until it is set.
     */
    protected Long taskId;
    protected String taskEntityName;
    /**
     * The four task collections start empty and non-null, but their setters accept any reference,
     * including null.
     */
    protected Map<String, Object> taskentry = new HashMap<>(10);
    protected Map<String, Map<String, Object>> taskentryMap  = new HashMap<>(10);
    protected List<Map<String, Object>> subtaskentries = new ArrayList<>(10);
    protected Map<String, List<Map<String, Object>>> subtaskentriesMap = new HashMap<>(10);

	/**
	 * 是否开启记账重用号码预制归档
	 */
	private long fadepreuse;
	
	/**
	 * Leaves every field at its default: long ids are 0, strings and ids are null, billNos and
	 * reverseBillidOrUniquekeys are empty maps, isxbrlpilot and isSplitBook are true, and the
	 * other flags are false.
	 */
	public ArchiveContext() {}

	/**
	 * Copies only the scheme-level settings. Name, booktypeId, server and URL fields, password,
	 * archivesCode, the reference-bill maps, reverse fields, needArchiveIds, batch fields and the
	 * Long bcmperiod all keep their defaults. The scheme's return values are stored as given, with
	 * no copying here. A null scheme throws NullPointerException on the first getter call.
	 */
	public ArchiveContext(SchemeEntry scheme) {
		this.schemeId = scheme.getSchemeId();
		this.billType = scheme.getBillType();
		this.archieveType = scheme.getArchieveType();
		this.isArchieveAttach = scheme.getArchieveAttach();
		this.isArchieveProcessAttach = scheme.getArchieveProcessAttach();
		this.printsampleId = scheme.getPrintsampleId();
		this.printTemplatetag = scheme.getPrintTemplatetag();
		this.printType = scheme.getPrintType();
		this.periodId = scheme.getPeriodId();
		this.archiverange = scheme.getArchiverange();
		this.uploadWay = scheme.getUploadWay();
		this.pageId = scheme.getPageId();
		this.applicationId = scheme.getApplicationId();
		this.ids = scheme.getIds();
		this.orgId = scheme.getOrgId();
		this.dateField = scheme.getDateField();
		this.attachtabJson = scheme.getAttachtabJson();
		this.bcmscene = scheme.getBcmscene();
		this.bcmsceneType = scheme.getBcmsceneType();
		this.bcmfy = scheme.getBcmfy();
		this.bcmfyName = scheme.getBcmfyName();
		// The scheme's bcmperiod value goes into bcmperiodJson, not into the Long bcmperiod field,
		// which stays null until setBcmperiod is called.
		this.bcmperiodJson = scheme.getBcmperiod();
		this.filingPeriod = scheme.getFilingPeriod();
		this.archiveRangeReport = scheme.getArchiverangeReport();
		// Replaces the default empty map with whatever the scheme holds. If the scheme returns
		// null, getReverseBillidOrUniquekeys will then return null instead of an empty map.
		this.reverseBillidOrUniquekeys = scheme.getReverseBillidOrUniquekeys();
	}

	/**
	 * The field was set from Boolean.FALSE, which is auto-unboxed, so the value is false until the
	 * setter is called.
	 */
	public boolean isMergeRptArchiveCheckAuth() {
		return isMergeRptArchiveCheckAuth;
	}

	public void setMergeRptArchiveCheckAuth(boolean isMergeRptArchiveCheckAuth) {
		this.isMergeRptArchiveCheckAuth = isMergeRptArchiveCheckAuth;
	}

	public boolean isAws() {
		return isAws;
	}

	public void setAws(boolean isAws) {
		this.isAws = isAws;
	}

	public long getSchemeId() {
		return schemeId;
	}
	public String getBillType() {
		return billType;
	}
	public String getArchieveType() {
		return archieveType;
	}
	public String getIsArchieveAttach() {
		return isArchieveAttach;
	}
	
	public String getIsArchieveProcessAttach() {
		return isArchieveProcessAttach;
	}

	public String getPrintsampleId() {
		return printsampleId;
	}

	public int getPrintType() {
		return printType;
	}
	public long getPeriodId() {
		return periodId;
	}

	public String getArchiverange() {
		return archiverange;
	}
	/**
	 * Writes the same name field as setName, so whichever of the two runs last decides what
	 * getName returns.
	 */
	public void setCurUnit(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public String getUploadWay() {
		return uploadWay;
	}
	public void setUploadWay(String uploadWay) {
		this.uploadWay = uploadWay;
	}
	public String getApplicationId() {
		return applicationId;
	}
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	public String getPageId() {
		return pageId;
	}
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
	public String getServiceIp() {
		return serviceIp;
	}
	public void setServiceIp(String serviceIp) {
		this.serviceIp = serviceIp;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	
	public String getFpyUploadUrl() {
		return fpyUploadUrl;
	}
	public void setFpyUploadUrl(String fpyUploadUrl) {
		this.fpyUploadUrl = fpyUploadUrl;
	}
	public String getFpyNoticeUrl() {
		return fpyNoticeUrl;
	}
	public void setFpyNoticeUrl(String fpyNoticeUrl) {
		this.fpyNoticeUrl = fpyNoticeUrl;
	}
	
	public String getFpyDeleteUrl() {
		return fpyDeleteUrl;
	}
	public void setFpyDeleteUrl(String fpyDeleteUrl) {
		this.fpyDeleteUrl = fpyDeleteUrl;
	}

	public String getArchivesCode() {
		return archivesCode;
	}
	public void setArchivesCode(String archivesCode) {
		this.archivesCode = archivesCode;
	}
	
	public Map<String, String> getRefBillTempInfo() {
		return refBillTempInfo;
	}
	public void setRefBillTempInfo(Map<String, String> refBillTempInfo) {
		this.refBillTempInfo = refBillTempInfo;
	}
	public String getDateField() {
		return dateField;
	}
	public void setDateField(String dateField) {
		this.dateField = dateField;
	}
	public String getIsReverse() {
		return isReverse;
	}
	public void setIsReverse(String isReverse) {
		this.isReverse = isReverse;
	}

	public Map<String, Printsample> getRefBillAllInfo() {
		return refBillAllInfo;
	}
	public void setRefBillAllInfo(Map<String, Printsample> refBillAllInfo) {
		this.refBillAllInfo = refBillAllInfo;
	}
	/**
	 * Returns the live set, or null when neither the scheme nor setIds supplied one; adding to it
	 * changes this context.
	 */
	public Set<Long> getIds() {
		return ids;
	}
	public void setIds(Set<Long> ids) {
		this.ids = ids;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSchemeId(long schemeId) {
		this.schemeId = schemeId;
	}
	public void setBillType(String billType) {
		this.billType = billType;
	}
	public void setArchieveType(String archieveType) {
		this.archieveType = archieveType;
	}
	public void setIsArchieveAttach(String isArchieveAttach) {
		this.isArchieveAttach = isArchieveAttach;
	}
	public void setIsArchieveProcessAttach(String isArchieveProcessAttach) {
		this.isArchieveProcessAttach = isArchieveProcessAttach;
	}
	public void setPrintsampleId(String printsampleId) {
		this.printsampleId = printsampleId;
	}
	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}
	public void setArchiverange(String archiverange) {
		this.archiverange = archiverange;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Only setBooktypeId changes this value; neither constructor sets it, so it is 0 until then.
	 */
	public long getBooktypeId() {
		return booktypeId;
	}

	public void setBooktypeId(long booktypeId) {
		this.booktypeId = booktypeId;
	}

	public String getReverseReason() {
		return reverseReason;
	}

	public void setReverseReason(String reverseReason) {
		this.reverseReason = reverseReason;
	}

	public long getBcmscene() {
		return bcmscene;
	}

	public void setBcmscene(long bcmscene) {
		this.bcmscene = bcmscene;
	}

	public long getBcmfy() {
		return bcmfy;
	}

	public void setBcmfy(long bcmfy) {
		this.bcmfy = bcmfy;
	}

	public String getBcmsceneType() {
		return bcmsceneType;
	}

	public void setBcmsceneType(String bcmsceneType) {
		this.bcmsceneType = bcmsceneType;
	}

	public void setPrintType(int printType) {
		this.printType = printType;
	}

	public String getBcmperiodJson() {
		return bcmperiodJson;
	}

	public void setBcmperiodJson(String bcmperiodJson) {
		this.bcmperiodJson = bcmperiodJson;
	}

	public String getFilingPeriod() {
		return filingPeriod;
	}

	public void setFilingPeriod(String filingPeriod) {
		this.filingPeriod = filingPeriod;
	}

	public String getBcmfyName() {
		return bcmfyName;
	}

	public void setBcmfyName(String bcmfyName) {
		this.bcmfyName = bcmfyName;
	}

	/**
	 * Read this separately from getBcmperiodJson: the scheme constructor never fills this field.
	 */
	public Long getBcmperiod() {
		return bcmperiod;
	}

	public void setBcmperiod(Long bcmperiod) {
		this.bcmperiod = bcmperiod;
	}

	public String getClientFullContextPath() {
		return clientFullContextPath;
	}

	public void setClientFullContextPath(String clientFullContextPath) {
		this.clientFullContextPath = clientFullContextPath;
	}

	/**
	 * Defaults to true, so a context whose setter is never called is treated as split by book.
	 */
	public boolean isSplitBook() {
		return isSplitBook;
	}

	public void setSplitBook(boolean isSplitBook) {
		this.isSplitBook = isSplitBook;
	}

	public boolean isSupportGeneralledgerNew() {
		return isSupportGeneralledgerNew;
	}

	public void setSupportGeneralledgerNew(boolean isSupportGeneralledgerNew) {
		this.isSupportGeneralledgerNew = isSupportGeneralledgerNew;
	}

	/**
	 * False unless setFindDirtSourceBills(true) is called.
	 */
	public boolean isFindDirtSourceBills() {
		return isFindDirtSourceBills;
	}

	public void setFindDirtSourceBills(boolean isFindDirtSourceBills) {
		this.isFindDirtSourceBills = isFindDirtSourceBills;
	}

	public String getBatchcode() {
		return batchcode;
	}

	public void setBatchcode(String batchcode) {
		this.batchcode = batchcode;
	}

	/**
	 * A plain int with no bounds checking, so callers that count past Integer.MAX_VALUE wrap to
	 * negative values.
	 */
	public int getBatchcount() {
		return batchcount;
	}

	public void setBatchcount(int batchcount) {
		this.batchcount = batchcount;
	}

	/**
	 * Boxed, unlike the other flags. It starts as true but can be set to null, and a caller that
	 * unboxes it with if (ctx.getIsxbrlpilot()) then throws NullPointerException.
	 */
	public Boolean getIsxbrlpilot() {
		return isxbrlpilot;
	}

	public void setIsxbrlpilot(Boolean isxbrlpilot) {
		this.isxbrlpilot = isxbrlpilot;
	}

	/**
	 * Set separately from ids; nothing here keeps the two sets consistent, and this one is null
	 * until setNeedArchiveIds is called.
	 */
	public Set<Long> getNeedArchiveIds() {
		return needArchiveIds;
	}

	public void setNeedArchiveIds(Set<Long> needArchiveIds) {
		this.needArchiveIds = needArchiveIds;
	}

	public String getAttachtabJson() {
		return attachtabJson;
	}

	public void setAttachtabJson(String attachtabJson) {
		this.attachtabJson = attachtabJson;
	}

	public String getArchiveRangeReport() {
		return archiveRangeReport;
	}

	public void setArchiveRangeReport(String archiveRangeReport) {
		this.archiveRangeReport = archiveRangeReport;
	}

	public String getPrintTemplatetag() {
		return printTemplatetag;
	}

	public void setPrintTemplatetag(String printTemplatetag) {
		this.printTemplatetag = printTemplatetag;
	}


	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the live map; after the scheme constructor this is the scheme's own object and may
	 * be null.
	 */
	public Map<String,Long> getReverseBillidOrUniquekeys() {
		return reverseBillidOrUniquekeys;
	}

	public void setReverseBillidOrUniquekeys(Map<String,Long> reverseBillidOrUniquekeys) {
		this.reverseBillidOrUniquekeys = reverseBillidOrUniquekeys;
	}


	/**
	 * Keys are Objects, so a lookup must use the same type that was stored: for example, a key
	 * stored as Long 5 is not found by the String "5".
	 */
	public Map<Object,String> getBillNos() {
		return billNos;
	}

	/**
	 * Replaces the map outright; entries in the previous map are not carried over.
	 */
	public void setBillNos(Map<Object,String> billNos) {
		this.billNos = billNos;
	}
	/**
	 * Stored and returned as a raw long with no interpretation here.
	 */
	public long getFadepreuse() {
		return fadepreuse;
	}

	public void setFadepreuse(long fadepreuse) {
		this.fadepreuse = fadepreuse;
	}

	/**
	 * Boxed Long, so it can be null; a caller assigning it to a long unboxes it and throws
	 * NullPointerException while it is unset.
	 */
	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getTaskEntityName() {
		return taskEntityName;
	}

	public void setTaskEntityName(String taskEntityName) {
		this.taskEntityName = taskEntityName;
	}

	public Map<String, Object> getTaskentry() {
		return taskentry;
	}

	/**
	 * Stores the given map reference directly, so the initial empty map is discarded.
	 */
	public void setTaskentry(Map<String, Object> taskentry) {
		this.taskentry = taskentry;
	}

	public List<Map<String, Object>> getSubtaskentries() {
		return subtaskentries;
	}

	public void setSubtaskentries(List<Map<String, Object>> subtaskentries) {
		this.subtaskentries = subtaskentries;
	}

	/**
	 * Keyed by String to whole entry maps, alongside the single taskentry; nothing links the two.
	 */
	public Map<String, Map<String, Object>> getTaskentryMap() {
		return taskentryMap;
	}

	public void setTaskentryMap(Map<String, Map<String, Object>> taskentryMap) {
		this.taskentryMap = taskentryMap;
	}

	public Map<String, List<Map<String, Object>>> getSubtaskentriesMap() {
		return subtaskentriesMap;
	}

	/**
	 * Like the other task setters, stores the reference without copying.
	 */
	public void setSubtaskentriesMap(Map<String, List<Map<String, Object>>> subtaskentriesMap) {
		this.subtaskentriesMap = subtaskentriesMap;
	}
	
}
