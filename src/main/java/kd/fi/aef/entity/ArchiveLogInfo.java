/*
 * The values of one tax archive record before it is built: organisation, application, scheme,
 * user, upload way, time, operation type, batch, bill type, the bill's id, number, period and
 * dates, the reason, the archive group, the tax archive mode and the extra data. One instance is
 * built per run and reused for every row, which overwrites the bill fields before each record.
 */
package kd.fi.aef.entity;

import java.util.Date;

/**
 * 税务归档记录信息
 */
public class ArchiveLogInfo {
	private long orgId;
	
	private String application;
	
	private long schemeId;
	
	private Long userId;
	
	private String uploadway;
	
	private Date date;
	
	private String type;
	
	private String batchCode;
	
	private String billtype;
	
	private Long billid;
	
	private String billno;
	
	private String period;
	
	private String reason;
	
	private Date billbizdate;
	
	private Date skssqq;
	
	private Date skssqz;
	
	private String uniquekey;
	
	private Long groupId;
	
	private String taxarchivedata;
	
	private String otherdata;

	public ArchiveLogInfo(long orgId, String application, long schemeId, Long userId, String uploadway, Date date,
			String type, String batchCode, String billtype, Long billid, String billno, String period,
			String reason, Date billbizdate, Date skssqq, Date skssqz, String uniquekey, Long groupId,
			String taxarchivedata, String otherdata) {
		this.orgId = orgId;
		this.application = application;
		this.schemeId = schemeId;
		this.userId = userId;
		this.uploadway = uploadway;
		this.date = date;
		this.type = type;
		this.batchCode = batchCode;
		this.billtype = billtype;
		this.billid = billid;
		this.billno = billno;
		this.period = period;
		this.reason = reason;
		this.billbizdate = billbizdate;
		this.skssqq = skssqq;
		this.skssqz = skssqz;
		this.uniquekey = uniquekey;
		this.groupId = groupId;
		this.taxarchivedata = taxarchivedata;
		this.otherdata = otherdata;
	}

	public long getOrgId() {
		return orgId;
	}

	public String getApplication() {
		return application;
	}

	public long getSchemeId() {
		return schemeId;
	}

	public Long getUserId() {
		return userId;
	}

	public String getUploadway() {
		return uploadway;
	}

	public Date getDate() {
		return date;
	}

	public String getType() {
		return type;
	}

	public String getBatchCode() {
		return batchCode;
	}

	public String getBilltype() {
		return billtype;
	}

	public Long getBillid() {
		return billid;
	}

	public void setBillid(Long billid) {
		this.billid = billid;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getReason() {
		return reason;
	}

	public Date getBillbizdate() {
		return billbizdate;
	}

	public void setBillbizdate(Date billbizdate) {
		this.billbizdate = billbizdate;
	}

	public Date getSkssqq() {
		return skssqq;
	}

	public void setSkssqq(Date skssqq) {
		this.skssqq = skssqq;
	}

	public Date getSkssqz() {
		return skssqz;
	}

	public void setSkssqz(Date skssqz) {
		this.skssqz = skssqz;
	}

	public Long getGroupId() {
		return groupId;
	}

	public String getTaxarchivedata() {
		return taxarchivedata;
	}

	public String getOtherdata() {
		return otherdata;
	}

	public void setOtherdata(String otherdata) {
		this.otherdata = otherdata;
	}
}
