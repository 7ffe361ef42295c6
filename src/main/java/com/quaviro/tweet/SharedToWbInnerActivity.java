/*
 * A subclass that adds nothing to the share handling.
 */
package com.quaviro.tweet;

public class SharedToWbInnerActivity extends SharedToWbActivity {

}
