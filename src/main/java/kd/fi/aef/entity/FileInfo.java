/*
 * A file sent to the DowJones image system: its name and its bytes, both given when it is built.
 */
package kd.fi.aef.entity;

/**
 * 文件信息
 */
public class FileInfo {
	private String fileName;
	
	private byte[] data;

	public FileInfo(String fileName, byte[] data) {
		this.fileName = fileName;
		this.data = data;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getData() {
		return data;
	}
}
