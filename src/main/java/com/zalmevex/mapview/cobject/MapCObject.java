/*
 * Loads the native library from the configured "mapdir" path when any subclass is first
 * initialized.
 */
package com.zalmevex.mapview.cobject;

/**
 * 加载jni类
 * */
public class MapCObject {
	static {
		System.load(MapConfiguration.getInstance().getValue("mapdir"));
	}
}
