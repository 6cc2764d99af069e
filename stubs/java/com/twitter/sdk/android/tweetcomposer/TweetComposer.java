/* Replacement for the Twitter kit's tweet composer (no registry here serves the kit). */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TweetComposer {

    /** Opens the web tweet composer with the text filled in. */
    public static class Builder {

        private final Context mContext;
        private String mText;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        public void show() {
            Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(mText));
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
