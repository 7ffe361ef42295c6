/*
 * Declares a class whose only member is an empty void method named ConstDefine, which is not a
 * constructor.
 */
package com.quaviro.sled.email.utils;

public class ConstDefine {
	public void ConstDefine() {
	}
}
