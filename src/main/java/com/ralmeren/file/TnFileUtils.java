/*
 * File-system helpers for the file explorer. getFiles lists one folder into TnFile entries,
 * classifying each path with checkTypeFile and dropping hidden names. It puts folders and other
 * non-file codes ahead of files and can sort each group by name. getStorage gives the external
 * storage root when it is mounted, and isImage tests whether a path decodes as a bitmap.
 */
package com.ralmeren.file;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.selrador.file.TnFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.PatternSyntaxException;

public class TnFileUtils {

    /**
     * Returns the absolute path of external storage, or null for any state other than mounted,
     * such as removed or mounted read-only.
     */
    public static String getStorage(Context context) {

        String sdState = Environment.getExternalStorageState();
        return sdState.equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory().getAbsolutePath() : null;
    }

    /**
     * Returns null, not an empty list, when the folder is missing or not a directory, lists
     * nothing, or has no entry passing the filters. A null pattern accepts every name. Otherwise
     * String.matches must match the whole name, so ".*\\.pdf" matches report.pdf, and an invalid
     * pattern throws PatternSyntaxException. Any sort value other than 1 keeps File.list order.
     */
    public static ArrayList<TnFile> getFiles(String folder, String fileNamePattern, int sort)
            throws PatternSyntaxException {

        ArrayList<TnFile> dics = new ArrayList<>();
        ArrayList<TnFile> files = new ArrayList<>();
        File file = new File(folder);

        if (file.exists() && file.isDirectory()) {
            String[] subfiles = file.list();
            if (subfiles == null || subfiles.length == 0) {
                dics = null;
            } else {
                for (int i = 0; i < subfiles.length; i++) {
                    if (fileNamePattern == null || subfiles[i].matches(fileNamePattern)) {
                        TnFile tnFile = new TnFile();
                        String filePath = folder + "/" + subfiles[i];
                        tnFile.setName(subfiles[i]);
                        tnFile.setPath(filePath);
                        tnFile.setType(checkTypeFile(filePath));

                        // Codes 0, 2 to 9 (files) go to the second group and get a size. Every
                        // other code, folders (1) included, goes to the first group, which is
                        // listed first and has no size set.
                        if (tnFile.getType() != 0
                                && tnFile.getType() != 2
                                && tnFile.getType() != 4
                                && tnFile.getType() != 3
                                && tnFile.getType() != 5
                                && tnFile.getType() != 6
                                && tnFile.getType() != 7
                                && tnFile.getType() != 8
                                && tnFile.getType() != 9) {
                            // Names starting with a dot are hidden entries and are left out of
                            // both groups.
                            if (!tnFile.getName().substring(0, 1).equals(".")) {
                                dics.add(tnFile);
                            }
                        } else {
                            File f = new File(filePath);
                            // Integer division truncates: a 1500-byte file gets size 1, and
                            // anything under 1024 bytes gets 0, which TnFileAdapter treats as
                            // having no summary line.
                            int length = (int) (f.length() / 1024); // Lay ra kich thuoc theo KB.
                            tnFile.setSize(length);

                            if (!tnFile.getName().substring(0, 1).equals(".")) {
                                files.add(tnFile);
                            }
                        }
                    }
                }
                if (files.size() == 0 && dics.size() == 0) {
                    dics = null;
                } else {
                    if (sort == 1) {
                        // Names are trimmed and lower-cased before comparing, and a null or blank
                        // name counts as empty so it sorts first. For example, "  Zeta" and
                        // "alpha" order as alpha, then zeta.
                        Collections.sort(dics, new Comparator<TnFile>() {
                            @Override
                            public int compare(TnFile lhs, TnFile rhs) {
                                String str1 = lhs.getName();
                                str1 = (str1 != null && str1.trim().length() > 0) ? str1.trim() : "";
                                str1 = str1.toLowerCase();

                                String str2 = rhs.getName();
                                str2 = (str2 != null && str2.trim().length() > 0) ? str2.trim() : "";
                                str2 = str2.toLowerCase();

                                return str1.compareTo(str2);
                            }
                        });

                        Collections.sort(files, new Comparator<TnFile>() {
                            @Override
                            public int compare(TnFile lhs, TnFile rhs) {
                                String str1 = lhs.getName();
                                str1 = (str1 != null && str1.trim().length() > 0) ? str1.trim() : "";
                                str1 = str1.toLowerCase();

                                String str2 = rhs.getName();
                                str2 = (str2 != null && str2.trim().length() > 0) ? str2.trim() : "";
                                str2 = str2.toLowerCase();

                                return str1.compareTo(str2);
                            }
                        });
                    }
                    // Folders end up ahead of files in the returned list, which is the dics list
                    // itself.
                    dics.addAll(files);
                }
            }
        } else {
            dics = null;
        }

        return dics;
    }

    /**
     * Gives 1 for an existing directory; otherwise the code comes from the text after the last dot
     * of the whole path, compared case-sensitively. "IMG.JPG" gives 0, "/sdcard/my.dir/readme"
     * yields "dir/readme" and gives 0, and a path with no dot gives 0.
     */
    public static int checkTypeFile(String path) {
        if (isDirectory(path)) {
            return 1;
        } else {
            if (path == null) return 0;

            String[] arr = path.split("\\.");
            if (arr == null || arr.length <= 1) {
                return 0;
            }

            String typeFile = arr[arr.length - 1];
            if (typeFile.equals("jpg") || typeFile.equals("jpeg") || typeFile.equals("png") || typeFile.equals("gif")) {
                return 4;
            } else if (typeFile.equals("zar") || typeFile.equals("zip") || typeFile.equals("tar")) {
                return 6;
            } else if (typeFile.equals("txt")) {
                return 7;
            } else if (typeFile.equals("doc") || typeFile.equals("docx")) {
                return 9;
            } else if (typeFile.equals("pdf")) {
                return 8;
            } else {
                return 0;
            }
        }
    }

    /**
     * True only for a path that exists and is a directory; files and missing paths both give
     * false.
     */
    public static boolean isDirectory(String path) {
        boolean isDir = false;

        if (new File(path).isDirectory()) {
            isDir = true;
        } else if (new File(path).isFile()) {

        }
        return isDir;
    }

    /**
     * inJustDecodeBounds decodes only the header, so no pixel memory is allocated. BitmapFactory
     * sets the bounds to -1 when the file cannot be decoded, which makes the result false.
     */
    public static boolean isImage(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return options.outWidth != -1 && options.outHeight != -1;
    }
}
