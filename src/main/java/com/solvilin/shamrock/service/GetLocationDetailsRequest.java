/*
 * Volley GET request for one location's entries, built from the entries-for-location URL,
 * delivering an EntryList that holds the location and its Entry array.
 */
package com.solvilin.shamrock.service;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvilin.shamrock.service.data.EntryList;

public class GetLocationDetailsRequest extends Request<EntryList> {

	private Response.Listener<EntryList> mListener;

	public GetLocationDetailsRequest(int locationId, Response.Listener<EntryList> listener, Response.ErrorListener errorListener) {
		super(Method.GET, ShamrockService.GetLocationDetails(locationId), errorListener);
		mListener = listener;
	}

	@Override
	protected Response<EntryList> parseNetworkResponse(NetworkResponse response) {
		// Only status 200 is parsed; other codes yield an empty VolleyError.
		if(response == null || response.statusCode != 200) {
			return Response.error(new VolleyError());
		}
		return Response.success(EntryList.deserializeFromJson(response), null);
	}

	@Override
	protected void deliverResponse(EntryList response) {
		if(mListener != null) {
			// With a null listener the parsed list is simply discarded.
			mListener.onResponse(response);
		}
	}

}
