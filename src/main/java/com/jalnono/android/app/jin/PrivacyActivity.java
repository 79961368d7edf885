/*
 * Variant of the main screen that reports privacy mode and, after the normal setup, repaints the
 * search bar black and gives its layout a privacy border.
 */
package com.jalnono.android.app.jin;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class PrivacyActivity extends MainActivity {

    @Override
    public boolean isPrivacyMode() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate runs first because the search bar views must exist before they can
        // be restyled.
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = findViewById(R.id.jin_search_bar);
        frameLayout.setBackgroundColor(Color.parseColor("#000000"));
        LinearLayout linearLayout = findViewById(R.id.search_bar_layout);
        linearLayout.setBackgroundResource(R.drawable.privacy_edittext_border);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
