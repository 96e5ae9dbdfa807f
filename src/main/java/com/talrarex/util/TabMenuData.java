/*
 * Adds a key to MenuData; super receives link before name, the reverse of this constructor's
 * order.
 */
package com.talrarex.util;

public class TabMenuData extends MenuData {
	private String key;
	
	public TabMenuData(String key, String name, String link, int order) {
		super(link, name, order);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
