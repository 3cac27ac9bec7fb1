/*
 * Lazily builds one shared instance that loads the "map" resource bundle and answers getValue
 * lookups from it; ResourceBundle.getString throws MissingResourceException for an absent key.
 */
package com.zalmevex.mapview.cobject;

import java.util.ResourceBundle;

public class MapConfiguration {
	private static MapConfiguration mapConfiguration = null;
	private static ResourceBundle resourceBundle = null;
	// 配置文件路径
	private static final String CONFIG_FILE = "map";

	public MapConfiguration() {
		resourceBundle = ResourceBundle.getBundle(CONFIG_FILE); // 加载配置文件路径
	}

	public static synchronized MapConfiguration getInstance() {
		if (mapConfiguration == null)
			mapConfiguration = new MapConfiguration();
		return mapConfiguration;
	}

	public String getValue(String key) {
		return resourceBundle.getString(key);
	}
}
