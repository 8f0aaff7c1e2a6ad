/*
 * One print template entry of a scheme's print template JSON: the template number and its print
 * type. Built from JSON, so it has a no-arg constructor and setters named after the keys.
 */
package kd.fi.aef.entity;

/**
 * 打印模板
 */
public class PrintTemplate {
	private String templateNumber;
	
	private int printType;

	public String getTemplateNumber() {
		return templateNumber;
	}

	public void setTemplateNumber(String templateNumber) {
		this.templateNumber = templateNumber;
	}

	public int getPrintType() {
		return printType;
	}

	public void setPrintType(int printType) {
		this.printType = printType;
	}
}
