/*
 * Stand-in for the virtual-app engine's CyberCore, which is not part of this build. It keeps its
 * own record of the packages installed into it (imported from the device's installed copy) and of
 * the packages it was asked to start and stop; it runs no guest app.
 */
package com.altalin.cyber;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.altalin.cyber.entity.pm.InstallResult;
import com.altalin.cyber.utils.CoreDiagnostic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CyberCore {
    private static final CyberCore INSTANCE = new CyberCore();
    private static final BPackageManager PACKAGES = new BPackageManager();

    private volatile Context host;
    private final Set<String> running = new HashSet<>();

    private CyberCore() {
    }

    public static CyberCore get() {
        return INSTANCE;
    }

    public static BPackageManager getBPackageManager() {
        return PACKAGES;
    }

    /** Binds the engine to the host app; later calls keep the first context. */
    public synchronized void startUp(Context context) {
        if (host == null) {
            host = context.getApplicationContext();
            CoreDiagnostic.trace("engine", "started for " + host.getPackageName());
        }
    }

    /** Imports the device's installed copy of the package for the user, replacing an earlier one. */
    public InstallResult installPackageAsUser(String packageName, int userId) {
        Context context = host;
        if (context == null || packageName == null) {
            return new InstallResult(false);
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES | PackageManager.GET_ACTIVITIES);
            PACKAGES.record(userId, info);
            CoreDiagnostic.trace("install", packageName + " user=" + userId
                    + " version=" + info.getLongVersionCode());
            return new InstallResult(true);
        } catch (PackageManager.NameNotFoundException missing) {
            CoreDiagnostic.trace("install", packageName + " user=" + userId + " not on device");
            return new InstallResult(false);
        }
    }

    /** Records a start of the package; true when it is installed in the engine for the user. */
    public synchronized boolean launchApk(String packageName, int userId) {
        boolean installed = PACKAGES.getPackageInfo(packageName, 0, userId) != null;
        if (installed) {
            running.add(userId + ":" + packageName);
            CoreDiagnostic.trace("launch", packageName + " user=" + userId);
        }
        return installed;
    }

    /** Records a stop; true when the package is installed in the engine for the user. */
    public synchronized boolean stopPackage(String packageName, int userId) {
        boolean installed = PACKAGES.getPackageInfo(packageName, 0, userId) != null;
        if (installed) {
            running.remove(userId + ":" + packageName);
            CoreDiagnostic.trace("stop", packageName + " user=" + userId);
        }
        return installed;
    }

    /** The engine's own package manager: answers only from the packages installed into it. */
    public static final class BPackageManager {
        private final Map<String, PackageInfo> installed = new HashMap<>();

        private BPackageManager() {
        }

        synchronized void record(int userId, PackageInfo info) {
            installed.put(userId + ":" + info.packageName, info);
        }

        /** The recorded package, or null when it is not installed for the user. */
        public synchronized PackageInfo getPackageInfo(String packageName, int flags, int userId) {
            return installed.get(userId + ":" + packageName);
        }

        /** The recorded activity of the component's package, or null. */
        public synchronized ActivityInfo getActivityInfo(ComponentName component, int flags, int userId) {
            PackageInfo info = installed.get(userId + ":" + component.getPackageName());
            if (info == null || info.activities == null) {
                return null;
            }
            for (ActivityInfo activity : info.activities) {
                if (component.getClassName().equals(activity.name)) {
                    return activity;
                }
            }
            return null;
        }
    }
}
