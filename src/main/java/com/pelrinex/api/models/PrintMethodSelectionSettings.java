package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Read-only flags saying which print methods are offered: the user's printers, company printers,
 * nearby printers and fax. Each getter returns its field directly, so any flag never populated
 * keeps Java's default of false. Instances are rebuilt from a Parcel through
 * BaseModel.createInstance.
 */
public class PrintMethodSelectionSettings extends BaseModel {

	private boolean allow_my_printers;
	
	public boolean getAllowMyPrinters () {
		return allow_my_printers;
	}
	
	private boolean allow_my_company_printers;

	public boolean getAllowMyCompanyPrinters () {
		return allow_my_company_printers;
	}
	
	private boolean allow_nearby_printers;
	
	public boolean getAllowNearbyPrinters () {
		return allow_nearby_printers;
	}
	
	private boolean allow_fax;
	
	public boolean getAllowFax() {
		return allow_fax;
	}
	
    public static final Parcelable.Creator<PrintMethodSelectionSettings> CREATOR = new Parcelable.Creator<PrintMethodSelectionSettings>() {

        @Override
        public PrintMethodSelectionSettings createFromParcel(Parcel in) {
            return createInstance(in, PrintMethodSelectionSettings.class);
        }

        @Override
        public PrintMethodSelectionSettings[] newArray(int size) {
            return new PrintMethodSelectionSettings[size];
        }
    };
}
