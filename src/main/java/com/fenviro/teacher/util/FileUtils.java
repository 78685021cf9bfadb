/*
 * Helpers for external-storage directories, existence checks, deletion, human-readable sizes, MD5
 * digests and file-name splitting. The directory getters return null when storage is not mounted
 * or the lookup throws, so callers must check for null. The null-tolerant hasPath check underlies
 * hasFile, hasDir and deleteFile, and deleteDir builds on deleteFile.
 */
package com.fenviro.teacher.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class FileUtils {

    public static File getDownloadDir() {
        File dir = null;

        if (hasSD()) {
            try {
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            } catch (Exception e) {
            }
        }

        return dir;
    }

    public static File getCameraDir() {
        File dir = null;

        if (hasSD()) {
            try {
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            } catch (Exception e) {

            }
        }

        return dir;
    }

    public static File getStorageDir() {
        File dir = null;

        if (hasSD()) {
            try {
                dir = Environment.getExternalStorageDirectory();
            } catch (Exception e) {

            }
        }

        return dir;
    }

    public static boolean hasSD() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean hasPath(File path) {
        return (path != null && path.exists());
    }

    public static boolean hasFile(File file) {
        return (hasPath(file) && file.isFile());
    }

    public static boolean hasDir(File file) {
        return (hasPath(file) && file.isDirectory());
    }

    public static boolean deleteFile(File file) {
        if (hasPath(file)) {
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * Returns -1 for a null or missing file, which keeps that case distinct from an existing empty
     * file of length 0.
     */
    public static long getFileLen(File file) {
        long len = -1;

        try {
            if (file != null && file.exists()) {
                len = file.length();
            }
        } catch (Exception e) {
        }

        return len;
    }

    /**
     * Uses binary units with one decimal. For example, 512 gives "512B", 1536 gives "1.5K" and
     * 3145728 gives "3.0M". A negative length such as -1 falls into the first branch and gives
     * "-1B".
     */
    public static String getFileLen(long len) {
        String strLen = "";
        double val = 1;

        final double KB = 1024;
        final double MB = KB * 1024;
        final double GB = MB * 1024;

        if (len < KB) {
            strLen = len + "B";
        } else if (len < MB) {
            val = (double) len / KB;
            strLen = String.format("%.1f", val) + "K";
        } else if (len < GB) {
            val = (double) len / KB / KB;
            strLen = String.format("%.1f", val) + "M";
        } else {
            val = (double) len / KB / KB / KB;
            strLen = String.format("%.1f", val) + "G";
        }

        return strLen;
    }


    /**
     * Streams the file in 1024-byte chunks into the digest and returns 32 lowercase hex
     * characters. It returns null when the path is not a regular file or any read fails.
     */
    public static String getFileMD5(File file) {

        if (!file.isFile()) {
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            NetUtils.close(in);
            return null;
        }
        return bytesToHexString(digest.digest());
    }

    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255, and a single hex digit is
            // zero-padded, so 0x0A becomes "0a" and every byte yields exactly two characters.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }


    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. The return value
     * reflects only whether the top directory itself was removed.
     */
    public static boolean deleteDir(File dir) {
        boolean state = false;

        if (dir != null) {
            File files[] = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDir(file);
                    } else {
                        deleteFile(file);
                    }
                }
            }

            state = deleteFile(dir);
        }

        return state;
    }

    public static boolean deleteDir(String dirName) {
        return dirName != null ? deleteDir(new File(dirName)) : false;
    }


    /**
     * 获取文件名（不含路径）不含后缀
     */
    public static String getFileBaseName(String fileName) {
        if (fileName != null && fileName.contains(".")) {
            int at = fileName.indexOf(".");
            if (!fileName.startsWith(".")) {
                fileName = fileName.substring(0, at);
            } else {
                fileName = "";
            }
        }

        return fileName;
    }

    /**
     * 获取文件名（不含路径）只带后缀名
     */
    public static String getFileExtendName(String fileName) {
        if (fileName != null && fileName.contains(".")) {
            int at = fileName.indexOf(".");
            if (!fileName.endsWith(".")) {
                fileName = fileName.substring(at + 1);
            } else {
                fileName = "";
            }
        }

        return fileName;
    }
}
