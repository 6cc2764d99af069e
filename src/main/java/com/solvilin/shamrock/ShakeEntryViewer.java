/*
 * A frame view that shows one location's shake history (the last result, its comment and date, the
 * found and not-found counts, the address and the distance) and a form for logging a new found or
 * not-found entry. setShake is the central entry point: it stores the entry, resets the form, can
 * ask the server for fresh details and re-enter itself with the reply, and then fills the views.
 * The yes and no panels hold the chosen answer as their background, which saveEntry reads.
 * saveEntry locks the form, submits an add-entry request, and on success updates the stored entry,
 * returns to the history view, notifies the listener and can open a tweet composer.
 */
package com.solvilin.shamrock;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvilin.shamrock.service.AddEntryRequestV3;
import com.solvilin.shamrock.service.GetLocationDetailsRequest;
import com.solvilin.shamrock.service.data.Entry;
import com.solvilin.shamrock.service.data.LocationEntry;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;

public class ShakeEntryViewer extends FrameLayout {

	/**
	 * Callbacks to the host: dismissControl from the close button, navigateToEntry with the entry
	 * being shown, and entryLogged once the server accepts a new entry.
	 */
	public interface ShakeViewerListener {
		
		public void dismissControl();
		public void navigateToEntry(LocationEntry entry);
		public void entryLogged(Entry entry);
	}

    private Context mContext;

	private ShakeViewerListener mListener;
	
	private TextView mDistanceText;
	private TextView mHeaderText;
	private TextView mTimeText;
	private TextView mCommentText;
	private TextView mNoneLogged;
	private TextView mNumFound;
	private TextView mNumNotFound;
	private TextView mAddressText;
	private TextView mNewShakeAddress;
	private ImageView mShakeImage;
	private ProgressBar mProgress;
	
	private Button mCancel;
	private Button mLogIt;	
	private LinearLayout mControlPanel;
	private LinearLayout mYesPanel;
	private LinearLayout mNoPanel;
	private LinearLayout mNewShakeView;
	private ScrollView mRecentPanel;
	
	private View mDivider;
	
	/**
	 * The location being shown; the server-reply handler compares it by identity, and
	 * handleNewEntryResponse changes it in place.
	 */
	private LocationEntry mEntry;
	/**
	 * Whether distance is shown; kept so cancelNewEntry can redraw with the same choice.
	 */
	private boolean mHasLocation;
	private CheckBox mTweetIt;
	private TextView mNewComment;
	
	/**
	 * True when setShake opened the form directly; reported to analytics as "New " or "Existing".
	 */
	private boolean mEnteredInNewEntry;
	
	
	public ShakeEntryViewer(Context context) {
		super(context);
		init(context);
        // mContext is assigned after init, so init must use its own context argument.
        mContext = context;
	}
	
