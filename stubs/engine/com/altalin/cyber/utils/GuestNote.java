/* Stand-in for the virtual-app engine's guest note, which is not part of this build: notes go to CoreDiagnostic. */
package com.altalin.cyber.utils;

public final class GuestNote {
    private GuestNote() {
    }

    public static void note(String text) {
        CoreDiagnostic.trace("guest", text);
    }
}
