/*
 * Data model for one entry on a location, filled by Gson from JSON using the keys named in the
 * annotations.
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

public class Entry {

	@SerializedName("Comment")
	public String comment;
	
	@SerializedName("EntryId")
	public int entryId;
	
	@SerializedName("Found")
	public boolean found;
	
	@SerializedName("LocationId")
	public int locationId;
	
	/**
	 * Filled by DateDeserializer, which keeps only the millisecond part of the date string.
	 */
	@SerializedName("Timestamp")
	public Date timestamp;
	
	@SerializedName("Year")
	public int year;

	public static Entry deserializeFromJson(NetworkResponse response) {
		try {
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(Date.class, new DateDeserializer());
			Gson gson = builder.create();
			// Bytes are decoded with the charset from the Content-Type header, or Volley's default
			// when none is given.
			String entryStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return gson.fromJson(entryStr, Entry.class);
		} catch (UnsupportedEncodingException e) {
		}
		// Reached only when that charset is unsupported; callers then receive null.
		return null;
	}
}