	public ShakeEntryViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
        mContext = context;
	}
	
	public ShakeEntryViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
        mContext = context;
	}
	
	private void init(Context context) {
		
		// The layout must be inflated into this view before any findViewById call can find its
		// children.
		inflate(context, R.layout.view_shake, this);
		mShakeImage = findViewById(R.id.shake_image);
		mYesPanel = findViewById(R.id.yes_panel);
		mNoPanel = findViewById(R.id.no_panel);
		
		TextView closeButton = findViewById(R.id.close_button);
		closeButton.setOnClickListener(view -> {
			// No null check here, so setListener must be called before this button is tapped.
			mListener.dismissControl();
			Analytics.shakeViewerClosed("Dismissed");
		});
		
		mHeaderText = findViewById(R.id.header_text);
		mDistanceText = findViewById(R.id.distance_text);
		mTimeText = findViewById(R.id.date_text);
		mCommentText = findViewById(R.id.comment_text);
		
		mDivider = findViewById(R.id.divider);
		mRecentPanel = findViewById(R.id.recent_info);
		mNoneLogged = findViewById(R.id.no_entries);
		mNumFound = findViewById(R.id.num_found);
		mNumNotFound = findViewById(R.id.num_not_found);
		
		mControlPanel = findViewById(R.id.control_panel);
		mAddressText = findViewById(R.id.address_control);
        mNewShakeAddress = findViewById(R.id.address_new_entry);
		
		// Tapping either panel only opens the form and marks the answer; nothing is sent until the
		// save button is tapped.
		mYesPanel.setOnClickListener(view -> showNewEntry(true));
		
		mNoPanel.setOnClickListener(view -> showNewEntry(false));

		mProgress = findViewById(R.id.progress_bar);

		mNewShakeView = findViewById(R.id.new_shake);
		mTweetIt = findViewById(R.id.tweet_it);
		mNewComment = findViewById(R.id.new_comment_text);
		
		mLogIt = findViewById(R.id.save_button);
		mLogIt.setOnClickListener(view -> saveEntry());

        mCancel = findViewById(R.id.cancelButton);
        mCancel.setOnClickListener(view -> cancelNewEntry());
		
		Button navigateToEntry = findViewById(R.id.navigate_button);
		navigateToEntry.setOnClickListener(view -> {
			
			if (mListener != null) {
				
				mListener.navigateToEntry(mEntry);
			}
		});
	}
	
	/**
	 * The highlight background is the only record of the answer: saveEntry reads a non-null yes
	 * background as found, and the server-reply handler reads a null no background as found.
	 */
	private void showNewEntry(boolean found) {

        Analytics.startedLoggingShake();
		mNewShakeView.setVisibility(VISIBLE);
		mNoneLogged.setVisibility(GONE);
		mRecentPanel.setVisibility(GONE);
		mDistanceText.setVisibility(GONE);
		mControlPanel.setVisibility(GONE);
		
		if (found) {
			
			mYesPanel.setBackgroundResource(R.drawable.ic_thumb_background);
			mNoPanel.setBackground(null);
		}
		else {
			
			mYesPanel.setBackground(null);
			mNoPanel.setBackgroundResource(R.drawable.ic_thumb_background);
		}
	}

    /**
     * Redraws from the stored entry without a server request and with entryNew false, so the form
     * is hidden and both highlights are cleared.
     */
    public void cancelNewEntry() {
        setShake(mEntry, mHasLocation, false, false);
    }

	public void setListener(ShakeViewerListener listener) {
		
		mListener = listener;
	}

	/**
	 * Joins address1 (only when it is under 100 characters) and the city with a space, e.g. "12
	 * Main St" and "Dublin" give "12 Main St Dublin"; when both parts are left out the view is
	 * hidden.
	 */
	private void setAddress(LocationEntry shake, TextView textView) {

		String address = "";
        if (shake.address1.length() < 100) {

            address += shake.address1;
        }

		if (!TextUtils.isEmpty(shake.getCity())) {
			
			address += !TextUtils.isEmpty(address) ? " " : "";
			address += shake.getCity();
		}
		
		if (!TextUtils.isEmpty(address)) {
			
			textView.setText(address);
			textView.setVisibility(VISIBLE);
		}
		else {
			
			textView.setVisibility(GONE);
		}
	}
	
	// Shows the prior shake history for the location and optionally
	// the log it view. If refreshFromServer is false we
	// will use the location details we already have. If it's true
	// we will fetch the details from the server.
	public void setShake(LocationEntry shake, boolean hasLocation, boolean entryNew, boolean refreshFromServer) {
		
		mEntry = shake;
		mHasLocation = hasLocation;
		
		mEnteredInNewEntry = entryNew;
		
		// Resetting the form first means any call with entryNew false ends on the history view.
		mNewShakeView.setVisibility(GONE);
		mControlPanel.setVisibility(VISIBLE);
		mNoPanel.setBackground(null);
		mYesPanel.setBackground(null);

		if (refreshFromServer) {

			// The request is asynchronous: the rest of this method draws the data passed in now,
			// and the reply redraws later.
			GetLocationDetailsRequest getShakeRequest = new GetLocationDetailsRequest(
					shake.locationId,
					response -> {
						// A reply for a location that the viewer no longer shows is dropped.
						if (response != null && response.location != null && mEntry == shake) {
							// The reply carries no distance: keep the one computed on the device.
							response.location.distance = shake.distance;
							// Keep the form and the answer as the user left them while the reply came.
							boolean entered = mEnteredInNewEntry;
							boolean formShown = isNewEntryShown();
							// A highlighted "No" gives false; a highlighted "Yes" or no highlight
							// gives true.
							boolean found = mNoPanel.getBackground() == null;
							// Passing false for the refresh stops this from starting another
							// request, and the call replaces mEntry with the server's copy.
							setShake(response.location, hasLocation, false, false);
							// The nested call cleared the flag, so the earlier value is put back.
							mEnteredInNewEntry = entered;
							if (formShown) showNewEntry(found);
						}
					}, error -> {
				// On failure the data already drawn stays on screen.
				Utilities.showMessage(this, R.string.update_location_error);
			});

			Utilities.submitRequest(mContext, getShakeRequest);
		}

		setAddress(shake, mAddressText);
        setAddress(shake, mNewShakeAddress);
		
		// No timestamp means nothing has been logged here, so both counts show their zero strings
		// and the image, header and comment keep their last values.
		if (shake.lastTimestamp == null) {

			mNoneLogged.setVisibility(VISIBLE);
			mRecentPanel.setVisibility(GONE);
			
			mNumFound.setText(mContext.getString(R.string.found_0));
			mNumNotFound.setText(mContext.getString(R.string.not_found_0));
		}
		else {
			
			if (mEntry.lastFound) {
				
				mShakeImage.setImageResource(R.drawable.ic_appicon);
				mHeaderText.setText(R.string.shake_yes);
			}
			else {
				mShakeImage.setImageResource(R.drawable.ic_appicon_no);				
				mHeaderText.setText(R.string.shake_no);				
			}

			// if we have a comment show it
			if (!TextUtils.isEmpty(mEntry.lastComment) && !mEntry.lastComment.equals(""))
			{
				mCommentText.setText(mEntry.lastComment);
				mCommentText.setVisibility(VISIBLE);
			}
			else
			{
				mCommentText.setVisibility(GONE);
			}

			// Month name and day in the default locale, e.g. "March 17".
			SimpleDateFormat sdf = new SimpleDateFormat("MMMM d");
			String date = mEntry.lastTimestamp != null ?	sdf.format(mEntry.lastTimestamp) : "";
			mTimeText.setText(date);
			
			mNoneLogged.setVisibility(GONE);
			mRecentPanel.setVisibility(VISIBLE);
			
			mNumFound.setText(String.format(mContext.getString(R.string.found_count), mEntry.numFound));
			mNumNotFound.setText(String.format(mContext.getString(R.string.not_found_count), mEntry.notFound));
		}
		
		if (hasLocation)
		{
			mTimeText.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
			// Double.toString prints the stored value as it is, e.g. 1.5 shows as "1.5".
			mDistanceText.setText(mContext.getString(R.string.distance_from_shake, Double.toString(mEntry.distance)));
			mDistanceText.setVisibility(VISIBLE);
		}
		else
		{
			mTimeText.setTextAlignment(TEXT_ALIGNMENT_CENTER);
			mDistanceText.setVisibility(GONE);
		}
		
		if (entryNew)
		{
			// Opens the form with "Yes" preselected.
			showNewEntry(true);
		}
	}

	
	public boolean isNewEntryShown() {
		
		return (mNewShakeView.getVisibility() == VISIBLE);
	}
	
	private void saveEntry() {

        try {

            disableUi();

            // The comment is URL-encoded as UTF-8, e.g. "great spot" becomes "great+spot".
            String comment = URLEncoder.encode(mNewComment.getText().toString(), "utf-8");
            // The form is only opened through showNewEntry, which highlights one panel, so a null
            // yes background means "No".
            boolean shakeFound = mYesPanel.getBackground() != null;

            AddEntryRequestV3 addShakeRequest = new AddEntryRequestV3(
                    mEntry.locationId,
                    shakeFound,
                    comment,
                    response -> {
                        // The UI is re-enabled after the handler, which has already hidden the
                        // form on success.
                        handleNewEntryResponse(response);
                        enableUi();
                    },
                    error -> handleNewEntryError());

            Utilities.submitRequest(mContext, addShakeRequest);

        } catch (Exception e) {

            // Reached if encoding or building the request throws, so the form is unlocked again.
            enableUi();
            Utilities.showMessage(this, R.string.about_add_error);
        }
    }
	

	
	/**
	 * On success the stored entry takes the reply's time, comment and result and the matching
	 * count goes up by one, e.g. numFound 3 becomes 4 after a found entry; a null reply is treated
	 * as a failure.
	 */
	private void handleNewEntryResponse(Entry response) {
		
		if (response != null) {

            String entryType = (mEnteredInNewEntry ? "New " : "Existing");
            Analytics.loggedShake(response.found, true, false, false, mTweetIt.isChecked(), entryType, mEntry.locationId);

			mEntry.lastTimestamp = response.timestamp;
			mEntry.lastComment = response.comment;
			mEntry.lastFound = response.found;
			
			if (response.found)
				mEntry.numFound++;
			else
				mEntry.notFound++;

			int msg = response.found ? R.string.entry_added_success : R.string.entry_added_failed;
			
			Utilities.showMessage(this, msg);

            // Must come after mEntry is updated so the redraw shows the new entry, using the
            // stored mHasLocation.
            cancelNewEntry();
			
			mListener.entryLogged(response);
			
			if (mTweetIt.isChecked()) {
				
				String socialText;
				
				if (response.found) {

					// The found message names the city when there is one and uses a city-free
					// message otherwise.
					if (!TextUtils.isEmpty(mEntry.getCity())) {
					
						socialText = mContext.getString(R.string.social_found, mEntry.getCity());
					}
					else {

						socialText = mContext.getString(R.string.social_found_nocity);
					}
				}
				else
					socialText = mContext.getString(R.string.social_not_found);

				TweetComposer.Builder builder = new TweetComposer.Builder(mContext).text(socialText);
				builder.show();
			}
		}
		else {
			
			enableUi();
			Utilities.showMessage(this, R.string.about_add_error);
		}
	}
	
	/**
	 * The typed comment and answer stay in the form so the user can try again.
	 */
	private void handleNewEntryError() {
		
		enableUi();
		Utilities.showMessage(this, R.string.about_add_error);
	}

	/**
	 * Locks every input and shows progress so a second save cannot be sent before the reply;
	 * enableUi undoes each step.
	 */
	private void disableUi() {
		
		mProgress.setVisibility(VISIBLE);
		mLogIt.setEnabled(false);
        mCancel.setEnabled(false);
		mTweetIt.setEnabled(false);
		mYesPanel.setEnabled(false);
		mNoPanel.setEnabled(false);
		mNewComment.setEnabled(false);
	}

	private void enableUi() {

		mProgress.setVisibility(GONE);
		mLogIt.setEnabled(true);
        mCancel.setEnabled(true);
		mTweetIt.setEnabled(true);
		mYesPanel.setEnabled(true);
		mNoPanel.setEnabled(true);
		mNewComment.setEnabled(true);
	}
}
