/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.quaviro.sled.email.thread;

public class HandleEmailDataThread {
}
