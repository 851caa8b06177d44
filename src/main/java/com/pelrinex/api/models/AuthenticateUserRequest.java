/*
 * Request model with setters only. Its fields are read through Gson, which uses the field names as
 * written, such as client_id and grant_type, as JSON keys, so renaming a field changes its key.
 * The CREATOR rebuilds the object from the JSON string that BaseModel wrote to the parcel.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Body of the password and single sign-on logins; the grant type tells them apart.
 */
public class AuthenticateUserRequest extends BaseModel {

	private String username;

	public void setUsername(String value) {
		username = value;
	}

	private String password;

	public void setPassword(String value) {
		password = value;
	}

	private String client_id;

	public void setClientId(String value) {
		client_id = value;
	}

	private String client_secret;

	public void setClientSecret(String value) {
		client_secret = value;
	}

	private String grant_type;

	public void setGrantType(String value) {
		grant_type = value;
	}

	private String mdmauthkey;

	public void setMdmauthkey(String value) {
		mdmauthkey = value;
	}

    public static final Parcelable.Creator<AuthenticateUserRequest> CREATOR = new Parcelable.Creator<AuthenticateUserRequest>() {

        @Override
        public AuthenticateUserRequest createFromParcel(Parcel in) {
            // createInstance reads back the JSON string that writeToParcel stored.
            return createInstance(in, AuthenticateUserRequest.class);
        }

        @Override
        public AuthenticateUserRequest[] newArray(int size) {
            return new AuthenticateUserRequest[size];
        }
    };
}
