/*
 * Inflates section_view_layout into this LinearLayout and sets its txtHeader text from the header
 * attribute declared in XML under the SectionView styleable.
 */
package com.pelrinex.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrinex.android.R;

public class SectionView extends LinearLayout
{
	public SectionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.section_view_layout, this, true);
		
		this.setCustomAttrs(attrs, view);
	}
	  
    private void setCustomAttrs(AttributeSet attrs, View view)
    {
    	TypedArray typedArray = view.getContext().obtainStyledAttributes(attrs, R.styleable.SectionView);
    		
    	TextView tv = (TextView) view.findViewById(R.id.txtHeader);
    	if(tv != null)
    	{
    		// When the attribute is absent, getString returns null and the header shows no text.
    		tv.setText(typedArray.getString(R.styleable.SectionView_header));
    	}       
    	// Recycling returns the TypedArray to the framework once the value has been read.
    	typedArray.recycle();
    }
}
