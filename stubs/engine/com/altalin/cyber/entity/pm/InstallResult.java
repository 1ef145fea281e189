/* Stand-in for the virtual-app engine's install result, which is not part of this build. */
package com.altalin.cyber.entity.pm;

public final class InstallResult {
    public final boolean success;

    public InstallResult(boolean success) {
        this.success = success;
    }
}
