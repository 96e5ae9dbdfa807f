package com.talrarex.util.json.extjs.gson;

import com.talrarex.util.json.extjs.objects.JsonStore;

/**
 * Writes the objects of the ExtJS pages as JSON.
 */
public class GsonCustomUtils {

	/**
	 * The store as the page's ExtJS JSON store reads it: its rows under "records".
	 */
	public String getJsonForExtJsonStore(JsonStore jsonStore) {
		return GsonFactory.getGson().toJson(jsonStore);
	}
}
