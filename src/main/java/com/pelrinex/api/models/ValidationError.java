/*
 * Pairs a parameter name with a description of its problem and joins the two for display. It can
 * be passed both as a Parcelable through its CREATOR and through Java serialization.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ValidationError extends BaseModel implements Serializable {
	/**
	 * A fixed id keeps Java serialization from rejecting earlier serialized instances as an
	 * incompatible class version.
	 */
	private static final long serialVersionUID = -5997194935935919982L;

    private String parameter_name;
	private String description;
	
	public String getDescription() {
		return description;
	}

	public String getParameterName() {
		return parameter_name;
	}
	
	/**
	 * A parameter "email" with description "is invalid" gives "email - is invalid"; a null part
	 * prints as "null".
	 */
	public String getMessage(){
		return parameter_name + " - " + description;
	}

    public static final Parcelable.Creator<ValidationError> CREATOR
            = new Parcelable.Creator<ValidationError>() {
        public ValidationError createFromParcel(Parcel in) {
            return createInstance(in, ValidationError.class);
        }

        public ValidationError[] newArray(int size) {
            return new ValidationError[size];
        }
    };
}
