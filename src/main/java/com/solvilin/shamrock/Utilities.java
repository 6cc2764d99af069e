package com.solvilin.shamrock;

import android.content.Context;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

public class Utilities {

	// RequestQueue to hold requests that are in flight. When a Request is 
	// added to the queue, Volley runs it asynchronously on a worker thread.
	private static RequestQueue mQueue;
	
	public static float dpToPixels(Context context, float dp) {

		float ret = dp * context.getResources().getDisplayMetrics().density;
		// Rounds up to whole pixels, so 10 dp at density 1.5 gives 15 and 0.5 dp at 1.5 gives 1.
		return (float)Math.ceil(ret);
	}

	public static void showMessage(View view, int msgId) {
		
		Snackbar.make(view, msgId, Snackbar.LENGTH_SHORT).show();
	}

	public static void showMessage(View view, String msg) {

		Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).show();
	}
	

	// Gets an existing RequestQueue if it exists, otherwise creates it
	// and submits the request to the queue.
	synchronized public static void submitRequest(Context context, Request request) {

		// The queue is created once from the first context given and reused; the synchronized
		// method keeps two threads from creating two queues.
		if (mQueue == null)
			mQueue = Volley.newRequestQueue(context);
		
		mQueue.add(request);
	}
	
	public static double calculateDistanceBetweenTwoPoints(double latitude1,
            double longitude1, double latitude2, double longitude2) {

		// Radius is in metres; multiplying by 0.00062137119 below converts to miles, for example
		// 1609.34 m gives about 1.0.
		int R = 6376500; // m
		double phi1 = Math.toRadians(latitude1);
		double phi2 = Math.toRadians(latitude2);
		double deltaPhi = Math.toRadians(latitude2 - latitude1);
		double deltaLambda = Math.toRadians(longitude2 - longitude1);

		double a = Math.pow(Math.sin(deltaPhi / 2), 2)
		+ Math.cos(phi1) * Math.cos(phi2)
		* Math.pow(Math.sin(deltaLambda / 2), 2);

		// Haversine formula: c is the central angle in radians between the two points.
		double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = R * c;
		d = d * 0.00062137119; // miles

		// Factor 100 keeps two decimals, so 3.14159 miles returns 3.14.
		double roundOff = Math.pow(10, 2);

		return Math.round(d * roundOff) / roundOff;
	  }

    /*
        Rounds to whole miles above 10, to one decimal above 1,
        and leaves smaller distances unchanged.
    */
	static public double roundForDisplay(double miles) {

        // For example 12.6 gives 13, 3.46 gives 3.5, and 0.73 is returned as is.
        if (miles > 10)
            return Math.round(miles);
        else if (miles > 1)
            return Math.round(miles * 10) / 10D;
        else
            return miles;
    }
}
