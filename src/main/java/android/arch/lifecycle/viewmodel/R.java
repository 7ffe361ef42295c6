package android.arch.lifecycle.viewmodel;

import org.jacoco.agent.rt.internal_8ff85ea.Offline;

public final class R {
    private static transient boolean[] $jacocoData;

    public R() {
        boolean[] $jacocoInit = $jacocoInit();
        $jacocoInit[0] = true;
    }

    private static boolean[] $jacocoInit() {
        boolean[] probes = $jacocoData;
        if (probes != null) {
            return probes;
        }
        boolean[] newProbes = Offline.getProbes(-4693658114579229552L, "android/arch/lifecycle/viewmodel/R", 1);
        $jacocoData = newProbes;
        return newProbes;
    }
}
