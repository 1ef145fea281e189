/*
 * Decides whether the app with package PACKAGE may run inside the CyberCore virtual environment
 * for user 0, and imports it there when needed. prepare compares the host device's install with
 * the virtual copy, reinstalls into the virtual space on any mismatch, then reports through
 * status. status runs a fixed chain of checks and returns a short reason string, "ready" only when
 * all pass; ready and allows reduce that to a boolean. trusted guards both copies by matching
 * signing certificate fingerprints.
 */
package com.altalin.cyber.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.altalin.cyber.CyberCore;
import com.altalin.cyber.entity.pm.InstallResult;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

public final class FacebookAppSupport {
    public static final String PACKAGE = "com.facebook.katana";

    private FacebookAppSupport() {
    }

    /**
     * Accepts the main process PACKAGE and any subprocess named PACKAGE + ":name", but rejects a
     * name like PACKAGE + "x" that lacks the colon. The readiness check comes last, so the virtual
     * package manager is queried only for matching processes.
     */
    public static boolean allows(String targetPackage, String processName, int userId) {
        return PACKAGE.equals(targetPackage)
                && processName != null
                && (processName.equals(PACKAGE) || processName.startsWith(PACKAGE + ":"))
                && ready(userId);
    }

    /**
     * Returns a tag rather than a boolean: "app-ready" on success, otherwise a string ending in
     * "browser-fallback". The host lookup throws NameNotFoundException when the app is not
     * installed on the device, which maps to "not-installed-browser-fallback".
     */
    public static String prepare(Context context) {
        try {
            PackageInfo hostPackage = context.getPackageManager().getPackageInfo(
                    PACKAGE, PackageManager.GET_SIGNATURES);
            if (!trusted(hostPackage)) {
                return "untrusted-app-browser-fallback";
            }

            PackageInfo installed = CyberCore.getBPackageManager().getPackageInfo(
                    PACKAGE, PackageManager.GET_SIGNATURES, 0);
            // These are assigned inside the if condition. The sourceDir comparison is reached only
            // after both assignments produce non-null values, which satisfies Java's
            // definite-assignment rule.
            ApplicationInfo installedApp;
            ApplicationInfo hostApp;
            // Re-import when the virtual copy is missing, untrusted or differs from the host install
            if (installed == null
                    || !trusted(installed)
                    || installed.getLongVersionCode() != hostPackage.getLongVersionCode()
                    || (installedApp = installed.applicationInfo) == null
                    || (hostApp = hostPackage.applicationInfo) == null
                    || !hostApp.sourceDir.equals(installedApp.sourceDir)) {
                InstallResult result = CyberCore.get().installPackageAsUser(PACKAGE, 0);
                if (result == null || !result.success) {
                    return "import-failed-browser-fallback";
                }
            }

            // Even after a successful import, the result is rechecked through status(0). A
            // disabled app or a missing auth activity therefore still yields a fallback with its
            // reason, for example "app-unavailable-browser-fallback reason=auth-disabled".
            String status = status(0);
            return "ready".equals(status) ? "app-ready"
                    : "app-unavailable-browser-fallback reason=" + status;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "not-installed-browser-fallback";
        } catch (RuntimeException | LinkageError ignored) {
            return "import-unavailable-browser-fallback";
        }
    }

    public static boolean ready(int userId) {
        return "ready".equals(status(userId));
    }

    public static String status(int userId) {
        // Only virtual user 0 is supported. Any other id returns before a lookup is made.
        if (userId != 0) {
            return "wrong-user";
        }
        try {
            PackageInfo info = CyberCore.getBPackageManager().getPackageInfo(
                    PACKAGE, PackageManager.GET_SIGNATURES, userId);
            if (info == null) {
                return "package-missing";
            }
            if (!trusted(info)) {
                return "signature-rejected";
            }
            if (info.applicationInfo == null) {
                return "application-missing";
            }
            if (!info.applicationInfo.enabled) {
                return "application-disabled";
            }
            // The files are checked on disk as well as in the package record. A null
            // splitSourceDirs means there are no splits and passes.
            if (info.applicationInfo.sourceDir == null
                    || !new File(info.applicationInfo.sourceDir).isFile()) {
                return "base-unreadable";
            }
            if (info.applicationInfo.splitSourceDirs != null) {
                for (String split : info.applicationInfo.splitSourceDirs) {
                    if (split == null || !new File(split).isFile()) {
                        return "split-unreadable";
                    }
                }
            }

            // The ProxyAuth activity must exist, belong to PACKAGE, be enabled and be exported.
            // The first check that fails, in that order, gives the returned reason.
            ComponentName proxyAuth = new ComponentName(PACKAGE, PACKAGE + ".ProxyAuth");
            ActivityInfo activityInfo = CyberCore.getBPackageManager().getActivityInfo(
                    proxyAuth, 0, userId);
            if (activityInfo == null) {
                return "auth-activity-missing";
            }
            if (!PACKAGE.equals(activityInfo.packageName)) {
                return "auth-package-rejected";
            }
            if (!activityInfo.enabled) {
                return "auth-disabled";
            }
            if (!activityInfo.exported) {
                return "auth-not-exported";
            }
            return "ready";
        } catch (RuntimeException | LinkageError ignored) {
            return "lookup-failed";
        }
    }

    /**
     * && binds tighter than ||, so the component null check guards getPackageName. An implicit
     * intent with neither a package nor a component returns false.
     */
    public static boolean targets(Intent intent) {
        return intent != null
                && (PACKAGE.equals(intent.getPackage())
                || intent.getComponent() != null
                && PACKAGE.equals(intent.getComponent().getPackageName()));
    }

    /**
     * Null info, a different package name and missing signatures are rejected before hashing. An
     * empty signature array would otherwise pass the loop vacuously and return true.
     */
    public static boolean trusted(PackageInfo info) {
        if (info == null
                || !PACKAGE.equals(info.packageName)
                || info.signatures == null
                || info.signatures.length == 0) {
            return false;
        }
        try {
            // Every signing certificate must match one of the known SHA-1 fingerprints
            for (Signature signature : info.signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-1")
                        .digest(signature.toByteArray());
                StringBuilder fingerprint = new StringBuilder();
                for (byte value : digest) {
                    // Each byte is masked to 0..255 and printed as two lowercase hex digits. A
                    // 20-byte SHA-1 digest therefore becomes a 40-character string in the same
                    // form as the stored values.
                    fingerprint.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                String actual = fingerprint.toString();
                if (!actual.equals("a4b7452e2ed8f5f191058ca7bbfd26b0d3214bfc")
                        && !actual.equals("df6b721c8b4d3b6eb44c861d4415007e5a35fc95")
                        && !actual.equals("8a3c4b262d721acd49a4bf97d5213199c86fa2b9")
                        && !actual.equals("cc2751449a350f668590264ed76692694a80308a")
                        && !actual.equals("9b8f518b086098de3d77736f9458a3d2f6f95a37")
                        && !actual.equals("2438bce1ddb7bd026d5ff89f598b3b5e5bb824b3")
                        && !actual.equals("c56fb7d591ba6704df047fd98f535372fea00211")) {
                    return false;
                }
            }
        } catch (Exception ignored) {
            // Any exception raised while hashing, including an unavailable SHA-1 algorithm, counts
            // as untrusted.
            return false;
        }
        return true;
    }
}
