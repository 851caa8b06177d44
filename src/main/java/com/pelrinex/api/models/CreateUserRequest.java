/*
 * Sign-up request model with setters only. Its fields reach the outside through Gson, which writes
 * them under their names as written, such as client_secret. The CREATOR rebuilds the object from
 * the Gson string BaseModel put in the parcel.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CreateUserRequest extends BaseModel {

	private String email;

	public void setEmail(String value) {
		email = value;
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

    public static final Parcelable.Creator<CreateUserRequest> CREATOR = new Parcelable.Creator<CreateUserRequest>() {

        @Override
        public CreateUserRequest createFromParcel(Parcel in) {
            return createInstance(in, CreateUserRequest.class);
        }

        @Override
        public CreateUserRequest[] newArray(int size) {
            return new CreateUserRequest[size];
        }
    };
}
