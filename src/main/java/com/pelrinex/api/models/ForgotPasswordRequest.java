/*
 * Request model for a password reset. The setters fill the email and the client id and secret, and
 * there are no getters, so the values leave the object only through code that reads its fields.
 * The CREATOR rebuilds an instance from a Parcel through BaseModel.createInstance, with this class
 * as the target type.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ForgotPasswordRequest extends BaseModel {

	private String email;
	
	public void setEmail (String email) {
		this.email = email;
	}
	
	private String client_id;
	
    public void setClientId(String value) {
		client_id = value;
	}

	private String client_secret;
	
	public void setClientSecret(String value) {
		client_secret = value;
	}
    
    public static final Parcelable.Creator<ForgotPasswordRequest> CREATOR = new Parcelable.Creator<ForgotPasswordRequest>() {

        @Override
        public ForgotPasswordRequest createFromParcel(Parcel in) {
            return createInstance(in, ForgotPasswordRequest.class);
        }

        @Override
        public ForgotPasswordRequest[] newArray(int size) {
            return new ForgotPasswordRequest[size];
        }
    };
}
