/*
 * Carries the settings of one archiving scheme entry as a mutable bean: organization, scheme and
 * bill type ids, attachment and print-template choices, periods, upload target, referenced-bill
 * print samples and the set of bill ids to process. Callers fill it either through the no-argument
 * constructor plus setters or through one of three positional constructors. Those constructors
 * differ only in whether they take the process-attachment flag and the reverse key map.
 * Collections are held by reference in both directions, so a caller and this object see each
 * other's changes.
 */
package kd.fi.aef.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SchemeEntry {
	private long orgId;
	private long schemeId;
	private String billType; 
	private long bookTypeId;
	/**
	 * Defaults to an empty string, so a bean made with the no-argument constructor never returns
	 * null here; the positional constructors overwrite it with whatever is passed, null included.
	 */
	private String archieveType = "";
	private String isArchieveAttach; 
	private String isArchieveProcessAttach; 
	/**
	 * Stored as raw JSON text, like intelldateJson below; nothing in this class parses or checks
	 * it.
	 */
	private String attachtabJson; // 附件源区域
	private String printsampleId; 
	private String printTemplatetag;
	private int printType;
	private long periodId; 
	private String archiverange; // 归档目录范围
	private String uploadWay;
	private String applicationId;
	private String pageId;
	/**
	 * Neither reference map has an initializer, so both stay null unless a constructor or setter
	 * supplies one; refBillAllInfo maps String keys to Printsample objects.
	 */
	private Map<String, String> refBillTempInfo;
	private Map<String, Printsample> refBillAllInfo;
	private String dateField;
	/**
	 * Starts as an empty HashSet with initial capacity 16. Every positional constructor and setIds
	 * replace it with the caller's set without copying, so passing null makes getIds return null.
	 */
	private Set<Long> ids = new HashSet<>(16);
	private long bcmscene;
	private String bcmsceneType;
	private long bcmfy;
	private String bcmfyName;
	private String bcmperiod;
	/**
	 * No constructor assigns this; it stays null until setFilingPeriod is called.
	 */
	private String filingPeriod;
	private String isxbrlpilot;
	private String batchcode;
	private String intelldateJson; //智能勾稽日期
	private String archiverangeReport;//报表明细
	/**
	 * Likewise set only through setFadepreuse, and it stays 0 otherwise.
	 */
	private long fadepreuse;
	
	/**
	 * Only the widest constructor and setReverseBillidOrUniquekeys replace this default; objects
	 * built with the other constructors keep their own fresh empty map.
	 */
	private Map<String,Long> reverseBillidOrUniquekeys = new HashMap<String,Long>(16);//溯源编号
    
	/**
	 * Leaves every long and int at 0 and every other field null, except archieveType, ids and
	 * reverseBillidOrUniquekeys, which keep their initializers.
	 */
	public SchemeEntry() {
	}
	
	/**
	 * This 28-parameter form has no isArchieveProcessAttach, so that field stays null, and
	 * attachtabJson sits in the seventh slot here but in the eighth in the longer forms. The
	 * overloads are told apart only by argument count, and the neighbouring slots are all Strings,
	 * so a value placed one slot off still compiles and lands in the wrong field.
	 */
	public SchemeEntry(long orgId, long schemeId, String billType, long bookTypeId, String archieveType,
            String isArchieveAttach, String attachtabJson, String printsampleId,
            String printTemplatetag, int printType, long periodId, String batchcode, String archiverange,
            String uploadWay, String applicationId, String pageId, Map<String, String> refBillTempInfo,
            Map<String, Printsample> refBillAllInfo, String dateField, Set<Long> ids, long bcmscene,
            String bcmsceneType, long bcmfy, String bcmfyName, String bcmperiod, String isxbrlpilot,
           String intelldateJson,String archiverangeReport) {
	    super();
	    this.orgId = orgId;
	    this.schemeId = schemeId;
	    this.billType = billType;
	    this.bookTypeId = bookTypeId;
	    this.archieveType = archieveType;
	    this.isArchieveAttach = isArchieveAttach;
	    this.attachtabJson = attachtabJson;
	    this.printsampleId = printsampleId;
	    this.printTemplatetag = printTemplatetag;
	    this.printType = printType;
	    this.periodId = periodId;
	    this.batchcode = batchcode;
	    this.archiverange = archiverange;
	    this.uploadWay = uploadWay;
	    this.applicationId = applicationId;
	    this.pageId = pageId;
	    this.refBillTempInfo = refBillTempInfo;
	    this.refBillAllInfo = refBillAllInfo;
	    this.dateField = dateField;
	    // Stores the caller's set itself, so later edits to it by either side are shared.
	    this.ids = ids;
	    this.bcmscene = bcmscene;
	    this.bcmsceneType = bcmsceneType;
	    this.bcmfy = bcmfy;
	    this.bcmfyName = bcmfyName;
	    this.bcmperiod = bcmperiod;
	    this.isxbrlpilot = isxbrlpilot;
	    this.intelldateJson = intelldateJson;
	    this.archiverangeReport = archiverangeReport;
	}
	
	/**
	 * Same as the 28-parameter form, plus isArchieveProcessAttach in the seventh slot;
	 * reverseBillidOrUniquekeys keeps its empty default.
	 */
	public SchemeEntry(long orgId, long schemeId, String billType, long bookTypeId, String archieveType,
            String isArchieveAttach, String isArchieveProcessAttach, String attachtabJson, String printsampleId,
            String printTemplatetag, int printType, long periodId, String batchcode, String archiverange,
            String uploadWay, String applicationId, String pageId, Map<String, String> refBillTempInfo,
            Map<String, Printsample> refBillAllInfo, String dateField, Set<Long> ids, long bcmscene,
            String bcmsceneType, long bcmfy, String bcmfyName, String bcmperiod, String isxbrlpilot,
           String intelldateJson,String archiverangeReport) {
        super();
        this.orgId = orgId;
        this.schemeId = schemeId;
        this.billType = billType;
        this.bookTypeId = bookTypeId;
        this.archieveType = archieveType;
        this.isArchieveAttach = isArchieveAttach;
        this.isArchieveProcessAttach = isArchieveProcessAttach;
        this.attachtabJson = attachtabJson;
        this.printsampleId = printsampleId;
        this.printTemplatetag = printTemplatetag;
        this.printType = printType;
        this.periodId = periodId;
        this.batchcode = batchcode;
        this.archiverange = archiverange;
        this.uploadWay = uploadWay;
        this.applicationId = applicationId;
        this.pageId = pageId;
        this.refBillTempInfo = refBillTempInfo;
        this.refBillAllInfo = refBillAllInfo;
        this.dateField = dateField;
        this.ids = ids;
        this.bcmscene = bcmscene;
        this.bcmsceneType = bcmsceneType;
        this.bcmfy = bcmfy;
        this.bcmfyName = bcmfyName;
        this.bcmperiod = bcmperiod;
        this.isxbrlpilot = isxbrlpilot;
        this.intelldateJson = intelldateJson;
        this.archiverangeReport = archiverangeReport;
    }
	 public long getOrgId() {
	        return orgId;
	    }

  /**
   * The widest form and the only constructor that sets reverseBillidOrUniquekeys; passing null
   * here replaces the default empty map with null.
   */
  public SchemeEntry(long orgId, long schemeId, String billType, long bookTypeId, String archieveType,
            String isArchieveAttach, String isArchieveProcessAttach, String attachtabJson, String printsampleId,
            String printTemplatetag, int printType, long periodId, String batchcode, String archiverange,
            String uploadWay, String applicationId, String pageId, Map<String, String> refBillTempInfo,
            Map<String, Printsample> refBillAllInfo, String dateField, Set<Long> ids, long bcmscene,
            String bcmsceneType, long bcmfy, String bcmfyName, String bcmperiod, String isxbrlpilot,
           String intelldateJson,String archiverangeReport,Map<String,Long> reverseBillidOrUniquekeys) {
        super();
        this.orgId = orgId;
        this.schemeId = schemeId;
        this.billType = billType;
        this.bookTypeId = bookTypeId;
        this.archieveType = archieveType;
        this.isArchieveAttach = isArchieveAttach;
        this.isArchieveProcessAttach = isArchieveProcessAttach;
        this.attachtabJson = attachtabJson;
        this.printsampleId = printsampleId;
        this.printTemplatetag = printTemplatetag;
        this.printType = printType;
        this.periodId = periodId;
        this.batchcode = batchcode;
        this.archiverange = archiverange;
        this.uploadWay = uploadWay;
        this.applicationId = applicationId;
        this.pageId = pageId;
        this.refBillTempInfo = refBillTempInfo;
        this.refBillAllInfo = refBillAllInfo;
        this.dateField = dateField;
        this.ids = ids;
        this.bcmscene = bcmscene;
        this.bcmsceneType = bcmsceneType;
        this.bcmfy = bcmfy;
        this.bcmfyName = bcmfyName;
        this.bcmperiod = bcmperiod;
        this.isxbrlpilot = isxbrlpilot;
        this.intelldateJson = intelldateJson;
        this.archiverangeReport = archiverangeReport;
        this.reverseBillidOrUniquekeys = reverseBillidOrUniquekeys;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /**
     * Returns the live set, not a copy, so adding ids through it changes this entry.
     */
    public Set<Long> getIds() {
        return ids;
    }

    /**
     * Accepts null and any Set implementation, and the set is kept by reference.
     */
    public void setIds(Set<Long> ids) {
        this.ids = ids;
    }

    /**
	 * @return the isArchieveAttach
	 */
	public String getIsArchieveAttach() {
		return isArchieveAttach;
	}

	/**
	 * @param isArchieveAttach the isArchieveAttach to set
	 */
	public void setIsArchieveAttach(String isArchieveAttach) {
		this.isArchieveAttach = isArchieveAttach;
	}

	/**
	 * @return the isArchieveProcessAttach
	 */
	public String getIsArchieveProcessAttach() {
		return isArchieveProcessAttach;
	}

	/**
	 * @param isArchieveProcessAttach the isArchieveProcessAttach to set
	 */
	public void setIsArchieveProcessAttach(String isArchieveProcessAttach) {
		this.isArchieveProcessAttach = isArchieveProcessAttach;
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

	public long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(long schemeId) {
		this.schemeId = schemeId;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public String getArchieveType() {
		return archieveType;
	}

	public void setArchieveType(String archieveType) {
		this.archieveType = archieveType;
	}

	/**
	 * getArchieveAttach and setArchieveAttach alias getIsArchieveAttach and setIsArchieveAttach:
	 * all four use the one isArchieveAttach field, so a value set through either pair is read back
	 * through both.
	 */
	public String getArchieveAttach() {
		return isArchieveAttach;
	}

	public void setArchieveAttach(String isArchieveAttach) {
		this.isArchieveAttach = isArchieveAttach;
	}

	/**
	 * Same aliasing as above: this pair and the getIsArchieveProcessAttach pair share
	 * isArchieveProcessAttach.
	 */
	public String getArchieveProcessAttach() {
		return isArchieveProcessAttach;
	}

	public void setArchieveProcessAttach(String isArchieveProcessAttach) {
		this.isArchieveProcessAttach = isArchieveProcessAttach;
	}

	public String getPrintsampleId() {
		return printsampleId;
	}

	public void setPrintsampleId(String printsampleId) {
		this.printsampleId = printsampleId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public String getArchiverange() {
		return archiverange;
	}

	public void setArchiverange(String archiverange) {
		this.archiverange = archiverange;
	}
	
	 /**
	  * Like the other collection getters, this returns the stored map itself, so a caller's edits
	  * land in this entry.
	  */
	 public Map<String, String> getRefBillTempInfo()
	    {
	      return refBillTempInfo;
	    }

	    public void setRefBillTempInfo(Map<String, String> refBillTempInfo)
	    {
	      this.refBillTempInfo = refBillTempInfo;
	    }
	    
	    public String getDateField() {
			return dateField;
		}

		public void setDateField(String dateField) {
			this.dateField = dateField;
		}

	/**
	 * @return the refBillAllInfo
	 */
	public Map<String, Printsample> getRefBillAllInfo() {
		// Returns null when no constructor or setter supplied a map.
		return refBillAllInfo;
	}

	/**
	 * @param refBillAllInfo the refBillAllInfo to set
	 */
	public void setRefBillAllInfo(Map<String, Printsample> refBillAllInfo) {
		this.refBillAllInfo = refBillAllInfo;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	/**
	 * @return the printType
	 */
	public int getPrintType() {
		return printType;
	}
	/**
	 * @param printType the printType to set
	 */
	public void setPrintType(int printType) {
		this.printType = printType;
	}

	/**
	 * @return the bcmscene
	 */
	public long getBcmscene() {
		return bcmscene;
	}

	/**
	 * @param bcmscene the bcmscene to set
	 */
	public void setBcmscene(long bcmscene) {
		this.bcmscene = bcmscene;
	}

	public String getBcmsceneType() {
		return bcmsceneType;
	}
	public void setBcmsceneType(String bcmsceneType) {
		this.bcmsceneType = bcmsceneType;
	}
	/**
	 * @return the bcmfy
	 */
	public long getBcmfy() {
		return bcmfy;
	}

	/**
	 * @param bcmfy the bcmfy to set
	 */
	public void setBcmfy(long bcmfy) {
		this.bcmfy = bcmfy;
	}



	/**
	 * @return the bcmperiod
	 */
	public String getBcmperiod() {
		return bcmperiod;
	}

	/**
	 * @param bcmperiod the bcmperiod to set
	 */
	public void setBcmperiod(String bcmperiod) {
		this.bcmperiod = bcmperiod;
	}
	
	public String getFilingPeriod() {
		return filingPeriod;
	}
	
	public void setFilingPeriod(String filingPeriod) {
		this.filingPeriod = filingPeriod;
	}
	/**
	 * @return the isxbrlpilot
	 */
	public String getIsxbrlpilot() {
		return isxbrlpilot;
	}

	/**
	 * @param isxbrlpilot the isxbrlpilot to set
	 */
	public void setIsxbrlpilot(String isxbrlpilot) {
		this.isxbrlpilot = isxbrlpilot;
	}
	/**
	 * @return the bcmfyName
	 */
	public String getBcmfyName() {
		return bcmfyName;
	}
	/**
	 * @param bcmfyName the bcmfyName to set
	 */
	public void setBcmfyName(String bcmfyName) {
		this.bcmfyName = bcmfyName;
	}
	public String getBatchcode() {
		return batchcode;
	}
	public void setBatchcode(String batchcode) {
		this.batchcode = batchcode;
	}
	public String getIntelldateJson() {
		return intelldateJson;
	}
	public void setIntelldateJson(String intelldateJson) {
		this.intelldateJson = intelldateJson;
	}

	public String getAttachtabJson() {
		return attachtabJson;
	}
	public void setAttachtabJson(String attachtabJson) {
		this.attachtabJson = attachtabJson;
	}

	public String getArchiverangeReport() {
		return archiverangeReport;
	}
	public void setArchiverangeReport(String archiverangeReport) {
		this.archiverangeReport = archiverangeReport;
	}
	
	public String getPrintTemplatetag() {
		return this.printTemplatetag;
	}
	public void setPrintTemplatetag(String printTemplatetag) {
		this.printTemplatetag = printTemplatetag;
	}
	/**
	 * Returns the map itself, so callers that put entries into it change this entry's state
	 * directly.
	 */
	public Map<String, Long> getReverseBillidOrUniquekeys() {
		return reverseBillidOrUniquekeys;
	}
	/**
	 * Replaces the default map; a null argument makes getReverseBillidOrUniquekeys return null.
	 */
	public void setReverseBillidOrUniquekeys(Map<String, Long> reverseBillidOrUniquekeys) {
		this.reverseBillidOrUniquekeys = reverseBillidOrUniquekeys;
	}
	public long getFadepreuse() {
		return fadepreuse;
	}
	public void setFadepreuse(long fadepreuse) {
		this.fadepreuse = fadepreuse;
	}
}
