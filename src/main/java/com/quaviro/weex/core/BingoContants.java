/*
 * String constants shared by the fragment: the broadcast action it listens for and the close
 * command.
 */
package com.quaviro.weex.core;

public class BingoContants {
  public static String RECEIVER_WXPAGE = "BingoWXPageActivity";
  public static String EVENT_CLOSE = "close";
}
