package com.pelrinex.api;

import com.pelrinex.android.util.Utilities;
import com.pelrinex.android.util.WebErrorException;
import com.pelrinex.api.models.BreezyApiException;
import com.pelrinex.api.models.Network;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JsonClient for handling GET, POST and PUT requests via the WebClient object
 */
public class JsonClient {
    /**
     * Performs the raw HTTP calls. This class only serializes request bodies and parses response
     * bodies.
     */
    private WebClient webClient;

	/**
	 * Gson instances are thread-safe, so one instance can serve requests coming from several pool
	 * threads.
	 */
	private Gson gson;

    /**
     * Constructor for the JsonClient 
     * @param webClient
     */
    public JsonClient(WebClient webClient) {
        this.webClient = webClient;
        
        // Default Gson settings: null fields are left out of request JSON, and no custom type
        // adapters are registered.
        this.gson = new GsonBuilder().create();
    }
    
    /**
     * Performs a web-based GET request and parses the resulting response information
     * @param url The URL to send to the GET request to
     * @param responseType The expected class to return in the request
     * @return The object constructed from the response of the URL request
     * @throws IllegalStateException 
     * @throws IOException 
     * @throws ClientProtocolException 
     * @throws WebErrorException 
     * @throws BreezyApiException 
     */
    @SuppressWarnings("unchecked")
	public <T> T get(String url, Class responseType) throws ClientProtocolException, IOException, WebErrorException, IllegalStateException, BreezyApiException {
        // Class is a raw type, so T is inferred from the caller's assignment. A type mismatch
        // shows up as a ClassCastException at the caller.
        HttpResponse response = webClient.get(url);

		return this.parseResponse(response, responseType, url);
		
    }

    /**
     * Performs a web-based POST request and parses the resulting data
     * @param url The URL to send the POST request to
     * @param requestData The expected request data to send to the server
     * @param responseType The expected class to return in the request
     * @return The object constructed from the response of the URL request
     * @throws ClientProtocolException
     * @throws IOException
     * @throws WebErrorException
     * @throws UnrecoverableKeyException 
     * @throws KeyStoreException 
     * @throws NoSuchAlgorithmException 
     * @throws KeyManagementException 
     * @throws BreezyApiException 
     */
    @SuppressWarnings("unchecked")
	public <T, U> T post(String url, U requestData, Class responseType) throws ClientProtocolException, IOException, WebErrorException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, IllegalStateException, BreezyApiException {
        // Gson serializes a null requestData as the literal body null.
        String requestString = gson.toJson(requestData);

        HttpResponse response = webClient.post(url, requestString);
        
        return this.parseResponse(response, responseType, url);
    }
    
    /**
     * Performs a web-based POST request and verifies that the post request was successful
     * @param url The URL to send the POST request to
     * @param requestData The expected request data to send to the server
     * @throws ClientProtocolException
     * @throws IOException
     * @throws WebErrorException
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     * @throws IllegalStateException
     * @throws BreezyApiException
     */
    public <T> void post(String url, T requestData) throws ClientProtocolException, IOException, WebErrorException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, IllegalStateException, BreezyApiException {
        String requestString = gson.toJson(requestData);

        HttpResponse response = webClient.post(url, requestString);
        
        // Only the status is checked; a successful response body is read and discarded.
        this.parseError(response, url);
    }
    /**
     * Performs a web-based PUT request and parses the resulting response information
     * @param url The URL to send to the PUT request to
     * @param requestData The expected request data to send to the server
     * @param responseType The expected class to return in the request
     * @return The object constructed from the response of the URL request
     * @throws ClientProtocolException
     * @throws IOException
     * @throws WebErrorException
     * @throws IllegalStateException 
     * @throws KeyStoreException 
     * @throws UnrecoverableKeyException 
     * @throws NoSuchAlgorithmException 
     * @throws KeyManagementException 
     */
    @SuppressWarnings("unchecked")
	public <T, U> T put(String url, U requestData, Class responseType) throws ClientProtocolException, IOException, WebErrorException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, IllegalStateException, BreezyApiException {
    	// Same serialization as post; only the HTTP verb differs.
    	String requestString = gson.toJson(requestData);

        HttpResponse response = webClient.put(url, requestString);
        
        return this.parseResponse(response, responseType, url);
    }
    
