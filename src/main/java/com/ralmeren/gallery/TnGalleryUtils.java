/*
 * Reads image records from the Android media store and turns them into TnPhoto and TnDirectory
 * models. getAllPhoto groups every image by its parent folder and orders the folders newest first.
 * getListPhoto fetches a small page of images older than a given date_added value. Both close
 * their cursor in a finally block and print any exception, and loadPhoto shows a path in an
 * ImageView through Glide.
 */
package com.ralmeren.gallery;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bralerex.common.Common;
import com.selrador.gallery.TnDirectory;
import com.selrador.gallery.TnPhoto;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TnGalleryUtils {
    /**
     * Returns up to five images whose date_added is below minDate, newest first, with the LIMIT
     * clause carried on the sort-order argument. Passing the date of the oldest photo already
     * loaded fetches the next five. On an exception, the photos read so far are returned.
     */
    public static List<TnPhoto> getListPhoto(String minDate) {
        List<TnPhoto> photos = new ArrayList<>();
        Cursor cursor = null;

        try {
            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[] {
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_ADDED
            };

            String selection = "date_added < ?";
            String[] selectionArgs = new String[] { minDate };

            cursor = Common.context.getContentResolver().query(images, projection, selection, selectionArgs, "date_added DESC LIMIT 5");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String imageName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                    String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                    String imageDate = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED));

                    TnPhoto photo = new TnPhoto();
                    photo.setName(imageName);
                    photo.setPath(imagePath);
                    photo.setSelected(false);
                    photo.setDate(imageDate);

                    photos.add(photo);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return photos;
    }

    /**
     * Reads all images sorted by date_added descending, so the first image met for a folder is its
     * newest and sets the folder's date. Returns null when the resolver gives no cursor. If an
     * exception interrupts the loop, it returns an empty list, because folders are copied out only
     * after the loop ends.
     */
    public static List<TnDirectory> getAllPhoto() {
        List<TnDirectory> directoryList = new ArrayList<>();
        HashMap<String, TnDirectory> hashMap = new HashMap<>();
        Cursor cursor = null;
        try {
            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[] {
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_ADDED
            };

            cursor = Common.context.getContentResolver().query(images, projection, null, null, "date_added DESC");
            if (cursor == null)
                return null;

            while (cursor.moveToNext()) {
                String imageName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                String imageDate = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED));

                String parentPath = getParentPath(imagePath);
                String parentName = getParentName(imagePath);

                // Images whose file no longer exists on disk have no parent path and are skipped,
                // while a null path is grouped under "Other".
                if (parentPath == null) continue;

                TnDirectory dir = hashMap.get(parentPath);
                if (dir == null) {
                    dir = new TnDirectory();
                    dir.setPath(parentPath);
                    dir.setName(parentName);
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

            // HashMap order is arbitrary, so sortDirectories below sets the final order.
            directoryList.addAll(hashMap.values());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        directoryList = sortDirectories(directoryList);

        return directoryList;
    }

    /**
     * Sorts in place and returns the same list with the latest date first; dates are compared as
     * strings.
     */
    public static List<TnDirectory> sortDirectories(List<TnDirectory> dirs) {
        Collections.sort(dirs, new Comparator<TnDirectory>() {
            @Override
            public int compare(TnDirectory lhs, TnDirectory rhs) {
                return rhs.getDate().compareTo(lhs.getDate());
            }
        });

        return dirs;
    }

    private static String getParentPath(String filePath) {
        String path = null;
        if (filePath == null) {
            path = "Other";
        } else {
            File file = new File(filePath);
            if (file.exists()) {
                path = file.getParent();
            }
        }

        return path;
    }

    /**
     * Gives the parent folder's own name for an existing file and "Other" for a null path.
     * getAllPhoto uses the result only when the file exists.
     */
    private static String getParentName(String filePath) {
        String name = null;
        if (filePath == null) {
            name = "Other";
        } else {
            File file = new File(filePath);
            if (file.exists()) {
                name = file.getParentFile().getName();
            } else {
                String temp = filePath.substring(0, filePath.lastIndexOf("/"));
                if (temp.indexOf("/") > 0) {
                    name = temp.substring(filePath.lastIndexOf("/"));
                } else {
                    name = "Other";
                }
            }
        }

        return name;
    }

    /**
     * Shows a quarter-size thumbnail first, cross-fades to the full image, and caches both the
     * source and the resized result on disk.
     */
    public static void loadPhoto(String path, ImageView imPhoto) {
        Glide.with(Common.context).load(path)
                .thumbnail(0.25f)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imPhoto);
    }
}
