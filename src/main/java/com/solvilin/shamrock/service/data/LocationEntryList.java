/*
 * Response model wrapping an array of LocationEntry under the "Entries" key, decoded from a Volley
 * response by Gson with the date adapter registered.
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

public class LocationEntryList {
	
	@SerializedName("Entries")
	public LocationEntry[] entries;

	public static LocationEntryList deserializeFromJson(NetworkResponse response) {
		try {
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(Date.class, new DateDeserializer());
			Gson gson = builder.create();
			String entryStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// The body must be one JSON object; the array comes from its "Entries" field, which
			// stays null if that key is absent.
			return gson.fromJson(entryStr, LocationEntryList.class);
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}

}
