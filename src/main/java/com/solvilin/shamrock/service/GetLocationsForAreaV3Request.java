/*
 * Volley GET request for locations inside a latitude/longitude box, capped at LIMIT results,
 * delivering a LocationEntryList to a listener.
 */
package com.solvilin.shamrock.service;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvilin.shamrock.service.data.LocationEntryList;

public class GetLocationsForAreaV3Request extends Request<LocationEntryList> {
	
	/**
	 * Fixed cap sent as the limit query parameter on every area request.
	 */
	private static final int LIMIT = 100;
	
	private Response.Listener<LocationEntryList> mListener;

	public GetLocationsForAreaV3Request(double latMin, double lngMin, double latMax, double lngMax, Response.Listener<LocationEntryList> listener, Response.ErrorListener errorListener) {
		// The constructor takes the min corner and then the max corner, but the URL builder wants
		// both latitudes before both longitudes, so the arguments are reordered here; passing them
		// in constructor order would query a different box.
		super(Method.GET, ShamrockService.getLocationsForAreaUrl(latMin, latMax, lngMin, lngMax, LIMIT), errorListener);
		mListener = listener;
	}

	@Override
	protected Response<LocationEntryList> parseNetworkResponse(NetworkResponse response) {
		if(response == null || response.statusCode != 200) {
			return Response.error(new VolleyError());
		}
		return Response.success(LocationEntryList.deserializeFromJson(response), null);
	}

	@Override
	protected void deliverResponse(LocationEntryList response) {
		if(mListener != null) {
			mListener.onResponse(response);
		}
	}

}
