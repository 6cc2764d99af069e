/*
 * Data model for a location with its latest result and counts, filled by Gson from JSON, plus
 * helpers for a display city and an interaction total.
 */
package com.solvilin.shamrock.service.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class LocationEntry {
	
	@SerializedName("Address1")
	public String address1;
	
	@SerializedName("Address2")
	public String address2;
	
	@SerializedName("Address3")
	public String address3;
	
	@SerializedName("Address4")
	public String address4;
	
	/**
	 * Without an annotation, Gson maps this from the JSON key "distance" exactly.
	 */
	public double distance;
	
	@SerializedName("LastComment")
	public String lastComment;
	
	@SerializedName("LastFound")
	public boolean lastFound;
	
	@SerializedName("LastTimestamp")
	public Date lastTimestamp;
	
	@SerializedName("Latitude")
	public double latitude;
	
	@SerializedName("LocationId")
	public int locationId;
	
	@SerializedName("Longitude")
	public double longitude;
	
	@SerializedName("NotFound")
	public int notFound;
	
	@SerializedName("NumFound")
	public int numFound;
	
	@SerializedName("NumViews")
	public int numViewed;
	
	@SerializedName("Subdivision")
	public String subdivision;
	
	public String getCity() {
		// Falls back from address3 to address4 to subdivision, treating null and "" as empty;
		// subdivision is returned even if it is null or empty.
		if(!TextUtils.isEmpty(address3)) {
			return address3;
		} else if(!TextUtils.isEmpty(address4)) {
			return address4;
		}
		return subdivision;
	}
	
	public int getInteractions() {
		// Sum of the found, not-found and view counts, e.g. 3 + 1 + 6 = 10.
		return numFound + notFound + numViewed;
	}
}
