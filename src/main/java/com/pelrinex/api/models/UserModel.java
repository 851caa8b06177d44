/*
 * Read-only user model filled by Gson from JSON keys that match its field names, such as
 * page_credits and payment_plan, and exposed through getters. The plan and the print-method
 * settings are nested models of their own. A JSON text without page_credits leaves getPageCredits
 * at 0, and the missing object fields stay null.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class UserModel extends BaseModel {

	private String firstname;

	public String getFirstname() {
		return firstname;
	}

	private String lastname;

	public String getLastname() {
		return lastname;
	}

	private String email;

	public String getEmail() {
		return email;
	}

	private int page_credits;

	public int getPageCredits() {
		return page_credits;
	}

	private PaymentPlanModel payment_plan;

	public PaymentPlanModel getPaymentPlan() {
		return payment_plan;
	}

	private PrintMethodSelectionSettings print_method_selection_settings;

	public PrintMethodSelectionSettings getPrintMethodSelectionSettings() {
		return print_method_selection_settings;
	}

    public static final Parcelable.Creator<UserModel> CREATOR = new Parcelable.Creator<UserModel>() {

        @Override
        public UserModel createFromParcel(Parcel in) {
            return createInstance(in, UserModel.class);
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };
}
