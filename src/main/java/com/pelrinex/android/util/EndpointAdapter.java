/*
 * Deserializes JSON into the Endpoint subtype chosen by which id field the object carries, and
 * lets Gson build a PartnerEndpoint or a Printer through the given context.
 */
package com.pelrinex.android.util;

import com.pelrinex.api.models.Endpoint;
import com.pelrinex.api.models.PartnerEndpoint;
import com.pelrinex.api.models.Printer;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class EndpointAdapter implements JsonDeserializer<Endpoint> {

	@Override
	public Endpoint deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject jsonObject = json.getAsJsonObject();
		// partner_endpoint_id is checked first, so an object with both ids becomes a
		// PartnerEndpoint. An object with neither id yields null rather than an error.
		if (jsonObject.has("partner_endpoint_id")) {
			return context.deserialize(json, PartnerEndpoint.class);
		} else if (jsonObject.has("printer_id")) {
			return context.deserialize(json, Printer.class);
		}
		return null;
	}

}
