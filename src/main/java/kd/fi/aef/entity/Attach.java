/*
 * Holds one attachment of a bill for the description files: the bill's id and type, the file's
 * name, extension, size and the location it is read from. Every field starts empty (the size at 0);
 * the bill id is only set and the size only read. The logic layer's Attach extends it with the
 * attachment id.
 */
package kd.fi.aef.entity;

/**
 * 附件信息
 */
public class Attach {
	private String billId;
	
	private String billType;
	
	private String extName;
	
	private String fileName;
	
	private String url;
	
	/**
	 * Nothing sets it, so it stays 0.
	 */
	private long fileSize;

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public String getExtName() {
		return extName;
	}

	public void setExtName(String extName) {
		this.extName = extName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getFileSize() {
		return fileSize;
	}
}
