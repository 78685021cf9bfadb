/*
 * Static helpers that read a package's version from PackageManager, and install, uninstall or
 * launch apps. Installing hands the APK to the system installer through an ACTION_VIEW intent. On
 * Android 7.0 and later it uses a FileProvider content URI, and before that a file URI.
 * Uninstalling first checks that the package is present. It then either runs pm uninstall in a su
 * shell, when a trial su process exits with code 0, or opens the system delete screen. Each shell
 * helper writes its commands to su's standard input, closes it, waits for the exit and maps the
 * exit code through returnResult.
 */
package com.fenviro.teacher.update;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.fenviro.teacher.util.FileUtils;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;

public class SoftUtil {

    /**
     * Returns 0 when the package is not installed or the lookup throws, so a missing package
     * compares lower than any positive version code.
     */
    public static int getVersionCode(Context context, String packageName) {
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        return versionCode;
    }

    /**
     * Falls back to an empty string when the package cannot be found or the lookup throws.
     */
    public static String getVersionName(Context context, String packageName) {
        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * The result is true only when the root path ran pm uninstall and it exited with 0. The
     * non-root path just opens the system confirm screen and returns false, because the user
     * decides the outcome afterwards.
     */
    public static boolean uninstall(String packagename, Context context) {
        boolean isUninstall = false;

        if (SoftUtil.isAppInstalled(context, packagename)) {
            if (hasRootPerssion()) {
                isUninstall = clientUninstall(packagename);
            } else {
                Uri packageURI = Uri.parse("package:" + packagename);
                Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
                // NEW_TASK is required to start an activity from a context that is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

        }
        return isUninstall;
    }

    /**
     * Returns false at once when FileUtils.hasFile rejects the file. Otherwise true means only
     * that the installer activity was started, not that installation finished.
     */
    public static boolean install(Context context, File file, Soft soft) {
        boolean isInstall = false;
        if (!FileUtils.hasFile(file))
            return isInstall;
        // When isResetSetup is set, the old package is removed first. Without root this only opens
        // the delete screen, and the installer is started right after it without waiting.
        if (soft.isResetSetup) {
            uninstall(soft.packagename, context);
        }

        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 7.0以后，系统要求授予临时uri读取权限
                // 参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致，参数3 共享的文件
                Uri apkUri = FileProvider.getUriForFile(context, "com.fenviro.teacher.fileProvider", file);
                i.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }

            context.startActivity(i);
            isInstall = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isInstall;
    }

    /**
     * main is the fully qualified activity class inside packageName. Returns false if
     * startActivity throws, for example when that activity does not exist.
     */
    public static boolean runApk(Context context, String packageName, String main) {
        boolean isSuccess = false;
        try {

            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setComponent(new ComponentName(packageName, main));
            context.startActivity(i);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;

    }

    /**
     * Probes for root by starting su with empty input: closing its stdin ends the shell, and an
     * exit code of 0 counts as root. If su cannot be started, the catch leaves the result false.
     */
    private static boolean hasRootPerssion() {
        boolean hasPerssion = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            PrintWriter p = new PrintWriter(process.getOutputStream());
            p.flush();
            p.close();
            int passValShell = process.waitFor();
            hasPerssion = returnResult(passValShell);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return hasPerssion;
    }

    /**
     * Runs pm install -r, which replaces the existing app, through su and reports success when the
     * shell exits with 0.
     */
    private static boolean clientInstall(File file) {
        boolean isSuccess = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            OutputStream out = process.getOutputStream();
            PrintWriter p = new PrintWriter(process.getOutputStream());
            p.println("pm install -r " + file.getAbsolutePath());
            p.flush();
            p.close();
            out.close();
            int passValShell = process.waitFor();
            isSuccess = returnResult(passValShell);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
            }
        }
        return isSuccess;
    }

    private static boolean clientUninstall(String packageName) {
        boolean isSuccess = false;

        Process process = null;
        try {
            // 获取root权限
            process = Runtime.getRuntime().exec("su");
            OutputStream out = process.getOutputStream();
            PrintWriter p = new PrintWriter(process.getOutputStream());
            // 要执行的卸载命令
            p.println("LD_LIBRARY_PATH=/vendor/lib:/system/lib ");
            p.println("pm uninstall " + packageName);
            p.flush();
            // Closing stdin ends the su shell after the queued commands, so waitFor below can
            // return.
            p.close();
            out.close();
            // 0 执行成功，非0 执行失败
            int passValShell = process.waitFor();
            isSuccess = returnResult(passValShell);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return isSuccess;
    }

    /**
     * Only exit code 0 is success. Code 1 and any other code, such as 255, both give false.
     */
    private static boolean returnResult(int value) {
        // 代表成功
        if (value == 0) {
            return true;
        } else if (value == 1) { // 失败
            return false;
        } else { // 未知情况
            return false;
        }
    }

    /**
     * A NameNotFoundException, or any other failure during the lookup, counts as not installed.
     */
    private static boolean isAppInstalled(Context context, String packagename) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        } catch (Exception e) {
        }
        return (packageInfo != null);
    }
}
