/*
 * Moves analytics work onto IntentService's worker thread. onEvent packs the event fields and the
 * current time into a save intent, and checkAndSendLog starts a send intent. onHandleIntent
 * dispatches saves to EventLogHelper.saveLog after rebuilding the Event, and sends to
 * EventLogHelper.checkAndSendEventLog. IntentService handles intents one at a time in arrival
 * order, so saves and sends from this service never overlap.
 */
package com.quaviro.sled.analytic;

import android.app.IntentService;
import android.content.Intent;

import com.quaviro.sled.BaseApplication;

import java.util.Date;

public class EventIntentService extends IntentService {
    private static final String ACTION_WRITELOG = "save_event_log";
    private static final String ACTION_SENDLOG = "send_event_log";

    public static void checkAndSendLog(){
        Intent intent = new Intent(BaseApplication.Instance, EventIntentService.class);
        intent.setAction(ACTION_SENDLOG);
        BaseApplication.Instance.startService(intent);
    }

    protected static void onEvent(Event.ModuleCategory moduleCategory, String moduleName, String eventType, String eventEntry, String eventParams, String targetId, String targetName){
        // Only the category's display label crosses the intent, as a plain string.
        onEvent(moduleCategory.value, moduleName, eventType, eventEntry, eventParams, targetId, targetName);
    }

    protected static void onEvent(String moduleCategory, String moduleName, String eventType, String eventEntry, String eventParams, String targetId, String targetName){
        Intent intent = new Intent(BaseApplication.Instance, EventIntentService.class);
        intent.setAction(ACTION_WRITELOG);
        intent.putExtra("moduleCategory", moduleCategory);
        intent.putExtra("moduleName", moduleName);
        intent.putExtra("eventType", eventType);
        intent.putExtra("eventEntry", eventEntry);
        intent.putExtra("eventParams", eventParams);
        // The timestamp is taken at call time, not when the worker handles the intent, and is
        // stored as decimal milliseconds in a string.
        intent.putExtra("eventTime", "" + new Date().getTime());
        intent.putExtra("targetId", targetId);
        intent.putExtra("targetName", targetName);
        BaseApplication.Instance.startService(intent);
    }

    public EventIntentService() {
        super("EventIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and intents with any other action are ignored.
        if (intent != null) {
            if(ACTION_WRITELOG.equals(intent.getAction())){
                handleEvent(intent);
            }else if(ACTION_SENDLOG.equals(intent.getAction())){
                EventLogHelper.checkAndSendEventLog();
            }
        }
    }


    /**
     * Any extra missing from the intent becomes a null field, which toJSON then leaves out of the
     * JSON.
     */
    private void handleEvent(Intent intent) {
        Event event = new Event();
        event.moduleCategory = intent.getStringExtra("moduleCategory");
        event.moduleName = intent.getStringExtra("moduleName");
        event.eventType = intent.getStringExtra("eventType");
        event.eventEntry = intent.getStringExtra("eventEntry");
        event.eventParams = intent.getStringExtra("eventParams");
        event.eventTime = intent.getStringExtra("eventTime");
        event.targetId = intent.getStringExtra("targetId");
        event.targetName = intent.getStringExtra("targetName");
        EventLogHelper.saveLog(event);
    }
}
