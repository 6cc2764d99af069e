/*
 * A frame view that inflates the welcome layout and passes taps on its OK button to a listener so
 * the host can dismiss it; every constructor calls init.
 */
package com.solvilin.shamrock;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public class WelcomeViewer extends FrameLayout {
	
	public interface Listener 
	{
		void dismissWelcomeController();
	}
	
	private Listener mListener;
	
	public WelcomeViewer(Context context) {
		super(context);
		init(context);
	}
	
	public void init(Context context)
	{
		inflate(context, R.layout.view_welcome, this);
		
		Button okButton = findViewById(R.id.ok_button);
		okButton.setOnClickListener(view -> {
	
			// With no listener set, tapping OK does nothing.
			if (mListener != null)
			{
				mListener.dismissWelcomeController();
			}
		});
	}

	public WelcomeViewer(Context context, AttributeSet attrs) {

		super(context, attrs);
		init(context);
	}
	
	public WelcomeViewer(Context context, AttributeSet attrs, int defStyleAttr) {

		super(context, attrs, defStyleAttr);
		init(context);
	}	
	
	public void setListener(Listener l)
	{
		mListener = l;
	}
	

}
