/*
 * Holds a linked bill as the description files show it: its id, its number and its configured
 * fields as text. The id is an Object because callers store a Long, a "gl_voucher" prefixed String
 * or a value from an external voucher JSON.
 */
package kd.fi.aef.entity;

import java.util.Map;

/**
 * 单据信息
 */
public class BillInfo {
	private Object billId;
	
	private String billNo;
	
	private Map<String, String> fieldMap;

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

	public Map<String, String> getFieldMap() {
		return fieldMap;
	}

	public void setFieldMap(Map<String, String> fieldMap) {
		this.fieldMap = fieldMap;
	}
}
