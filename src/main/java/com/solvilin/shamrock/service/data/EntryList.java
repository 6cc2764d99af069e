/*
 * Response model pairing a location with its array of entries, decoded from a details response
 * with the same Gson setup as Entry.
 */
package com.solvilin.shamrock.service.data;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.solvilin.shamrock.service.DateDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class EntryList {
	
	@SerializedName("Entries")
	public Entry[] entries;
	
	@SerializedName("Location")
	public LocationEntry location;

	public static EntryList deserializeFromJson(NetworkResponse response) {
		try {
			GsonBuilder builder = new GsonBuilder();
			// Registering the adapter here covers the Date fields nested in both the Entry
			// elements and the LocationEntry.
			builder.registerTypeAdapter(Date.class, new DateDeserializer());
			Gson gson = builder.create();
			String entryStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return gson.fromJson(entryStr, EntryList.class);
		} catch (UnsupportedEncodingException e) {
		}
		// Null when the response charset is unsupported.
		return null;
	}

}
