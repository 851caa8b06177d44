package com.pelrinex.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrinex.android.R;
import com.pelrinex.android.util.Utilities;

public class BreezyHeader extends LinearLayout
{
    private TextView headerTextView;
    private ImageView logoImageView;

    public BreezyHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.breezy_header_layout, this, true);
    }

    /**
     * The child fields are set only here, so setHeader must not be called before inflation
     * finishes or it hits null views.
     */
    @Override
    public void onFinishInflate() {
        headerTextView = (TextView)findViewById(R.id.headerTextView);
        logoImageView = (ImageView)findViewById(R.id.logoImageView);
    }

    /**
     * INVISIBLE rather than GONE keeps the logo's space, so the header text does not shift between
     * the two states.
     */
    public void setHeader(String text) {
        // toggle visibility of the logo based on whether header text is empty
        if (!Utilities.isNullOrEmpty(text)) {
            // if there is header text, then hide the logo
            logoImageView.setVisibility(View.INVISIBLE);
        }
        else {
            // if header text is empty, then show the logo
            logoImageView.setVisibility(View.VISIBLE);
        }

        headerTextView.setText(text);
    }

    public void setHeader(int resId) {
        // resId must name a string resource, or getString throws.
        String text = getContext().getResources().getString(resId);

        this.setHeader(text);
    }
}
