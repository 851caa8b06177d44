/*
 * Log entry request model. The application and level are fixed at construction, while the message,
 * stack trace and extra data are optional values set afterwards. There are no getters, and the
 * CREATOR restores instances from a Parcel through BaseModel.createInstance.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LogRequest extends BaseModel {
	private final String application;
	private final int log_level;
	private String message;
	private String stack_trace;
	private String data;

	/**
	 * Any int is accepted as the level; no range is checked here.
	 */
	public LogRequest(String application, int logLevel) {
		this.application = application;
		this.log_level = logLevel;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setStackTrace(String stack_trace) {
		this.stack_trace = stack_trace;
	}
	
	public void setData(String data) {
		this.data = data;
	}
	
    public static final Parcelable.Creator<LogRequest> CREATOR = new Parcelable.Creator<LogRequest>() {

        @Override
        public LogRequest createFromParcel(Parcel in) {
            return createInstance(in, LogRequest.class);
        }

        @Override
        public LogRequest[] newArray(int size) {
            return new LogRequest[size];
        }
    };
}
