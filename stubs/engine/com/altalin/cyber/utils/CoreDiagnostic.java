/*
 * Stand-in for the virtual-app engine's diagnostic hook, which is not part of this build: the
 * engine stand-in reports its traces here, and the installed listener receives them.
 */
package com.altalin.cyber.utils;

public final class CoreDiagnostic {
    public interface Listener {
        void onTrace(String kind, String detail);
    }

    private static volatile Listener listener;

    private CoreDiagnostic() {
    }

    public static void install(Listener value) {
        listener = value;
    }

    public static void trace(String kind, String detail) {
        Listener current = listener;
        if (current != null) {
            current.onTrace(kind, detail);
        }
    }
}
