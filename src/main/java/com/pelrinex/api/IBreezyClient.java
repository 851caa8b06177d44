package com.pelrinex.api;

import com.pelrinex.android.billing.util.Purchase;
import com.pelrinex.android.util.UploadProgressCallback;
import com.pelrinex.android.util.WebErrorException;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.VoidOperationCallback;
import com.pelrinex.api.models.BreezyApiException;
import com.pelrinex.api.models.Location;
import com.pelrinex.api.models.Network;
import com.pelrinex.api.models.PageCreditGoods;
import com.pelrinex.api.models.PaymentPlanModel;
import com.pelrinex.api.models.PrintContext;
import com.pelrinex.api.models.Printer;
import com.pelrinex.api.models.RecentDocument;
import com.pelrinex.api.models.Terms;
import com.pelrinex.api.models.UploadSettings;
import com.pelrinex.api.models.UserInfoRequest;
import com.pelrinex.api.models.UserModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.client.ClientProtocolException;

/**
 * 
 * Defines the contract for consuming Breezy web services on Android.
 *
 */
public interface IBreezyClient {
    
	/**
	 * Declared from least to most severe, so ordinal order follows severity.
	 */
	public enum LogLevel {
		Debug,
		Info,
		Warning,
		Error,
		Fatal
	}
	
    /**
     * Signs in by single sign-on with the user name and, when one is given, the MDM auth key.
     * Success or failure is reported through the callback, as with authenticateUser.
     */
    public void authenticateUserWithSingleSignOn(String userName, String mdmAuthKey, VoidOperationCallback callback);
    
    /**
     * Authenticates a user by username and password and creates an authentication cookie
     * @param userName The username to use
     * @param password THe password to use
     * @param callback The callback when the operation completes
     */
    public void authenticateUser(String userName, String password, VoidOperationCallback callback);
    
    /**
     * Determines if the current user is authenticated
     * @return Whether or not the current user is authenticated
     */
    public boolean isAuthenticated();
    
    /**
     * Logs the user out
     */
    public void logout();
    
    /**
     * Installs the connector for the current user, should only be run while the user is authenticated
     * 
     * @param callback Called when the operation is completed or there is an error
     */
    public void installConnector(VoidOperationCallback callback);
    
    /**
     * Publishes a document for printing to Breezy. 
     * @param context The print context to save
     * @param progress The UploadProgressCallback to report printing progress to
     * @param callback The callback to report completion or error on
     */
    public void printViaCloud(final PrintContext context, final File file, UploadProgressCallback progress, VoidOperationCallback callback);
    
    /**
     * Gets the fax public key
     * @return The fax public key
     */
	public UploadSettings getFaxPublicKey() throws ClientProtocolException, IllegalStateException, IOException, WebErrorException, BreezyApiException;

    /**
     * Sends a document to the specified recipient
     * @param context The print context to save
     * @param content The content to transmit
     * @param progress The UploadProgressCallback to report printing progress to
     * @param callback The callback to report completion or error on
     */
    public void printDocument(PrintContext context, byte[] content, UploadProgressCallback progress, VoidOperationCallback callback);

    /**
     * Sends a document to the specified recipient
     * @param context The print context to save
     * @param stream Stream containing the content to transmit
     * @param streamLength The length of the content stream
     * @param progress The UploadProgressCallback to report printing progress to
     * @param callback The callback to report completion or error on
     */
    public void printDocumentStream(PrintContext context, InputStream stream, long streamLength, UploadProgressCallback progress, VoidOperationCallback callback);

    /**
     * Create an indivual user under another account
     * @param userName The email address of the user
     * @param password The password to be assigned to the client
     * @param callback The callback to report completion or error on
     */
    public void createUser(String userName, String password, VoidOperationCallback callback);

    /**
     * Returns the printers that are associated to a network
     * @param callback The callback to report completion, or error on
     */
    public void getMyCompanyPrinters(OperationCallback<Network[]> callback);
    
    /**
     * returns a list of PrinterModels that the user has access to, including printers that ae associated to Networks
     * @param callback The callback to report completion or error on
     */
    public void getUserPrinters(OperationCallback<Printer[]> callback);
    
    /**
     * Returns a list of recent documents 
     * @param callback The callback to report completion or error on
     */
    public void getRecentDocuments(OperationCallback<RecentDocument[]> callback);
    
    /**
     * Returns a list of recent documents
     * @param callback The callback to report completion or error on
     * @param skip The number of documents to skip
     * @param max The most documents to return
     */
    public void getRecentDocuments(OperationCallback<RecentDocument[]> callback, int skip, int max);
    
    /**
     * Returns User info to the consumer information related to the current user.
     * @param callback The callback receiving the user info
     */
    public void getUserInfo(OperationCallback<UserModel> callback);
   
    /**
     * Returns information about Breezy terms of service for the client, as well as if they need to update 
     * @param userTermsId The user Terms that we're checking
     * @param callback The callback receiving the requested terms
     */
    public void getTermsofService(final int userTermsId, OperationCallback<Terms> callback);
    
    /**
     * (Non-Fax) Creates or gets the current public key for the Connector
     * @param endpointId The ID of the endpoint to print to
     * @param callback The callback receiving the public key for the client
     */
    public void getPublicKey(int endpointId, OperationCallback<UploadSettings> callback);
    
    /**
     * (Non-Fax) Gets the current public key for the Connector
     * @param endpointId The ID of the endpoint to print to
     * @return The public key for the client.
     */
    public UploadSettings getPublicKey(int endpointId) throws KeyManagementException,
    	ClientProtocolException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException,
    	IllegalStateException, IOException, WebErrorException, BreezyApiException;
    
    /**
     * Returns a page of payment plans
     * @param callback The callback to report completion or error on
     */
    public void getPaymentPlans(OperationCallback<PaymentPlanModel[]> callback);
    
    /**
     * Returns a page of page credits 
     * @param callback The callback to report completion or error on
     */
    public void getPageCreditGoods(OperationCallback<PageCreditGoods[]> callback);
    
    /**
     * Credits the account with pageAmount pages for the given billing purchase. Completion or
     * error is reported through the callback.
     */
    public void addCredits(Purchase purchase, int pageAmount, VoidOperationCallback callback);
    
    /**
     * Updates the plan Identifier for the current User
     * @param apiUrl The plan URL used to update the User information
     * @param callback The callback to be called upon completion or error
     */
	void updateUserPlan(int planId, String apiUrl, VoidOperationCallback callback);
	
	/**
	 * Asks the service to start password recovery for the given email address. The outcome arrives
	 * through the callback.
	 */
	public void forgotPassword(String emailAddress, VoidOperationCallback callback);
	/**
	 * Searches locations within a radius in meters of a latitude and longitude, all passed as
	 * strings. The matching locations arrive through the callback.
	 */
	public void searchLocations(final String latitude, final String longitude, final String radius, OperationCallback<Location[]> callback);
    
    /**
     * Joins the current user to the specified network
     * @param networkCode The network code to use
     * @param callback The callback when we're done joining stuff
     */
	public void joinNetwork(String networkCode, VoidOperationCallback callback);
	
    /**
     * Updates the User settings
     * @param info The new User Settings to update on the server
     * @param callback called when method completes Asynchronously
     */
    void updateUserInfo(UserInfoRequest info, VoidOperationCallback callback);
}
