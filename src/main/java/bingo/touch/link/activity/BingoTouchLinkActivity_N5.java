/*
 * Adds no behavior; its distinct class gives the manager one more slot.
 */
package bingo.touch.link.activity;

public class BingoTouchLinkActivity_N5 extends BingoTouchLinkActivityForTaskAffinity {
}
