/*
 * Holds a public key's modulus and exponent as strings and declares no accessors; the CREATOR
 * rebuilds instances from a Parcel through the inherited createInstance.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchLocation extends BaseModel {
    private String public_key_modulus;
    private String public_key_exponent;

    public static final Parcelable.Creator<SearchLocation> CREATOR
            = new Parcelable.Creator<SearchLocation>() {
        public SearchLocation createFromParcel(Parcel in) {
            return createInstance(in, SearchLocation.class);
        }

        public SearchLocation[] newArray(int size) {
            return new SearchLocation[size];
        }
    };
}
