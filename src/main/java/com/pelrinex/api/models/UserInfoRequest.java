/*
 * User update model filled through setters and parcelled by BaseModel as Gson text. Gson leaves
 * null fields out by default, so any field that was not set is missing from the JSON, not only the
 * password.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Body of the user update. A password left unset is not sent, so the password stays unchanged.
 */
public class UserInfoRequest extends BaseModel {

	private String firstname;

	public void setFirstname(String value) {
		firstname = value;
	}

	private String lastname;

	public void setLastname(String value) {
		lastname = value;
	}

	private String email;

	public void setEmail(String value) {
		email = value;
	}

	private String password;

	public void setPassword(String value) {
		password = value;
	}

    public static final Parcelable.Creator<UserInfoRequest> CREATOR = new Parcelable.Creator<UserInfoRequest>() {

        @Override
        public UserInfoRequest createFromParcel(Parcel in) {
            return createInstance(in, UserInfoRequest.class);
        }

        @Override
        public UserInfoRequest[] newArray(int size) {
            return new UserInfoRequest[size];
        }
    };
}
