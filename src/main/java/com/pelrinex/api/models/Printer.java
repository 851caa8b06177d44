/*
 * Models a printer endpoint with a printer id, name, and flags for color and duplex support. It
 * derives the endpoint id and display name that Endpoint callers use from these fields, preferring
 * the inherited nickname over the name whenever the nickname is non-empty. The CREATOR rebuilds
 * instances from a Parcel through the inherited createInstance.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrinex.android.util.Utilities;

public class Printer extends Endpoint {

    /**
     * Read only through getPrinter_id, which getEndpointId forwards to.
     */
    @SuppressWarnings("unused")
    private int printer_id;
    private String name;
    private boolean supports_color;
    private boolean supports_duplex;

    @Override
    public int getEndpointId() {
        return getPrinter_id();
    }

    @Override
    public String getDisplayName() {
		// A null or empty nickname yields getName(), while a nickname of "Lab" yields "Lab".
		return Utilities.isNullOrEmpty(getNickname()) ? getName() : getNickname();
    }

    public int getPrinter_id() {
        return printer_id;
    }

    public String getName() {
        return name;
    }

    public boolean isSupports_color() {
        return supports_color;
    }

    public boolean isSupports_duplex() {
        return supports_duplex;
    }

    public String toString() {
        // Applies the same nickname-over-name rule as getDisplayName, but with an explicit null
        // and empty check.
        return !(getNickname() == null || getNickname().equals("")) ? getNickname() : getName();
    }

    public static final Parcelable.Creator<Printer> CREATOR
            = new Parcelable.Creator<Printer>() {
        public Printer createFromParcel(Parcel in) {
            return createInstance(in, Printer.class);
        }

        public Printer[] newArray(int size) {
            return new Printer[size];
        }
    };

}
