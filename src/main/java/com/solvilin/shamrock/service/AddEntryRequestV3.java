/*
 * Volley GET request that records an entry for a location through the add-entry URL and hands the
 * parsed Entry to a listener.
 */
package com.solvilin.shamrock.service;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvilin.shamrock.service.data.Entry;

public class AddEntryRequestV3 extends Request<Entry> {

	private Response.Listener<Entry> mListener;

	public AddEntryRequestV3(int locationId, boolean found, String comment, Response.Listener<Entry> listener, Response.ErrorListener errorlistener) {
		super(Method.GET, ShamrockService.getAddEntryV3(locationId, found, comment), errorlistener);
		mListener = listener;
	}

	@Override
	protected Response<Entry> parseNetworkResponse(NetworkResponse response) {
		// Any status but 200, including other 2xx codes, or a null response becomes an empty
		// VolleyError for the error listener.
		if(response == null || response.statusCode != 200) {
			return Response.error(new VolleyError());
		}
		// No cache entry is attached to the result, and the result is null when
		// Entry.deserializeFromJson cannot decode the charset.
		return Response.success(Entry.deserializeFromJson(response), null);
	}

	@Override
	protected void deliverResponse(Entry response) {
		if(mListener != null) {
			mListener.onResponse(response);
		}
	}

}
