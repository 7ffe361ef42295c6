/* Stand-in for the MarsDaemon keep-alive library (not served). The real client forks native
 * watchdog processes; here attaching only records which configured daemon process is running. */
package com.marswin89.marsdaemon;

import android.content.Context;

public class DaemonClient {
    private final DaemonConfigurations configurations;
    private String attachedProcess;

    public DaemonClient(DaemonConfigurations configurations) {
        this.configurations = configurations;
    }

    public void onAttachBaseContext(Context base) {
        if (configurations == null || base == null)
            return;
        String process = currentProcessName();
        if (configurations.PERSISTENT_CONFIG != null && configurations.PERSISTENT_CONFIG.PROCESS_NAME.equals(process))
            attachedProcess = process;
        else if (configurations.DAEMON_ASSISTANT_CONFIG != null && configurations.DAEMON_ASSISTANT_CONFIG.PROCESS_NAME.equals(process))
            attachedProcess = process;
    }

    public String getAttachedProcess() {
        return attachedProcess;
    }

    /**
     * Application.getProcessName exists only from API 28. On older devices this returns null, so
     * no process is recorded, unlike the library, which finds its process there too.
     */
    private static String currentProcessName() {
        try {
            java.lang.reflect.Method m = Class.forName("android.app.Application").getMethod("getProcessName");
            Object name = m.invoke(null);
            return name == null ? null : name.toString();
        } catch (Throwable e) {
            return null;
        }
    }
}
