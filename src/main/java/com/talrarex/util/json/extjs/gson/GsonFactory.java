package com.talrarex.util.json.extjs.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson that the servlets answering the ExtJS pages write and read their JSON with.
 */
public class GsonFactory {

	private static final Gson GSON = new GsonBuilder().create();

	public static Gson getGson() {
		return GSON;
	}
}
