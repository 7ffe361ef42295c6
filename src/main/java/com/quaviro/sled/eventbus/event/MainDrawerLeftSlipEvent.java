/*
 * Empty marker event; posting an instance is the whole signal.
 */
package com.quaviro.sled.eventbus.event;

public class MainDrawerLeftSlipEvent {

}
