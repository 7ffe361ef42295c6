/*
 * Application that runs the base startup but prints and swallows any exception it throws.
 */
package com.quaviro.sled;

/**
 * 测试环境Applcation
 */
public class TestApplication extends CMBaseApplication {
	
	@Override
	public void onCreate() {
		try {
			super.onCreate();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
