/*
 * Volley GET request for the locations nearest a coordinate, optionally including empty ones and
 * capped at limit results, with the parsed LocationEntryList delivered to a listener.
 */
package com.solvilin.shamrock.service;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvilin.shamrock.service.data.LocationEntryList;

public class GetClosestLocationRequestV3 extends Request<LocationEntryList> {

	private Response.Listener<LocationEntryList> mListener;

	public GetClosestLocationRequestV3(double lat, double lng, boolean includeEmpty, int limit, Response.Listener<LocationEntryList> listener, Response.ErrorListener errorListener) {
		// The arguments go straight into the closest-location URL, e.g. lat 53.35, lng -6.26,
		// includeEmpty false, limit 10 give
		// latitude=53.35&longitude=-6.26&includeEmpty=false&limit=10.
		super(Method.GET, ShamrockService.getClosestLocation(lat, lng, includeEmpty, limit), errorListener);
		mListener = listener;
	}

	@Override
	protected Response<LocationEntryList> parseNetworkResponse(NetworkResponse response) {
		// Only status 200 is parsed; any other code or a null response becomes an empty
		// VolleyError.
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
