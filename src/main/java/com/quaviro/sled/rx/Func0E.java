package com.quaviro.sled.rx;

/**
 * Declares an abstract class with no members, usable only as a base.
 */
public abstract class Func0E {
}
