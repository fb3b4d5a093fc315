package com.selrador.file;

/**
 * One entry of a folder listing. The type codes are those of TnFileUtils.checkTypeFile and the size
 * is in whole KB.
 */
public class TnFile {
	private String name;
	private String path;
	private int type;
	private int size;
	private boolean checked;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * The size as shown under the name: "12 KB" below 1 MB, else MB with one decimal, e.g. "1.5 MB".
	 */
	public String getSum() {
		return size < 1024 ? size + " KB" : String.format("%.1f MB", size / 1024f);
	}

	public boolean isChecked() {
		return checked;
	}
}
