/*
 * Builds the service URLs used by the request classes: each method formats its query template with
 * the caller's values and prefixes a base URL read at call time.
 */
package com.solvilin.shamrock.service;

public class ShamrockService
{
	/**
	 * Default base, used when no override property is set.
	 */
	private static final String BaseUrl = "https://www.clover-api.example/ShamrockService/ShamrockService.svc";
	
	private static final String LocationsForAreaUrl = "/GetLocationsForAreaV3?latitudeMin=%s&latitudeMax=%s&longitudeMin=%s&longitudeMax=%s&limit=%s";
	private static final String ClosestLocationsUrl = "/GetClosestLocationV5?latitude=%s&longitude=%s&includeEmpty=%s&limit=%s";
	private static final String AddEntryV3Url = "/AddEntryV3?locationid=%s&found=%s&comment=%s";
	private static final String GetEntriesForLocationUrl = "/GetEntriesForLocation?locationid=%s";
	private static final String GetLocationsV3Url = "/GetLocationsV3";

	/**
	 * The system property shamrock.service.url, where set, points the app at another server.
	 */
	private static String baseUrl() {
		// Read on every call, so changing the property affects every URL built afterwards.
		return System.getProperty("shamrock.service.url", BaseUrl);
	}
	
	public static String getLocationsForAreaUrl(double latMin, double latMax, double lngMin, double lngMax, int limit) {
		// %s formats a double by its toString form, e.g. 53.35 and -6.26, so the decimal point
		// does not depend on the locale.
		return baseUrl() + String.format(LocationsForAreaUrl, latMin, latMax, lngMin, lngMax, limit);
	}
	
	public static String getClosestLocation( double latitude, double longitude, boolean includeEmpty, int limit) {
		return baseUrl() + String.format(ClosestLocationsUrl, latitude, longitude, includeEmpty, limit);
	}
	
	public static String getAddEntryV3(int locationId, boolean found, String comment) {
		// found becomes "true" or "false"; e.g. id 42, found true and comment "ok" give
		// /AddEntryV3?locationid=42&found=true&comment=ok after the base.
		return baseUrl() + String.format(AddEntryV3Url, locationId, found, comment);
	}
	
	public static String GetLocationDetails(int locationId) {
		return baseUrl() + String.format(GetEntriesForLocationUrl, locationId);
	}
	
	public static String getLocationsV3() {
		return baseUrl() + GetLocationsV3Url;
	}

}
