/*
 * Static helpers for recording files. They create files, resolve a storage path or tree URI to a
 * DocumentFile, copy streams, move a file while creating a .nomedia entry, rename, delete, measure
 * sizes, and split a file into upload-sized parts. The singleton instance holds no state, since
 * every method is static.
 */
package ru.zenvotia.callrecorder.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileUtils {
    private static final FileUtils ourInstance = new FileUtils();

    public static FileUtils getInstance() {
        return ourInstance;
    }

    private FileUtils() {
    }

    /**
     * Creates the file at the given path; the name is not used.
     */
    public static File getFile(@NonNull String path, String name) throws IOException {
        // createNewFile returns false when the file already exists. That result is ignored, so the
        // File is returned either way. A missing parent directory makes it throw IOException.
        File file = new File(path);
        file.createNewFile();
        return file;
    }

    public static DocumentFile getStorageFile(Context context, String path) {

        // A string with a scheme other than "file", such as a content URI, is opened as a document
        // tree. A plain path such as "/sdcard/Rec" has a null scheme and is wrapped with fromFile.
        Uri folderUri = Uri.parse(path);
        String scheme = folderUri.getScheme();
        DocumentFile outputFile;
        if (scheme != null && !scheme.equals("file")) {
            outputFile = DocumentFile.fromTreeUri(context, folderUri);
        } else {
            File folder = new File(folderUri.getPath());
            outputFile = DocumentFile.fromFile(folder);
        }
        return outputFile;
    }

    /**
     * A failure while opening either stream throws. Errors during the copy loop are only logged,
     * and both streams are closed in finally.
     */
    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. The caller owns both streams, and this method
     * neither flushes nor closes them.
     */
    public static void copyFile(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        final int DEFAULT_BUFFER_SIZE = 1024;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int n = 0;
        while (-1 != (n = inputStream.read(buffer))) {
            outputStream.write(buffer, 0, n);
        }
    }

    /**
     * The move is done as a copy followed by a delete. Every exception is logged, not thrown, so
     * callers cannot tell whether the move happened.
     */
    public static void moveFile(String inputPath, String inputFile, String outputPath, String outputFile, SharedPreferences sharedPref) {

        InputStream in = null;
        OutputStream out = null;
        boolean folderExists = true;

        try {

            // create output directory if it doesn't exist
            File dir = new File(outputPath);
            if (!dir.exists()) {
                folderExists = dir.mkdirs();
            }

            // This runs before the folderExists check, so it is called even when creating the
            // directory failed.
            Utility.nomediaCreate(outputPath, sharedPref);

            // If the directory could not be created, the method returns before opening any stream,
            // and the source is left in place.
            if (!folderExists) {
                return;
            }
            in = new FileInputStream(inputPath + File.separator + inputFile);
            out = new FileOutputStream(outputPath + File.separator + outputFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // write the output file
            out.flush();
            out.close();
            in = null;
            out = null;

            // delete the original file
            new File(inputPath + File.separator + inputFile).delete();

        } catch (FileNotFoundException fnfe1) {
            Logger.e(fnfe1.getMessage());

        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Returns false when the directory or the source file is missing. Otherwise it returns the
     * result of renameTo.
     */
    public static boolean renameFile(String path, String oldFileName, String newFileName) {
        File directory = new File(path);
        if (directory.exists()) {
            File from = new File(path, oldFileName);
            File to = new File(path, newFileName);
            if (from.exists()) {
                return from.renameTo(to);
            }

        } else {
            Logger.d("BDT_ not exist path=" + path);
        }
        return false;
    }

    public static void deleteFile(String path) {
        Logger.d("GGU_ RecordService terminateAndEraseFile");
        File f = new File(path);
        // The delete result is ignored, so a missing or undeletable file produces no error.
        if (f != null) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    /**
     * Recursive total: a directory adds up all its children, and a plain file contributes its own
     * length.
     */
    public static long getFolderSize(File path) {
        long length = 0;
        if (path.isDirectory()) {
            for (File file : path.listFiles()) {
                length += getFolderSize(file);
            }
        } else {
            length += path.length();
        }
        return length;
    }

    public static String getHumanSize(File fileToCompute) {
        // Integer division truncates. For example, 1,572,864 bytes becomes 1536 Kb, which is shown
        // as "1 Mb", and 1023 bytes gives "0 Kb".
        long size = getFolderSize(fileToCompute) / 1024;
        if (size >= 1024) {
            return size / 1024 + " Mb";
        } else {
            return size + " Kb";
        }
    }

    public static String getHumanSizeFromSize(long sizeToCompute) {
        long size = sizeToCompute / 1024;
        if (size >= 1024) {
            return size / 1024 + " Mb";
        } else {
            return size + " Kb";
        }
    }


    public static long getMBSizeFromSize(long sizeToCompute) {
        // Truncates to whole mebibytes, so 2,097,151 bytes gives 1.
        return sizeToCompute / 1024 / 1024;
    }

    // Splits the file into parts of MAX_UPLOAD_SIZE_FILE bytes named <file>.0, <file>.1, ...
    public static ArrayList<File> splitFile(File f) throws IOException {
        Logger.d("AAG_ splitFile");
        ArrayList<File> list = new ArrayList<>();
        // A missing file returns an empty list. The source file is never deleted here.
        if (f.exists()) {
            String fileName = f.getAbsolutePath();
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileName));

            File newFile = new File(fileName);
            long fileSize = newFile.length();
            int partCounter;
            // Full parts count is fileSize / MAX_UPLOAD_SIZE_FILE in integer division. For
            // 25,000,000 bytes this writes .0 and .1 with 10,000,000 bytes each.
            for (partCounter = 0; partCounter < fileSize / Constants.MAX_UPLOAD_SIZE_FILE; partCounter++) {
                String name = fileName + "." + (partCounter);
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(name));
                for (int j = 0; j < Constants.MAX_UPLOAD_SIZE_FILE; j++) {
                    out.write(bis.read()); // new file 10 mb
                }
                out.close();

                File part = new File(name);
                list.add(part);
            }
            // The tail part is written only when there is a remainder. The 25,000,000-byte file
            // gets .2 with 5,000,000 bytes, while exactly 20,000,000 bytes gives two parts and no
            // tail.
            if (fileSize != Constants.MAX_UPLOAD_SIZE_FILE * partCounter) {
                String lastName = fileName + "." + (partCounter);
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(lastName));
                int read = -1;
                while ((read = bis.read()) != -1) {
                    out.write(read);
                }
                out.close();

                File part = new File(lastName);
                list.add(part);
            }
            bis.close();
        }
        return list;

    }

}
