// A stand-in for the Android host's per-app traffic counters: under Robolectric
// TrafficStats.getUidRxBytes/getUidTxBytes always answer -1 (unsupported), as no kernel counts the
// app's bytes. This Robolectric shadow keeps the rest of Robolectric's TrafficStats shadow and
// answers the uid counters from the byte totals set with setUidBytes (-1 until set).
// Java, as a shadow's static methods must hide those of the shadow it extends.
// Registered with robolectric.properties `shadows=` or @Config(shadows = [...]).
package com.fenlezo.stubs;

import android.net.TrafficStats;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class ShadowUidTrafficStats extends ShadowTrafficStats {

    private static volatile long rxBytes = -1L;
    private static volatile long txBytes = -1L;

    /** Bytes received and sent by the app so far. */
    public static void setUidBytes(long rx, long tx) {
        rxBytes = rx;
        txBytes = tx;
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return rxBytes;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return txBytes;
    }

    @Resetter
    public static void restoreDefaults() {
        ShadowTrafficStats.restoreDefaults();
        rxBytes = -1L;
        txBytes = -1L;
    }
}
