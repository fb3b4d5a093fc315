package com.selrador.gallery;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder holding images, with the photos TnGalleryUtils found in it. The date is that of its
 * newest image.
 */
public class TnDirectory {
	private String name;
	private String path;
	private String date;
	private List<TnPhoto> photos = new ArrayList<>();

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

	public List<TnPhoto> getPhotos() {
		return photos;
	}

	public void addPhoto(TnPhoto photo) {
		photos.add(photo);
	}

	public int getNumPhoto() {
		return photos.size();
	}

	/**
	 * Counts the photos flagged selected, which TnPhotoActivity keeps in step with photoSelected.
	 */
	public int getNumPhotoSelected() {
		int num = 0;
		for (TnPhoto photo : photos) {
			if (photo.isSelected()) {
				num++;
			}
		}
		return num;
	}
}
