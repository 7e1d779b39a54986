/* Stand-in for Fabric, which starts crash reporting (a reporting service, not to be had here): does nothing. */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
    }
}
