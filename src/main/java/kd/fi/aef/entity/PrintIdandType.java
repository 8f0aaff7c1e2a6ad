/*
 * Pairs a print template id with its print type (1 form metadata template, 2 custom print
 * template), as the print URL builder takes them.
 */
package kd.fi.aef.entity;

/**
 * 打印模板id及打印类型
 */
public class PrintIdandType {
	private String printId;
	
	private int printType;

	public String getPrintId() {
		return printId;
	}

	public void setPrintId(String printId) {
		this.printId = printId;
	}

	public int getPrintType() {
		return printType;
	}

	public void setPrintType(int printType) {
		this.printType = printType;
	}
}
