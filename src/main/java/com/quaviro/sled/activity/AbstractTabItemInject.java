package com.quaviro.sled.activity;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab that a module adds to the main screen (for example a light app shown as a tab). Modules
 * register an instance; MainActivity asks each one to add its tab. The key of the last tab added
 * this way is where light apps put their badge.
 */
public abstract class AbstractTabItemInject {
    protected static final List<AbstractTabItemInject> injects = new ArrayList<>();
    protected static String lastTabItemInjectTabKey;

    public static synchronized void register(AbstractTabItemInject inject) {
        if (inject != null && !injects.contains(inject))
            injects.add(inject);
    }

    public static synchronized void unregister(AbstractTabItemInject inject) {
        injects.remove(inject);
    }

    public static synchronized List<AbstractTabItemInject> getInjects() {
        return new ArrayList<>(injects);
    }

    public static String getLastTabItemInjectTabKey() {
        return lastTabItemInjectTabKey;
    }

    /** Adds the tabs of every registered inject to the tab activity, in registration order. */
    public static void injectAll(TabActivity tabActivity) {
        for (AbstractTabItemInject inject : getInjects()) {
            try {
                if (inject.inject(tabActivity)) {
                    lastTabItemInjectTabKey = inject.getTabKey();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /** The key of the tab this inject adds (a fragment class name or TabActivity.makeTabKey). */
    public abstract String getTabKey();

    /** Adds the tab; returns false when it decided not to. */
    public abstract boolean inject(TabActivity tabActivity) throws Exception;
}