    /**
     * Performs a web-based PUT request and parses the resulting response information
     * @param url The URL to send to the PUT request to
     * @param requestData The expected request data to send to the server
     * @throws ClientProtocolException
     * @throws IOException
     * @throws WebErrorException
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     * @throws IllegalStateException
     * @throws BreezyApiException
     */
    public <T> void put(String url, T requestData) throws ClientProtocolException, IOException, WebErrorException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, IllegalStateException, BreezyApiException {
    	String requestString = gson.toJson(requestData);

        HttpResponse response = webClient.put(url, requestString);
        
        // Like the void post, this fails only on a status other than 200.
        this.parseError(response, url);
    }
    
    /**
     * Parse the response information from a GET or POST request via json and the Gson deserialization methods
     * @param response The HttpResponse to parse the entity content for
     * @param responseType The expected object to return
     * @return An object type of T instantiated from the generic object's json
     * @throws IOException
     * @throws BreezyApiException 
     */
    @SuppressWarnings("unchecked")
    public <T> T parseResponse(HttpResponse response, Class responseType, String url) throws IllegalStateException, IOException, BreezyApiException {
		T result = null;
    	
        // A response without an entity (such as 204) is read as an empty body.
        InputStream entityStream = response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent();
        
        try {
            // The body is read before the status check, so the error path can parse it and the
            // finally block always has a stream to close.
            String requestResponse = Utilities.readStreamFully(entityStream);

            // Only exactly 200 counts as success; 201 or 204 are treated as errors.
            if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // The error body is expected to map onto BreezyApiException. Status and URL are
                // added so the caller can tell which request failed.
                BreezyApiException ex = gson.fromJson(requestResponse, BreezyApiException.class);
                if (ex == null) {
                    // An empty body gives no error details, only the status and URL below.
                    ex = new BreezyApiException();
                }
                ex.setStatusCode(response.getStatusLine().getStatusCode());
                ex.setRequestUrl(url);
                
            	throw ex;
            }
            else {
            	//////////////////////////////////////////////////////////////////////////////////////
                // Network object is different, if fails to map correctly, cannot do generic stuff //
				///////////////////////////////////////////////////////////////////////////////////// 
            	try {
		            // Reference comparison works because array Class objects are unique per
		            // element type.
		            if(responseType == Network[].class) {
		            	JSONArray data = new JSONArray(requestResponse);

		            	// Network responses are a top-level array whose element at index 1 holds
		            	// the networks. For example, [a, [n1, n2]] yields two Network objects;
		            	// element 0 is ignored.
		            	JSONArray networks = data.getJSONArray(1);
		            	
		            	// The inner array is turned back into text so Gson can map it like any
		            	// other response.
		            	result = (T) gson.fromJson(networks.toString(), responseType);
		            }
		            else {
		            	result = (T) gson.fromJson(requestResponse, responseType);
		            }
            	} catch (JSONException ex) {
		            	
            		// A body without the expected structure fails the call, as Gson syntax errors
            		// do, instead of handing the caller null.
            		ex.printStackTrace();
            		throw new IOException(ex);
            	}
            }
        } finally {
            // Closing the content stream lets HttpClient return the connection to its pool, on
            // success and on error alike.
            entityStream.close();
        }
        
        return result;
    }

	/**
	 * Same status rule as parseResponse, for calls that expect no response object. The body is
	 * still read fully before the stream is closed.
	 */
	public void parseError(HttpResponse response, String url) throws IllegalStateException, IOException, BreezyApiException {
        InputStream entityStream = response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent();
        
        try {
            String requestResponse = Utilities.readStreamFully(entityStream);

            if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                BreezyApiException ex = gson.fromJson(requestResponse, BreezyApiException.class);
                if (ex == null) {
                    // An empty body gives no error details, only the status and URL below.
                    ex = new BreezyApiException();
                }
                ex.setStatusCode(response.getStatusLine().getStatusCode());
                ex.setRequestUrl(url);
                
            	throw ex;
            }
        } finally {
            entityStream.close();
        }
	}
}
