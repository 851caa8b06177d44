package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PartnerEndpoint extends Endpoint {

	/**
	 * Returned as the endpoint id for the base class.
	 */
	private int partner_endpoint_id;
	
	private String partner_endpoint_subtype;
	
	
	@Override
	public int getEndpointId() {
		return partner_endpoint_id;
	}

	/**
	 * This class has no name field of its own, so the display name is the nickname and may be
	 * null.
	 */
	@Override
	public String getDisplayName() {
		return getNickname();
	}
	
	public String getEndpointSubtype() {
		return partner_endpoint_subtype;
	}
	
    public static final Parcelable.Creator<PartnerEndpoint> CREATOR = new Parcelable.Creator<PartnerEndpoint>() {

        @Override
        public PartnerEndpoint createFromParcel(Parcel in) {
            return createInstance(in, PartnerEndpoint.class);
        }

        @Override
        public PartnerEndpoint[] newArray(int size) {
            return new PartnerEndpoint[size];
        }
    };
}
