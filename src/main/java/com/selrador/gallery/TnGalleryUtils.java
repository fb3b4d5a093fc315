/*
 * Reads images from the media store and shapes them for the gallery screens. getAllPhoto walks
 * every image row, newest first, groups the rows into folders keyed by parent path, and returns
 * the folders sorted by date. getListPhoto fetches a small page of images older than a given time,
 * and loadPhoto draws an image path into an ImageView with Glide. All of these reach the system
 * through Common.context.
 */
package com.selrador.gallery;

import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bralerex.common.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TnGalleryUtils {

    /**
     * Returns at most five images whose DATE_ADDED is earlier than minDate, newest first; the
     * "LIMIT 5" is carried in the sort-order string. Passing the date of the oldest photo already
     * shown fetches the next five older ones. Errors are printed, and whatever was read before the
     * error is returned.
     */
    public static List<TnPhoto> getListPhoto(String minDate) {
        List<TnPhoto> photos = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
            // The strict less-than means a photo dated exactly minDate is not returned again.
            String selection = MediaStore.Images.Media.DATE_ADDED + "<?";
            String[] selectionArgs = {minDate};
            cursor = Common.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC LIMIT 5");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    //Get the Image name
                    String imageName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                    //Get the Image path
                    String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    //Get the Image date added
                    String imageDate = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));

                    TnPhoto photo = new TnPhoto();
                    photo.setName(imageName);
                    photo.setPath(imagePath);
                    photo.setSelected(false);
                    photo.setDate(imageDate);

                    photos.add(photo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return photos;
    }

    /**
     * Returns null only when the query gives no cursor. An error while reading is printed, and the
     * folders built so far are still sorted and returned.
     */
    public static List<TnDirectory> getAllPhoto() {
        List<TnDirectory> directoryList = new ArrayList<>();
        HashMap<String, TnDirectory> hashMap = new HashMap<>();
        Cursor cursor = null;

        try {
            String[] projection = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
            // Rows come newest first, so the first row seen for a folder carries that folder's
            // latest date.
            cursor = Common.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor == null) {
                return null;
            }

            while (cursor.moveToNext()) {
                //Get the Image name
                String imageName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                //Get the Image path
                String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                //Get the Image date added
                String imageDate = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));

                String parentPath = getParentPath(imagePath);
                String parentName = getParentName(imagePath);

                // A row whose file no longer exists gets no parent path and is left out; a row
                // with a null path is grouped under "Other".
                if (parentPath != null) {
                    TnDirectory dir = hashMap.get(parentPath);
                    if (dir == null) {
                        dir = new TnDirectory();
                        dir.setPath(parentPath);
                        dir.setName(parentName);
                        // Set only when the folder is first created, so because of the query order
                        // it keeps the folder's newest date.
                        dir.setDate(imageDate);

                        hashMap.put(parentPath, dir);
                    }

                    TnPhoto photo = new TnPhoto();
                    photo.setPath(imagePath);
                    photo.setName(imageName);
                    photo.setSelected(false);
                    photo.setDate(imageDate);

                    dir.addPhoto(photo);
                }
            }

            // HashMap order is arbitrary; the sort after the finally block is what gives the list
            // its order.
            directoryList.addAll(hashMap.values());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        directoryList = sortDirectories(directoryList);
        return directoryList;
    }

    /**
     * Returns the parent folder path for an existing file, "Other" for a null path, and null for a
     * path that no longer exists on disk.
     */
    private static String getParentPath(String filePath) {
        String parentPath = null;

        if(filePath == null) {
            parentPath = "Other";
        } else {
            File file = new File(filePath);
            if (file.exists()) {
                parentPath = file.getParent();
            }
        }
        return parentPath;
    }

    /**
     * For an existing file this is the parent folder's name, so "/sdcard/DCIM/Camera/a.jpg" gives
     * "Camera"; a null path gives "Other".
     */
    private static String getParentName(String filePath) {
        String parentName = null;

        if(filePath == null) {
            parentName = "Other";
        } else {
            File file = new File(filePath);
            if (file.exists()) {
                parentName = file.getParentFile().getName();
            } else {
                String temp = filePath.substring(0, filePath.lastIndexOf("/"));
                if(temp.indexOf("/") > 0) {
                    parentName = temp.substring(filePath.lastIndexOf("/"));
                } else {
                    parentName = "Other";
                }
            }
        }
        return parentName;
    }

    /**
     * Shows a quarter-size thumbnail first, cross-fades to the full image, and caches both the
     * source and the resized results on disk.
     */
    public static void loadPhoto(String path, ImageView imPhoto) {
        Glide.with(Common.context)
                .load(path)
                .thumbnail(0.25f)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imPhoto);
    }

    /**
     * Sorts in place and returns the same list. Dates are compared as text in descending order, so
     * "1600000000" comes before "1500000000".
     */
    public static List<TnDirectory> sortDirectories(List<TnDirectory> directories) {
        Collections.sort(directories, new Comparator<TnDirectory>() {
            @Override
            public int compare(TnDirectory directory1, TnDirectory directory2) {
                String date1 = directory1.getDate();
                String date2 = directory2.getDate();

                return date2.compareTo(date1);
            }
        });

        return directories;
    }
}
