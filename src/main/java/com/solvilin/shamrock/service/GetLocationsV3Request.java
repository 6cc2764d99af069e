/*
 * Volley GET request for the full location list at the fixed GetLocationsV3 path, with no query
 * parameters, delivering a LocationEntryList to a listener.
 */
package com.solvilin.shamrock.service;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvilin.shamrock.service.data.LocationEntryList;

public class GetLocationsV3Request extends Request<LocationEntryList> {
	
	private Response.Listener<LocationEntryList> mListener;

	public GetLocationsV3Request(Response.Listener<LocationEntryList> listener, Response.ErrorListener errorListener) {
		super(Method.GET, ShamrockService.getLocationsV3(), errorListener);
		mListener = listener;
	}

	@Override
	protected Response<LocationEntryList> parseNetworkResponse(NetworkResponse response) {
		// Any status but 200, or a null response, becomes an empty VolleyError.
		if(response == null || response.statusCode != 200) {
			return Response.error(new VolleyError());
		}
		// No cache entry is attached, and the list is null when the response charset cannot be
		// decoded.
		return Response.success(LocationEntryList.deserializeFromJson(response), null);
	}

	@Override
	protected void deliverResponse(LocationEntryList response) {
		if(mListener != null) {
			mListener.onResponse(response);
		}
	}

}
