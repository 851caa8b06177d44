/*
 * Parcels every model the same way. writeToParcel stores the whole object as one JSON string, and
 * each subclass's CREATOR calls createInstance to parse it back into that subclass. A model
 * survives parcelling only as far as Gson can write and read its fields.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrinex.android.util.EndpointAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Base of the API models. A model is parcelled as its Gson text; the EndpointAdapter brings an
 * Endpoint field back as a Printer or PartnerEndpoint.
 */
public abstract class BaseModel implements Parcelable {

	/**
	 * One Gson instance is shared by all models; a built Gson is thread-safe.
	 */
	private static final Gson gson = new GsonBuilder()
			.registerTypeAdapter(Endpoint.class, new EndpointAdapter())
			.create();

	protected static <T> T createInstance(Parcel in, Class<T> type) {
		return gson.fromJson(in.readString(), type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(gson.toJson(this));
	}
}
