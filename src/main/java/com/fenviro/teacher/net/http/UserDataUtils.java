/*
 * Finds, and creates when missing, the per-user directory tree under device storage:
 * <storage>/FenviroTeacher/users/<current user>/<subdir>. Contacts sit under contacts/<contact
 * name>/files. Each getter first calls the getter for its parent, then creates its own directory
 * if it is missing. A null at any level, from missing storage or a failed mkdir, is passed up as
 * null, so callers must check the result.
 */
package com.fenviro.teacher.net.http;

import com.fenviro.teacher.util.FileUtils;

import java.io.File;

public class UserDataUtils {

    public static final String DIR_DATA = "data";
    public static final String DIR_DB = "db";
    public static final String DIR_FILES = "files";
    public static final String DIR_SPEAKS = DIR_DATA + "/speaks";
    public static final String DIR_CONTACTS = "contacts";


    public static File getAppPath() {

        File storageDir = FileUtils.getStorageDir();
        if (storageDir != null) {
            File file = new File(storageDir.getAbsolutePath() + "/FenviroTeacher");
            // mkdirs also creates missing parents. The file is returned only if FileUtils.hasDir
            // accepts it or mkdirs succeeds.
            if (FileUtils.hasDir(file) || file.mkdirs()) {
                return file;
            }
        }
        return null;
    }

    public static File getUserRootDir() {
        File appPath = getAppPath();
        if (appPath != null) {
            File file = new File(appPath.getAbsolutePath() + "/users");
            if (FileUtils.hasDir(file) || file.mkdirs()) {
                return file;
            }
        }
        return null;
    }


    public static File getUserInfoDir() {
        File sdcard = getUserRootDir();
        if (sdcard != null) {
            // The name comes from the logged-in user held in UserUtils, so the resolved path
            // changes when a different user logs in.
            String userName = getUserName();
            File file = new File(sdcard, userName);
            if (file.exists() || file.mkdirs()) {
                return file;
            }
        }
        return null;
    }

    public static File getUserDirFrom(String dir) {
        File sdcard = getUserInfoDir();
        if (sdcard != null) {
            // dir may span several levels, such as DIR_SPEAKS (data/speaks), which mkdirs creates
            // in one call.
            File file = new File(sdcard + "/" + dir);
            if (file.exists() || file.mkdirs()) {
                return file;
            }
        }
        return null;
    }

    public static File getUserContactsDir() {
        return getUserDirFrom(DIR_CONTACTS);
    }

    /*用户联系人的根目录/<username>*/
    public static File getContactDir(String userName) {
        File contacts = getUserContactsDir();
        if (contacts != null) {
            File file = new File(contacts, userName);
            // mkdir creates only this last level. Its parent, the contacts directory, has already
            // been made by getUserContactsDir.
            if (file.exists() || file.mkdir()) {
                return file;
            }
        }
        return null;
    }

    /*用户联系人的根目录/<username>/files*/
    public static File getContactFilesDir(String userName) {
        File parent = getContactDir(userName);
        if (parent != null) {
            File file = new File(parent, DIR_FILES);
            if (file.exists() || file.mkdir()) {
                return file;
            }
        }
        return null;
    }

    //获取当前用户名
    public static String getUserName() {
        // Falls back to an empty name when no user is set.
        String userName = "";
        if (UserUtils.user != null) {
            userName = UserUtils.user.userName;
        }

        return userName;
    }
}
