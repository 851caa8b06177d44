/*
 * Holds a terms-of-service text and its id, exposing the id as getTosId; the CREATOR rebuilds
 * instances from a Parcel through the inherited createInstance.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Terms extends BaseModel {
	private int terms_of_service_id;
	private String terms;

    public int getTosId() {
		return terms_of_service_id;
	}
	public String getTerms() {
		return terms;
	}

    public static final Parcelable.Creator<Terms> CREATOR
            = new Parcelable.Creator<Terms>() {
        public Terms createFromParcel(Parcel in) {
            return createInstance(in, Terms.class);
        }

        public Terms[] newArray(int size) {
            return new Terms[size];
        }
    };
}
