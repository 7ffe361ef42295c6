/*
 * Declares an empty public class with no fields or methods.
 */
package com.quaviro.weex.core;

public class BingoWXFragmentContainer {
}
