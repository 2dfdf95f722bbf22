/*
 * Manages MP4 files for saved videos, in a Funklips folder on external storage and in the app's
 * external cache. File names come from a timestamp with one-second resolution. listVideoFiles and
 * deleteEmptyFiles work on the same folder that createVideoFile uses, while broadcastMediaScan and
 * shareVideo take a path supplied by the caller.
 */
package com.ixrator.funklips.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoFileUtils {

    private static final String logTag = "c";

    public static File createVideoFile() {

        // The name changes only once per second, so two calls within the same second get the same
        // file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String videoName = "FUNKLIPS_" + timeStamp + ".mp4";

        File filePath = new File(Environment.getExternalStorageDirectory() + "/Funklips");

        // Create directory if it does not exist
        if(!filePath.exists())
            filePath.mkdirs();

        // Existence is checked again because mkdirs can fail; in that case null is returned. The
        // returned File is only a path and is not yet created on disk.
        if (filePath.exists())
            return new File(filePath, videoName);

        return null;
    }

    public static File createTempVideoFile(Context context) {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String prefix = "FUNKLIPS_" + timeStamp;
        String suffix = ".mp4";
        // If this is null, File.createTempFile falls back to the system temporary directory.
        File directory = context.getExternalCacheDir();

        File tempFile = null;
        try {
            // createTempFile inserts generated characters between prefix and suffix, so names stay
            // distinct even within one second, and the file already exists when it is returned; on
            // IOException the method returns null.
            tempFile = File.createTempFile(prefix, suffix, directory);

        } catch (IOException exception) {
            Log.e(logTag, "error: " + exception);
        }

        return tempFile;
    }

    public static void broadcastMediaScan(Context context, String fileName) {

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(fileName);

        // The media scanner reads the file itself, so it takes a file URI.
        Uri fileUri = Uri.fromFile(file);

        mediaScanIntent.setData(fileUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static boolean deleteFile(File file) {
        // Returns File.delete's result, which is false when nothing was deleted, including when
        // the file does not exist; no exception is thrown for a missing file.
        return file.delete();
    }

    public static List<File> listVideoFiles() {

        // Initialize files list
        List<File> fileList = new ArrayList<>();

        File directory = new File(Environment.getExternalStorageDirectory() + "/Funklips");

        // The folder is created here so that it exists for later saves; if mkdirs fails, the check
        // below is false and an empty list is returned.
        if (!directory.exists())
            directory.mkdirs();

        if (directory.exists()) {
            File[] listFile = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Only non-empty files whose name ends in .mp4, in any letter case, are
                    // listed.
                    return pathname.length() > 0 && getFileExtension(pathname).equalsIgnoreCase(".mp4");
                }
            });

            // Add files in reverse order
            if (listFile != null)
                for (int i = listFile.length-1; i >= 0; i--) {
                    fileList.add(listFile[i]);
                }
        }

        return fileList;
    }

    public static void shareVideo(Context context, String videoPath) {

        File videoFile = new File(videoPath);

        // Get uri from videoFile
        Uri videoUri = FileProvider.getUriForFile(context, context.getPackageName(), videoFile);

        // Initiate sharing intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        // Lets the receiving app read the content URI, which it could not open otherwise.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, "Share Video"));
    }

    private static String getFileExtension(File file) {
        // Initialize variable that will store file extension
        String fileExtension = "";
        try {
            if(file != null && file.exists()) {
                String name = file.getName();
                // Takes everything from the last dot, dot included, so clip.final.mp4 gives .mp4.
                // With no dot, lastIndexOf returns -1 and substring throws; the catch logs it and
                // the empty string is returned.
                fileExtension = name.substring(name.lastIndexOf("."));
            }

        } catch (Exception exception) {
            Log.e(logTag, exception.toString());
        }

        return fileExtension;
    }

    public static void deleteEmptyFiles() {

        // Get file at specified directory path
        File directory = new File(Environment.getExternalStorageDirectory() + "/Funklips");

        if (!directory.exists()) {
            return;
        }

        // list directory files
        File[] files = directory.listFiles();

        if (files != null)
            for (final File file:files) {
                // Removes each zero-length entry in the folder, the same files that listVideoFiles
                // leaves out.
                if (file.length() <= 0) {
                    file.delete();
                }
            }
    }
}
