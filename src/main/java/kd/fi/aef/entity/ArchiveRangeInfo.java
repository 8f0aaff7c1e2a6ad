/*
 * The archive range of a report scheme, read from its JSON: the model, the organisations as a
 * JSON array text such as [{"id":"100","scope":"2"}], the report entities, the currency and the
 * amount unit. Built from JSON, so it has a no-arg constructor and setters named after the keys.
 */
package kd.fi.aef.entity;

import java.util.List;

/**
 * 归档范围
 */
public class ArchiveRangeInfo {
	private Long modelId;
	
	private String orgJson;
	
	private List<Long> reportEntityIds;
	
	private Long currencyId;
	
	private String amountUnit;

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public String getOrgJson() {
		return orgJson;
	}

	public void setOrgJson(String orgJson) {
		this.orgJson = orgJson;
	}

	public List<Long> getReportEntityIds() {
		return reportEntityIds;
	}

	public void setReportEntityIds(List<Long> reportEntityIds) {
		this.reportEntityIds = reportEntityIds;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public String getAmountUnit() {
		return amountUnit;
	}

	public void setAmountUnit(String amountUnit) {
		this.amountUnit = amountUnit;
	}
}
