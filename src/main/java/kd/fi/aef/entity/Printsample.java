/*
 * Holds print-sample settings as eight String fields: a bill type, a referenced sample's name and
 * id, two need-attachment flags, a print template as JSON text, and a filter range with its
 * summary. Each field starts null and has a plain getter and setter with no checks or parsing.
 * SchemeEntry stores instances in its refBillAllInfo map under String keys.
 */
package kd.fi.aef.entity;

public class Printsample {
	private String billType;
	
	private String refbillsampleName;
	
	private String refbillsampleid;
	
	/**
	 * Kept as a String rather than a boolean, so any text given to the setter is stored and
	 * callers must compare the value themselves.
	 */
	private String isNeedRefAttachFile;
	
	private String isNeedRefProcessAttachFile;
	
	private String printTemplateJson;
	
	private String filterRange;
	
	private String filterRangeSummary;

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public String getRefbillsampleName() {
		return refbillsampleName;
	}

	public void setRefbillsampleName(String refbillsampleName) {
		this.refbillsampleName = refbillsampleName;
	}

	public String getRefbillsampleid() {
		return refbillsampleid;
	}

	public void setRefbillsampleid(String refbillsampleid) {
		this.refbillsampleid = refbillsampleid;
	}

	public String getIsNeedRefAttachFile() {
		return isNeedRefAttachFile;
	}

	public void setIsNeedRefAttachFile(String isNeedRefAttachFile) {
		this.isNeedRefAttachFile = isNeedRefAttachFile;
	}

	public String getIsNeedRefProcessAttachFile() {
		return isNeedRefProcessAttachFile;
	}

	public void setIsNeedRefProcessAttachFile(String isNeedRefProcessAttachFile) {
		this.isNeedRefProcessAttachFile = isNeedRefProcessAttachFile;
	}

	public String getPrintTemplateJson() {
		return printTemplateJson;
	}

	public void setPrintTemplateJson(String printTemplateJson) {
		this.printTemplateJson = printTemplateJson;
	}

	public String getFilterRange() {
		return filterRange;
	}

	public void setFilterRange(String filterRange) {
		this.filterRange = filterRange;
	}

	public String getFilterRangeSummary() {
		return filterRangeSummary;
	}

	public void setFilterRangeSummary(String filterRangeSummary) {
		this.filterRangeSummary = filterRangeSummary;
	}
	
	
}
