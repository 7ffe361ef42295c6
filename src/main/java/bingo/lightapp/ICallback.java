package bingo.lightapp;

/**
 * Result of an action started for a light app: success with or without a value, or an error.
 */
public interface ICallback {
	void success();

	void success(Object val);

	void error(Object val);
}
