/*
 * Describes one archived file as the description files list it: its name, MD5, extension and
 * size. Every field may stay null; the size is an Integer so callers can leave it unknown.
 */
package kd.fi.aef.entity;

/**
 * 文件描述
 */
public class FileDesc {
	private String name;
	
	private String md5;
	
	private String ext;
	
	private Integer filesize;

	public FileDesc() {
	}

	public FileDesc(String name) {
		this.name = name;
	}

	public FileDesc(String name, String md5, String ext, Integer filesize) {
		this.name = name;
		this.md5 = md5;
		this.ext = ext;
		this.filesize = filesize;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public void setFilesize(Integer filesize) {
		this.filesize = filesize;
	}
}
