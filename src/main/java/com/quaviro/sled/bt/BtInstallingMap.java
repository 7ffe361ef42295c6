/*
 * Holds one lazily created, shared HashMap of string keys to integer values, reached through
 * getInstance.
 */
package com.quaviro.sled.bt;

import java.util.HashMap;

public class BtInstallingMap extends HashMap<String, Integer>{
	protected static BtInstallingMap instance;
	public static BtInstallingMap getInstance(){
		if(instance == null){
			instance = new BtInstallingMap();
		}
		return instance;
	}
}
