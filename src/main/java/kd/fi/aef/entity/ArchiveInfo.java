/*
 * One bill as the DowJones image system takes it: the bill type, the bill id, the id the image
 * system knows it by (bill type followed by bill id) and its PDF.
 */
package kd.fi.aef.entity;

/**
 * 道可维斯归档信息
 */
public class ArchiveInfo {
	private String bill;
	
	private Long billid;
	
	private String billDowsId;
	
	private FileInfo pdfInfo;

	public String getBill() {
		return bill;
	}

	public void setBill(String bill) {
		this.bill = bill;
	}

	public Long getBillid() {
		return billid;
	}

	public void setBillid(Long billid) {
		this.billid = billid;
	}

	public String getBillDowsId() {
		return billDowsId;
	}

	public void setBillDowsId(String billDowsId) {
		this.billDowsId = billDowsId;
	}

	public FileInfo getPdfInfo() {
		return pdfInfo;
	}

	public void setPdfInfo(FileInfo pdfInfo) {
		this.pdfInfo = pdfInfo;
	}
}
