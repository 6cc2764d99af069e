/* Stand-in for the Twitter kit's set-up (a sign-in service; no registry here serves the kit). */
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {

    /** The kit signs in to its service here; this stand-in has nothing to set up. */
    public static void initialize(Context context) {
    }
}
