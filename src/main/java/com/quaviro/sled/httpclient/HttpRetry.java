/*
 * Keeps failed requests as a JSON array in private preferences, one list per user, and resends
 * them from a single daemon thread. record appends an entry, trigger wakes the thread at once,
 * startRetryThread sets the user and starts the thread if none runs, and stopRetryThread ends it.
 * Without a trigger the thread wakes every INTERVAL_MS. Stored state is guarded by lock, but the
 * network calls in retryAll run outside it.
 */
package com.quaviro.sled.httpclient;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests that failed and were asked to be kept (doRequest with isRecord) are stored per user and
 * sent again by a background thread: after trigger() (activity resume/pause) or every few minutes.
 * A record is dropped after it succeeds or has failed MAX_TRIES times.
 */
public class HttpRetry {
    protected static final String PREFS = "http_retry";
    protected static final int MAX_TRIES = 5;
    /**
     * Five minutes between unprompted passes.
     */
    protected static final long INTERVAL_MS = 5 * 60 * 1000L;

    protected static final Object lock = new Object();
    protected static String userId;
    protected static Thread retryThread;
    protected static boolean triggered;

    protected static SharedPreferences prefs() {
        return BaseApplication.Instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    protected static String key() {
        // Until startRetryThread sets a user, records are filed under the bare key "records_".
        return "records_" + (userId == null ? "" : userId);
    }

    protected static JSONArray load() {
        try {
            // Missing or unreadable stored text gives an empty list, so a corrupt entry is
            // replaced at the next save.
            return new JSONArray(prefs().getString(key(), "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    protected static void save(JSONArray records) {
        prefs().edit().putString(key(), records.toString()).apply();
    }

    /** Keeps a failed request for a later retry. */
    public static void record(String errorCountKey, String url, HttpRequest.HttpType type, Object param) {
        synchronized (lock) {
            try {
                JSONArray records = load();
                JSONObject rec = new JSONObject();
                rec.put("key", errorCountKey == null ? "" : errorCountKey);
                rec.put("url", url);
                rec.put("type", type == null ? HttpRequest.HttpType.GET.name() : type.name());
                // The body is stored as text, with a flag telling whether it was a JSONObject. On
                // retry a flagged body is parsed back, and any other body comes back as a String.
                if (param != null) {
                    rec.put("paramJson", param instanceof JSONObject);
                    rec.put("param", param.toString());
                }
                rec.put("tries", 0);
                records.put(rec);
                save(records);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Wakes the retry thread. */
    public static void trigger() {
        synchronized (lock) {
            triggered = true;
            lock.notifyAll();
        }
    }

    public static void startRetryThread(String user) {
        synchronized (lock) {
            // A second call only changes the user whose list is read; it never starts another
            // thread.
            userId = user;
            if (retryThread != null)
                return;
            retryThread = new Thread("HttpRetry") {
                @Override
                public void run() {
                    while (true) {
                        synchronized (lock) {
                            if (retryThread != this)
                                return;
                            // A trigger that arrived while the last pass ran skips the wait, so
                            // the next pass starts at once.
                            if (!triggered) {
                                try {
                                    lock.wait(INTERVAL_MS);
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                            triggered = false;
                            // stopRetryThread clears retryThread before waking the wait, so this
                            // second check ends the loop instead of running another pass.
                            if (retryThread != this)
                                return;
                        }
                        retryAll();
                    }
                }
            };
            retryThread.setDaemon(true);
            retryThread.start();
        }
    }

    public static void stopRetryThread() {
        synchronized (lock) {
            Thread t = retryThread;
            // Clearing the field first makes the running loop see it is no longer current;
            // notifyAll wakes a wait and interrupt ends it.
            retryThread = null;
            lock.notifyAll();
            if (t != null)
                t.interrupt();
        }
    }

    protected static void retryAll() {
        JSONArray records;
        synchronized (lock) {
            records = load();
        }
        JSONArray remaining = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject rec = records.optJSONObject(i);
            if (rec == null)
                continue;
            try {
                Object param = null;
                if (rec.has("param"))
                    param = rec.optBoolean("paramJson") ? new JSONObject(rec.getString("param")) : rec.getString("param");
                // A request that returns without throwing counts as done and is not kept.
                HttpRequestClient.doRequestCore(rec.getString("url"), HttpRequest.HttpType.valueOf(rec.getString("type")),
                        param, null, 0, null, false, null);
            } catch (Throwable ex) {
                // A stored tries of 4 becomes 5 on failure and the record is dropped, so each
                // record gets at most five attempts. A bad stored type also throws and counts as a
                // try.
                int tries = rec.optInt("tries") + 1;
                if (tries < MAX_TRIES) {
                    try {
                        rec.put("tries", tries);
                    } catch (Exception ignore) {
                    }
                    remaining.put(rec);
                }
            }
        }
        synchronized (lock) {
            // keep records added while retrying
            JSONArray now = load();
            // Entries beyond the length read at the start were added by record during the pass;
            // they are kept untried.
            for (int i = records.length(); i < now.length(); i++)
                remaining.put(now.opt(i));
            save(remaining);
        }
    }
}
