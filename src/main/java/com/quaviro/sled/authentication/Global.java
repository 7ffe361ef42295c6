package com.quaviro.sled.authentication;

/**
 * Holds the account type used for authentication.
 */
public class Global {
	
	/**
	 * account type to authenticate
	 */
	public static final String ACCOUNT_TYPE = "com.quaviro.sled.ok";

}
