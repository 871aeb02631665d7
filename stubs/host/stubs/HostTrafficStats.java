// The phone's part that Robolectric leaves out: the per-app byte counters of TrafficStats, which
// Robolectric answers with -1. Here they count what count() adds for a uid.
package stubs;

import android.app.Application;
import android.net.TrafficStats;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class HostTrafficStats extends ShadowTrafficStats {
    private static final Map<Integer, long[]> counters = new HashMap<>();
    private static Application application;

    /**
     * Each test, and each run, starts a new application, with counters from zero.
     */
    private static Map<Integer, long[]> counters() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            counters.clear();
        }
        return counters;
    }

    public static synchronized void count(int uid, long rxBytes, long txBytes) {
        long[] counter = counters().computeIfAbsent(uid, u -> new long[2]);
        counter[0] += rxBytes;
        counter[1] += txBytes;
    }

    @Implementation
    protected static synchronized long getUidRxBytes(int uid) {
        // Gives only the sums that count() added, whereas TrafficStats reports the bytes the
        // kernel counted for the uid.
        return counters().getOrDefault(uid, new long[2])[0];
    }

    @Implementation
    protected static synchronized long getUidTxBytes(int uid) {
        return counters().getOrDefault(uid, new long[2])[1];
    }
}
