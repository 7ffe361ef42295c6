package com.quaviro.sled;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Surefire listener (see the pom): a test JVM still running after 20 minutes prints its threads (alike stacks once,
 * counted) and ends with exit code 1, which fails its test class by name. Surefire's own fork timeout does not end a
 * fork that runs Robolectric, so a hang would otherwise hold the run until CI's limit.
 */
public class HangWatch extends RunListener {
    static volatile String running = "(before the first test)";

    public HangWatch() {
        Thread watch = new Thread(() -> {
            try {
                Thread.sleep(20 * 60 * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            Map<String, Integer> stacks = new LinkedHashMap<>();
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                StringBuilder stack = new StringBuilder(thread.getKey().getState().toString());
                for (int i = 0; i < Math.min(25, thread.getValue().length); i++)
                    stack.append("\n\tat ").append(thread.getValue()[i]);
                stacks.merge(stack.toString(), 1, Integer::sum);
            }
            StringBuilder dump = new StringBuilder("HangWatch: " + running + " still runs after 20 min; its threads:");
            for (Map.Entry<String, Integer> stack : stacks.entrySet())
                dump.append("\n").append(stack.getValue()).append(" x ").append(stack.getKey());
            System.err.println(dump);
            System.err.flush();
            try {
                Thread.sleep(5000); // surefire's stream flusher passes the dump on
            } catch (InterruptedException ignored) {
            }
            Runtime.getRuntime().halt(1);
        }, "HangWatch");
        watch.setDaemon(true);
        watch.start();
    }

    @Override
    public void testStarted(Description description) {
        running = description.getDisplayName();
    }
}
