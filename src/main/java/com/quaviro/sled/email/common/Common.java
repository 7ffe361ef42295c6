package com.quaviro.sled.email.common;

/**
 * Switches of the mail module.
 */
public class Common {
    /** Whether the private mail address book (add / view contacts from a mail) is offered. */
    public static boolean emailPrivateContactEnable = true;
}
