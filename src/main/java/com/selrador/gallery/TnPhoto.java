/*
 * Holds one image's name, path, date text and selection flag.
 */
package com.selrador.gallery;

/**
 * One image from MediaStore. The date is the DATE_ADDED column as text.
 */
public class TnPhoto {
	private String name;
	private String path;
	private String date;
	/**
	 * Read by TnDirectory.getNumPhotoSelected to count the selected photos of a folder.
	 */
	private boolean selected;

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

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
