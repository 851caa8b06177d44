/*
 * Holds upload configuration: a flag for the document name on mobile, whether an external upload
 * target is used, and that target's base URL, client id, client secret and bucket name. It also
 * carries a public key as modulus and exponent strings plus an id exposed as the rendering engine
 * id. Every field has a getter and a setter, so callers can adjust each value after construction.
 * The CREATOR rebuilds instances from a Parcel through the inherited createInstance.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadSettings extends BaseModel {
	private boolean obfuscatedocnameonmobile;
	private boolean external_upload;
	private String external_base_url;
	private String external_upload_client_id;
	private String external_upload_client_secret;
	private String external_upload_bucket_name;
	private String public_key_modulus;
	private String public_key_exponent;
	/**
	 * Exposed as getRenderingEngineId and setRenderingEngineId rather than under its own name.
	 */
	private String public_key_re_id;

    public boolean getObfuscateDocNameOnMobile() {
		return obfuscatedocnameonmobile;
	}

	public void setObfuscateDocNameOnMobile(boolean obfuscate_doc_name_on_mobile) {
        obfuscatedocnameonmobile = obfuscate_doc_name_on_mobile;
	}

	public boolean isExternalUpload() {
		return external_upload;
	}

	public void setExternalUpload(boolean externalUpload) {
		external_upload = externalUpload;
	}

	public String getExternalBaseUrl() {
		return external_base_url;
	}

	public void setExternalBaseUrl(String externalBaseUrl) {
		external_base_url = externalBaseUrl;
	}

	public String getExternalUploadClientId() {
		return external_upload_client_id;
	}

	public void setExternalUploadClientId(String externalUploadClientId) {
		external_upload_client_id = externalUploadClientId;
	}

	public String getExternalUploadClientSecret() {
		return external_upload_client_secret;
	}

	public void setExternalUploadClientSecret(String externalUploadClientSecret) {
		external_upload_client_secret = externalUploadClientSecret;
	}

	public String getExternalUploadBucketName() {
		return external_upload_bucket_name;
	}

	public void setExternalUploadBucketName(String externalUploadBucketName) {
		external_upload_bucket_name = externalUploadBucketName;
	}

    public String getPublicKeyModulus() {
        return public_key_modulus;
    }

    public String getPublicKeyExponent() {
        return public_key_exponent;
    }

	public void setPublicKeyModulus(String public_key_modulus) {
		this.public_key_modulus = public_key_modulus;
	}

	public void setPublicKeyExponent(String public_key_exponent) {
		this.public_key_exponent = public_key_exponent;
	}

	/**
	 * Sets only the three key values, so both boolean flags start false and the four external
	 * upload strings start null until their setters run.
	 */
	public UploadSettings(String public_key_modulus, String
			public_key_exponent, String public_key_re_id) {
		this.public_key_modulus = public_key_modulus;
		this.public_key_exponent = public_key_exponent;
		this.public_key_re_id = public_key_re_id;
	}

	public String getRenderingEngineId(){
		return public_key_re_id;
	}

	public void setRenderingEngineId(String
													   public_key_re_id) {
		this.public_key_re_id = public_key_re_id;
	}

	public static final Parcelable.Creator<UploadSettings> CREATOR
			= new Parcelable.Creator<UploadSettings>() {
		public UploadSettings createFromParcel(Parcel in) {
			return createInstance(in, UploadSettings.class);
		}

		public UploadSettings[] newArray(int size) {
			return new UploadSettings[size];
		}
	};
}
