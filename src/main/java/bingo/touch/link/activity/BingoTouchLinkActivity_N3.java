/*
 * Adds no behavior; serves as one separately assignable pool class.
 */
package bingo.touch.link.activity;

public class BingoTouchLinkActivity_N3 extends BingoTouchLinkActivityForTaskAffinity {
}
