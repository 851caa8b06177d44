package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PrintOptions extends BaseModel {
	private boolean _useDuplex;
	private boolean _useColor;
	private boolean _useCoverSheet;
	/**
	 * Defaults to one copy.
	 */
	private int _copies = 1;
	private boolean _landscape;
	
	public static final Parcelable.Creator<PrintOptions> CREATOR = new Parcelable.Creator<PrintOptions>() {
		@Override
		public PrintOptions createFromParcel(Parcel in) {
			return createInstance(in, PrintOptions.class);
		}

		@Override
		public PrintOptions[] newArray(int size) {
			return new PrintOptions[size];
		}
	};
	
    /**
     * If true, the image will be duplexed
     * 
     */
	public boolean getUseDuplex() {
		return _useDuplex;
	}
	
	public void setUseDuplex(boolean value) {
		_useDuplex = value;
	}
	
    /**
     * If true, the image will be printed in color
     * 
     */
	public boolean getUseColor() {
		return _useColor;
	}
	
	public void setUseColor(boolean value) {
		_useColor = value;
	}
	
    /**
     * If true, the cover sheet will be printed as part of the document
     * 
     */
	public boolean getUseCoverSheet() {
		return _useCoverSheet;
	}
	
	public void setUseCoverSheet(boolean value) {
		_useCoverSheet = value;
	}
	
    /**
     * The number of copies to print
     * 
     */
	public int getCopies() {
		return _copies;
	}
	
	public void setCopies(int value) {
		_copies = value;
	}
	
    /**
     * If true, the page will be printed in landscape
     * 
     */
	public boolean getUseLandscape() {
		return _landscape;
	}
	
	public void setUseLandscape(boolean value) {
		_landscape = value;
	}

	
	/**
	 * The hash comes from toString(), which ignores landscape, so options that differ only in
	 * orientation hash the same.
	 */
	public int hashCode()
	{
		return toString().hashCode();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		// A count of 3 gives "3 Copies". Zero or a negative count also shows "1 Copy".
		if (this.getCopies() > 1)
		{
			sb.append(this.getCopies() + " Copies");				
		}
		else
		{
			sb.append("1 Copy");
		}
		
		if (this.getUseColor())
		{
			sb.append("\nColor Print");				
		}	
		
		if (this.getUseDuplex())
		{
			sb.append("\nDouble Sided");				
		}		
		
		if (this.getUseCoverSheet())
		{
			sb.append("\nCover Sheet");				
		}	
		
		return sb.toString();
	}
}
