/*
 * Response model holding the access token returned by authentication. Its CREATOR rebuilds
 * instances from a Parcel through BaseModel.createInstance, so how the token is read back is left
 * to that shared helper.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthenticateUserResponse extends BaseModel {
    private String access_token;

    public String getAccessToken() {
        return access_token;
    }

    public static final Parcelable.Creator<AuthenticateUserResponse> CREATOR = new Parcelable.Creator<AuthenticateUserResponse>() {

        @Override
        public AuthenticateUserResponse createFromParcel(Parcel in) {
            return createInstance(in, AuthenticateUserResponse.class);
        }

        @Override
        public AuthenticateUserResponse[] newArray(int size) {
            return new AuthenticateUserResponse[size];
        }
    };
}
