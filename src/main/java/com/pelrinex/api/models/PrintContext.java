/*
 * Mutable state for one print or fax job as it passes between screens. It holds the user, output
 * options, chosen endpoint or location, document name, path, type and extension, fax number,
 * encryption iv and key, terms-of-service choices, calling app, S3 URL and upload settings. The
 * CREATOR and EXTRAS_KEY_PARCEL let the whole context be parceled through
 * BaseModel.createInstance. isPrinting derives the destination from the endpoint and the fax
 * number.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrinex.android.util.Utilities;
import com.google.gson.Gson;

public class PrintContext extends BaseModel {
	private String size;
	private UserModel _userInfo;
	/**
	 * Starts as a fresh PrintOptions (one copy, all flags false), so getPrintOptions stays
	 * non-null unless setPrintOptions(null) is called.
	 */
	private PrintOptions _printOptions = new PrintOptions();
	private Endpoint _selectedEndpoint;
	private String _documentName;
	private String _documentPath;
	private String _mimeType;
	private String _faxNumber;
	private Location _selectedLocation;
	private int _acceptedTosId;
	private boolean _showTosAgain;
	private boolean isCacheFile;
	private String _fileExtension;
	private UploadSettings settings;
	public static final Parcelable.Creator<PrintContext> CREATOR = new Parcelable.Creator<PrintContext>() {
		@Override
		public PrintContext createFromParcel(Parcel in) {
			return createInstance(in, PrintContext.class);
		}

		@Override
		public PrintContext[] newArray(int size) {
			return new PrintContext[size];
		}
	};
	public PrintContext() {
	}

	/**
	 * Prefixed with this class's package path, so the key string cannot clash with shorter keys
	 * stored alongside it.
	 */
	public static final String EXTRAS_KEY_PARCEL = "com.pelrinex.api.models.PrintContext.EXTRAS_KEY_PARCEL";

	public void setSize(String size) {
		this.size = size;
	}
	
	public String getSize() {
		 return size;
	 }
	
	/**
	 *  The user information
	 *
	 */
	public UserModel getUserInfo() {
		 return _userInfo;
	 }

	public void setUserInfo(UserModel value) {
		this._userInfo = value;
	}
	
	/**
	 * Specifies the output options for printing
	 *
	 */
	public PrintOptions getPrintOptions() {
		return _printOptions;
	}

	public void setPrintOptions(PrintOptions value) {
		this._printOptions = value;
	}

	/**
	 * The printer selected to use for printing
	 *
	 */
	public Endpoint getSelectedEndpoint() {
		return _selectedEndpoint;
	}

	public void setSelectedEndpoint(Endpoint value) {
		this._selectedEndpoint = value;
	}

	/**
	 * Name of the document being printed
	 *
	 */
	public String getDocumentName() {
		return _documentName;
	}

	public void setDocumentName(String value) {
		this._documentName = value;
	}

	/**
	 * Path to the temp file on the filesystem to be uploaded
	 *
	 */
	public String getDocumentPath() {
		return _documentPath;
	}

	public void setDocumentPath(String value) {
		this._documentPath = value;
	}

	/**
	 * Encryption iv and key travel with the context, but toString leaves them out.
	 */
	private String _iv;

	public String getEncryptionIv() {
		return _iv;
	}

	public void setEncryptionIv(String value) {
		this._iv = value;
	}

	private String _key;
	
	public String getEncryptionKey() {
		return _key;
	}

	public void setEncryptionKey(String value) {
		this._key = value;
	}
	
	public void setMimeType(String mimeType) {
		_mimeType = mimeType;
	}
	
	public String getMimeType() {
		return _mimeType;
	}

	public void setFaxNumber(String faxNumber) {
		_faxNumber = faxNumber;
	}
	
	public String getFaxNumber() {
		return _faxNumber;
	}

	public Location getSelectedLocation() {
		return _selectedLocation;
	}

	public void setSelectedLocation(Location value) {
		_selectedLocation = value;
	}

    /**
     * The terms of service id accepted
     */
	public int getAcceptedTosId() {
		return _acceptedTosId;
	}

		public void setAcceptedTosId(int value) {
		this._acceptedTosId = value;
	}

    /**
     * If true, the terms of service will be prompted again
     */
	public boolean getShowTermsAgain() {
		return _showTosAgain;
	}

	public void setShowTermsAgain(boolean value) {
		this._showTosAgain = value;
	}
	
	/**
	 * The calling application
	 */
	private String _calling_app;
	public String getCallingApp () {
		return _calling_app; 
	}
	public void setCallingApp (String value) {
		_calling_app = value;
	}
	
	/**
	 * Specifies whether document Uri is in cache, any temporary file
	 */
	public void setIsCacheFile (boolean isCacheFile) {
		this.isCacheFile = isCacheFile;
	}
	
	public boolean getIsCacheFile () {	
		return isCacheFile;
	}

	public void setFileExtension (String fileExtension) {
		_fileExtension = fileExtension;
	}
	
	public String getFileExtension () {	
		return _fileExtension;
	}
	
	/**
	 * An endpoint wins over a fax number. With no endpoint and a fax number that is null or empty,
	 * the result is null. With no endpoint and the fax number "555", the result is false. With any
	 * endpoint set, the result is true, whatever the fax number. Callers must handle the null
	 * Boolean before unboxing it.
	 */
	public Boolean isPrinting () {
		// Returns the print destination (null = unknown, true = printing, false = faxing)
		return (
				getSelectedEndpoint() == null &&
				Utilities.isNullOrEmpty(getFaxNumber())) ?
			null :
			getSelectedEndpoint() != null;
	}

	/**
	 * Nested objects (user, options, endpoint, location) are rendered as Gson JSON, which shows a
	 * null as null. Strings are printed raw inside quotes, so a null string shows as 'null'. Size,
	 * the encryption iv and key, the S3 URL and the upload settings are not included.
	 */
	public String toString () {
        Gson json = new Gson();
        return "{_userInfo="+json.toJson(_userInfo) + 
               ", _printOptions="+json.toJson(_printOptions) + 
               ", _selectedEndpoint="+json.toJson(_selectedEndpoint) + 
               ", _documentName='"+_documentName+'\'' + 
               ", _documentPath='"+_documentPath+'\'' + 
               ", _mimeType='" + _mimeType + '\'' +
               ", _faxNumber='" + _faxNumber + '\'' + 
               ", _selectedLocation="+json.toJson(_selectedLocation) + 
               ", _fileExtension='" + _fileExtension + '\'' + 
               ", _acceptedTosId="+_acceptedTosId + 
               ", _showTosAgain="+_showTosAgain + 
               ", isCacheFile="+isCacheFile + 
               ", _calling_app='"+_calling_app+'\'' +
               '}';
	}
	
	private String _s3Url;
	
	public String getS3Url() {
		return _s3Url;
	}
	
	public void setS3Url (String s3Url) {
		_s3Url = s3Url;
	}
	
	public UploadSettings getUploadingSettings() {
	    return settings;
	}
	
	public void setUploadingSettings(UploadSettings settings) {
	    this.settings = settings;
	}
}
