package bingo.touch.newcore;

/**
 * Slide directions of a page switch; the names are the slideType values the page passes.
 */
public enum AnimationType {
	left, right, up, down, none
}
