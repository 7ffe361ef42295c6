/*
 * Empty marker event with no fields; its type alone carries the meaning.
 */
package com.quaviro.sled.eventbus.event.message;

public class ClearMessageNotificationEvent {
       
    public ClearMessageNotificationEvent() {
        
    }
    
}
