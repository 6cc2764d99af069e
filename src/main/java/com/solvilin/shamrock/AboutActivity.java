package com.solvilin.shamrock;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and what it is for; Back returns to the map.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate comes first so AppCompat sets up the window before the layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
