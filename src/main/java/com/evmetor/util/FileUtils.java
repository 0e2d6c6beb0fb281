/*
 * Static file and stream helpers: byte copies into a file, recursive emptying and sizing of
 * folders, free-space lookup through StatFs, and hashing or measuring a stream by reading it to
 * its end. The stream helpers wrap the given stream in a BufferedInputStream and close that
 * wrapper when done, which closes the caller's stream too.
 */
package com.evmetor.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class FileUtils {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getAvailableBytes(StatFs statFs) {
        // Only available from API level 18 and above
        return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
    }

    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
        InputStream is = new FileInputStream(sourceFile);
        OutputStream os = new FileOutputStream(destinationFile);
        byte[] buff = new byte[1024];
        int len;
        while ((len = is.read(buff)) > 0) {
            os.write(buff, 0, len);
        }
        is.close();
        os.close();
    }

    public static void copyInputStreamToFile (InputStream inputStream, File fileToOutput)
            throws IOException {
        final int bufferSize = 2048;
        InputStream buffInputStream = null;
        FileOutputStream outputStream = null;
        byte[] buffer = new byte[bufferSize];

        try {
            buffInputStream = new BufferedInputStream(inputStream);
            outputStream = new FileOutputStream(fileToOutput);

            int bytesRead;

            // Copies 2048-byte chunks until read returns -1; close failures in finally are
            // swallowed, so an exception from the copy itself is the one that propagates.
            while ((bytesRead = buffInputStream.read(buffer, 0, bufferSize)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.flush();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) { }
            }

            if (buffInputStream != null) {
                try {
                    buffInputStream.close();
                } catch (IOException e) { }
            }
        }
    }

    public static void deleteFolderContents(File folder){
        if(!folder.exists()) {
            return;
        }
        if(!folder.isDirectory()) {
            return;
        }

        File[] arrayOfFiles = folder.listFiles();
        if (arrayOfFiles != null) {
            for (File file : arrayOfFiles) {
                if (file.isDirectory()) {
                    // A subfolder is emptied first because File.delete fails on a non-empty
                    // directory; the folder passed in is kept, and delete results are not checked.
                    deleteFolderContents(file);
                    file.delete();
                } else {
                    file.delete();
                }
            }
        }
    }

    public static long getFolderSize(File folder) {
        long folderSize = 0;
        // listFiles returns null for a non-directory or on an I/O error, which adds nothing, so
        // passing a plain file yields 0 rather than its length.
        File[] arrayOfFiles = folder.listFiles();
        if (arrayOfFiles != null) {
            for (File file : arrayOfFiles) {
                if (file.isDirectory()) {
                    folderSize += getFolderSize(file);
                } else {
                    folderSize += file.length();
                }
            }
        }

        return folderSize;
    }

    public static long getFreeSpaceInFolder(File folder) {
        StatFs statFs = new StatFs(folder.getPath());
        long availableBytes;
        // Before API 18 the int getters are cast to long before multiplying: 4096-byte blocks
        // times 1,000,000 available blocks is 4,096,000,000, past the int maximum.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBytes = getAvailableBytes(statFs);
        } else {
            availableBytes = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
        }

        return availableBytes;
    }

    public static String getStreamSha1(InputStream file) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        BufferedInputStream in = null;
        Formatter formatter = null;
        byte[] chunk;

        try {
            in = new BufferedInputStream(file);
            chunk = new byte[1024];
            int bytesRead;

            while ((bytesRead = in.read(chunk)) != -1) {
                md.update(chunk, 0, bytesRead);
            }

            formatter = new Formatter();
            for (byte b: md.digest()) {
                // %02x writes two lowercase hex digits per byte, formatting a negative byte as
                // unsigned (-1 becomes ff), so the 20-byte SHA-1 digest becomes 40 characters.
                formatter.format("%02x", b);
            }

            return formatter.toString();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { }
            }
            if (formatter != null) {
                formatter.close();
            }
        }
    }

    public static int getStreamSize(InputStream stream) throws IOException {
        BufferedInputStream in = null;
        final int bufferSize = 1024;
        byte[] data = new byte[bufferSize];
        int streamSize = 0;
        int bytesRead;

        try {
            in = new BufferedInputStream(stream);
            // Counts bytes by reading to the end and discarding them; the stream is closed
            // afterwards, so it cannot be read again.
            while ((bytesRead = in.read(data, 0, bufferSize)) != -1) {
                streamSize += bytesRead;
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { }
            }
        }

        return streamSize;
    }
}
