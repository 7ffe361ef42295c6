/* Stand-in for the JaCoCo offline-instrumentation runtime (not served): the first-commit files
 * carry jacoco probes; this hands each class id one probe array of the asked size and keeps it. */
package org.jacoco.agent.rt.internal_8ff85ea;

import java.util.HashMap;
import java.util.Map;

public final class Offline {
    private static final Map<Long, boolean[]> probes = new HashMap<>();

    private Offline() {
    }

    public static synchronized boolean[] getProbes(long classId, String className, int probeCount) {
        boolean[] p = probes.get(classId);
        if (p == null || p.length != probeCount) {
            p = new boolean[probeCount];
            probes.put(classId, p);
        }
        return p;
    }
}
