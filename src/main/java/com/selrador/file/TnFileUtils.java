/*
 * Lists a folder's entries for a file browser and classifies paths by their extension. getFiles
 * reads the names under a folder, filters them by an optional regex, drops hidden names, tags each
 * entry with a numeric type from checkTypeFile and gives non-folders a kilobyte size. It returns
 * folders first, then files, with optional sorting by name. checkTypeFile tests isDirectory first
 * and then the last extension, while getStorage and isImage are separate helpers for the storage
 * root and an image decode probe.
 */
package com.selrador.file;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.PatternSyntaxException;

public class TnFileUtils {

    /**
     * Returns the absolute path of the external storage root, or null when storage is not mounted,
     * so callers must check for null before building paths on it. The context argument is not
     * used.
     */
    public static String getStorage(Context context) {
        String path = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        return path;
    }

    /**
     * Returns null, not an empty list, when the folder is missing, is not a folder, cannot be
     * listed, is empty, or has every entry filtered out or hidden. A malformed pattern throws
     * PatternSyntaxException from String.matches.
     */
    public static ArrayList<TnFile> getFiles(String catalog,String pattern, int sort) throws PatternSyntaxException {

        ArrayList<TnFile> dics =  new ArrayList<TnFile>();
        ArrayList<TnFile> files = new ArrayList<TnFile>();

        File file = new File(catalog);
        if (!file.exists() || !file.isDirectory()) {
            dics = null;
        } else {
            //Get files, directories in current catalog
            String[] subfiles = file.list();

            //no files
            if (subfiles == null || subfiles.length == 0) {
                dics = null;
            } else {
                //get file in current catalog
                for (int i = 0; i < subfiles.length; i++) {

                    // Check compatibility of file names
                    if (pattern != null && !subfiles[i].matches(pattern)) {
                        // Reached when the name fails the pattern. matches tests the whole name,
                        // so ".*\\.txt" keeps "a.txt" while "txt" keeps only a name that is
                        // exactly txt. A null pattern keeps every name.
                        continue;
                    }

                    TnFile tnFile = new TnFile();
                    String filePath = catalog + "/" + subfiles[i];

                    tnFile.setName(subfiles[i]);
                    tnFile.setPath(filePath);

                    tnFile.setType(checkTypeFile(filePath));

                    // checkTypeFile returns only 0, 1, 4, 6, 7, 8 or 9, so this test is true
                    // exactly when the entry is not a folder (type 1); folders go to dics instead.
                    if(tnFile.getType() == 0
                            || tnFile.getType() == 2
                            || tnFile.getType() == 4
                            || tnFile.getType() == 3
                            || tnFile.getType() == 5
                            || tnFile.getType() == 6
                            || tnFile.getType() == 7
                            || tnFile.getType() == 8
                            || tnFile.getType() == 9  ) {
                        File f = new File(filePath);
                        // The division truncates: 5,000 bytes gives 4.
                        int size = (int) (f.length() / 1024);
                        tnFile.setSize(size);

                        //not exception hidden file
                        if (!tnFile.getName().substring(0, 1).equals(".")) {
                            // Names that start with a dot are left out. Names from File.list are
                            // never empty, so the one-character substring is in range.
                            files.add(tnFile);
                        }
                    } else {
                        //not exception hidden file
                        if (!tnFile.getName().substring(0, 1).equals(".")) {
                            dics.add(tnFile);
                        }
                    }
                }

                // Both lists empty means every entry was filtered out or hidden, and this is
                // reported as null just like a missing folder.
                if(files.size() == 0 && dics.size() == 0) {
                    dics = null;
                } else {
                    //soft file name
                    if(sort == 1) {
                        // With sort 1, each list is sorted on its own in ascending order of
                        // trimmed, lower-cased name, so "alpha" comes before "Zeta". Any other
                        // value keeps the order File.list returned, which the platform does not
                        // fix.
                        Collections.sort(dics, new Comparator<TnFile>() {
                            @Override
                            public int compare(TnFile file1, TnFile file2) {
                                String file2Name = file1.getName();
                                // A null or blank name compares as "", so it sorts ahead of all
                                // other names.
                                if (file2Name != null && file2Name.trim().length() > 0) {
                                    file2Name = file2Name.trim();
                                } else {
                                    file2Name = "";
                                }
                                file2Name = file2Name.toLowerCase();

                                String file1Name = file2.getName();
                                if (file1Name != null && file1Name.trim().length() > 0) {
                                    file1Name = file1Name.trim();
                                } else {
                                    file1Name = "";
                                }
                                file1Name = file1Name.toLowerCase();

                                return file2Name.compareTo(file1Name);
                            }
                        });
                        Collections.sort(files, new Comparator<TnFile>() {
                            @Override
                            public int compare(TnFile file1, TnFile file2) {
                                String file2Name = file1.getName();
                                if (file2Name != null && file2Name.trim().length() > 0) {
                                    file2Name = file2Name.trim();
                                } else {
                                    file2Name = "";
                                }
                                file2Name = file2Name.toLowerCase();

                                String file1Name = file2.getName();
                                if (file1Name != null && file1Name.trim().length() > 0) {
                                    file1Name = file1Name.trim();
                                } else {
                                    file1Name = "";
                                }
                                file1Name = file1Name.toLowerCase();

                                return file2Name.compareTo(file1Name);
                            }
                        });
                    }
                    // Appending the files after the folders puts every folder ahead of every file
                    // in the result.
                    dics.addAll(files);
                }
            }
        }

        return dics;
    }

    /**
     * Returns 1 for an existing folder. Otherwise it returns a code from the text after the last
     * dot, matched case-sensitively: 4 for jpg, jpeg, png or gif; 6 for zar, zip or tar; 7 for
     * txt; 8 for pdf; 9 for doc or docx; 0 for anything else. For example, "photo.JPG" gives 0,
     * and "a.tar.gz" gives 0 because only "gz" is checked.
     */
    public static int checkTypeFile(String pathFile) {
        if(isDirectory(pathFile)) {
            return 1;
        }

        if (pathFile == null) {
            return 0;
        }

        String[] arr = pathFile.split("\\.");
        // A path with no dot splits into a single piece and is typed 0.
        if(arr == null || arr.length <= 1)
            return 0;

        String typeFile = arr[arr.length-1];

        if(typeFile.equals("jpg")
                || typeFile.equals("jpeg")
                || typeFile.equals("png")
                || typeFile.equals("gif")){
            return 4;
        } else if(typeFile.equals("zar")
                || typeFile.equals("zip")
                || typeFile.equals("tar")){
            return 6;
        } else if(typeFile.equals("txt")) {
            return 7;
        } else if(typeFile.equals("doc") || typeFile.equals("docx")) {
            return 9;
        } else if(typeFile.equals("pdf")) {
            return 8;
        }

        return 0;
    }

    /**
     * True only for an existing folder; a missing path and a plain file both give false.
     */
    public static boolean isDirectory(String pathFile) {
        boolean isDir = false;

        File f = new File(pathFile);
        if(f.isDirectory())
            isDir = true;
        else if(f.isFile()){
            isDir = false;
        }

        return isDir;
    }

    /**
     * Decodes only the header bounds, without loading pixels. BitmapFactory leaves the width and
     * height at -1 when it cannot decode the file, so any format it can read counts as an image.
     */
    public static boolean isImage(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        return options.outWidth != -1 && options.outHeight != -1;
    }
}
