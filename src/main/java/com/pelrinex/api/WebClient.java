/*
 * Sends GET, POST and PUT requests through one shared Apache HttpClient and hands back the raw
 * HttpResponse. The client is built once per instance by initializeHttpClient on a thread-safe
 * connection manager, so requests from several threads can use it at once. Each request method
 * logs a breadcrumb for the URL and the status code, and turns a connect or socket timeout into a
 * WebErrorException carrying the URL; any other IOException passes through unchanged. Status codes
 * are not checked here, so a 404 or 500 comes back as a normal response for the caller, such as
 * JsonClient, to read.
 */
package com.pelrinex.api;

import com.pelrinex.android.util.Logger;
import com.pelrinex.android.util.UploadProgressCallback;
import com.pelrinex.android.util.UploadProgressEntity;
import com.pelrinex.android.util.WebErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * 
 * The class responsible for data access.
 */
public class WebClient {
    /**
     * Default timeouts in milliseconds; the constructor overwrites both with the values it was
     * given.
     */
    private int mConnectionTimeout = 3000;
    private int mSocketTimeout = 5000;

    /**
     * Shared by every request of this instance and set once in the constructor.
     */
    private HttpClient mHttpClient;

    /**
     * Base Constructor for the WebClient
     */
    public WebClient(int connectionTimeout, int socketTimeout){
        // Built before the timeout fields are stored, so initializeHttpClient takes the parameters
        // directly rather than the fields.
        if (mHttpClient == null) {
            mHttpClient = initializeHttpClient(connectionTimeout, socketTimeout);
        }

        mConnectionTimeout = connectionTimeout;
        mSocketTimeout = socketTimeout;
    }


    public WebClient(){
        // Uses 3000 ms and 5000 ms, the same values as the field defaults.
        this(3000, 5000);
    }

    /**
     * Returns the response with its body unread; the caller must read and close the entity stream,
     * as JsonClient does, for the pooled connection to be freed.
     */
    public HttpResponse get(String url) throws IOException, WebErrorException {
        HttpGet request = new HttpGet(url);

        HttpResponse response = null;
        try {
            Logger.leaveBreadcrumb("GET Request to: " + url);

            response = mHttpClient.execute(request);

            int responseCode = response.getStatusLine().getStatusCode();

            Logger.leaveBreadcrumb("Response Code : " + responseCode);
        } catch(ConnectTimeoutException | SocketTimeoutException ex) {
            Logger.leaveBreadcrumb("Request is timedout ");

            WebErrorException timeoutError = new WebErrorException("Connection Timeout");
            timeoutError.setRequestUrl(url);
            // response is always null here because execute threw before returning, so the error
            // carries only the URL and message.
            timeoutError.setResponse(response);
            
            throw timeoutError;
        }

        return response;
    }

    public HttpResponse post(String url, String postData) throws IOException,
    		KeyManagementException, NoSuchAlgorithmException,
    		KeyStoreException, UnrecoverableKeyException, WebErrorException {
        // Encoding as UTF-8 keeps non-ASCII characters in the JSON body intact whatever the
        // platform default charset is.
        StringEntity stringEntity = new StringEntity(postData, "UTF-8");

        HttpPost request = new HttpPost(url);
        request.setEntity(stringEntity);

        HttpResponse response = null;
        try {
            Logger.leaveBreadcrumb("POST Request to: " + url);

            response = mHttpClient.execute(request);

            int responseCode = response.getStatusLine().getStatusCode();

            Logger.leaveBreadcrumb("Response Code : " + responseCode);
        } catch(ConnectTimeoutException | SocketTimeoutException ex) {
            Logger.leaveBreadcrumb("Request is timedout ");

            WebErrorException timeoutError = new WebErrorException("Connection Timeout");
            timeoutError.setRequestUrl(url);
            timeoutError.setResponse(response);
            
            throw timeoutError;
        }

        return response;
    }

    public HttpResponse postData(String url, byte[] data, String contentType, UploadProgressCallback listener)
    		throws IOException, KeyManagementException, NoSuchAlgorithmException,
    		KeyStoreException, UnrecoverableKeyException, WebErrorException {

		// The byte array is sent with the given content type; the whole payload is already in
		// memory, unlike in postStream.
		ByteArrayEntity byteArrayEntity = new ByteArrayEntity(data);
        byteArrayEntity.setContentType(contentType);

        // Wrap a UploadProgressEntity around the other entity.
        UploadProgressEntity uploadProgressEntity = new UploadProgressEntity(byteArrayEntity, listener, data.length);
        
        // The request carries the progress wrapper, not the raw entity, so the body is written
        // through UploadProgressEntity with the listener and data.length as the total.
        HttpPost request = new HttpPost(url);
        request.setEntity(uploadProgressEntity);

        HttpResponse response = null;
        try {
            Logger.leaveBreadcrumb("POST Request to: " + url);

            response = mHttpClient.execute(request);

            int responseCode = response.getStatusLine().getStatusCode();
            Logger.leaveBreadcrumb("Response Code : " + responseCode);
        } catch(ConnectTimeoutException | SocketTimeoutException ex) {
            Logger.leaveBreadcrumb("Request is timedout ");

            WebErrorException timeoutError = new WebErrorException("Connection Timeout");
            timeoutError.setRequestUrl(url);
            timeoutError.setResponse(response);
            
            throw timeoutError;
        }

        return response;
    }

    public HttpResponse postStream(String url, InputStream stream, long streamLength, String contentType, UploadProgressCallback listener) throws IOException, WebErrorException {
        // streamLength is sent as the Content-Length; HttpClient treats a negative length as
        // unknown and sends the body chunked. The stream is read while execute runs, so it must
        // stay open until this method returns.
        InputStreamEntity inputStreamEntity = new InputStreamEntity(stream, streamLength);
        inputStreamEntity.setContentType(contentType);

        // Wrap a UploadProgressEntity around the other entity.
        UploadProgressEntity uploadProgressEntity = new UploadProgressEntity(inputStreamEntity, listener, streamLength);
        
        HttpPost request = new HttpPost(url);
        request.setEntity(uploadProgressEntity);

        HttpResponse response = null;
        try {
            Logger.leaveBreadcrumb("POST Request to: " + url);

            response = mHttpClient.execute(request);

            int responseCode = response.getStatusLine().getStatusCode();
            Logger.leaveBreadcrumb("Response Code : " + responseCode);
        } catch(ConnectTimeoutException | SocketTimeoutException ex) {
            Logger.leaveBreadcrumb("Request is timedout ");
            
            WebErrorException timeoutError = new WebErrorException("Connection Timeout");
            timeoutError.setRequestUrl(url);
            timeoutError.setResponse(response);
            
            throw timeoutError;
        }

        return response;
    }
    
	/**
	 * Same flow as post but with PUT; JsonClient.put parses or error-checks the returned response.
	 */
	public HttpResponse put(String url, String putData) throws IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, WebErrorException {
        // The body is encoded as UTF-8, as in post.
        StringEntity stringEntity = new StringEntity(putData, "UTF-8");

        HttpPut request = new HttpPut(url);
        request.setEntity(stringEntity);

        HttpResponse response = null;
        try {
            Logger.leaveBreadcrumb("PUT Request to: " + url);

            response = mHttpClient.execute(request);

            int responseCode = response.getStatusLine().getStatusCode();
            
            Logger.leaveBreadcrumb("Response Code : " + responseCode);
        } catch(ConnectTimeoutException | SocketTimeoutException ex) {
            Logger.leaveBreadcrumb("Request is timedout ");

            WebErrorException timeoutError = new WebErrorException("Connection Timeout");
            timeoutError.setRequestUrl(url);
            timeoutError.setResponse(response);
            
            throw timeoutError;
        }

        return response;
    }

    /**
     * With the defaults 3000 and 5000 the timeouts are: waiting for a pooled connection 3000 ms,
     * opening the connection 5000 ms, and waiting for data on the socket 3000 + 5000 = 8000 ms.
     */
    private static HttpClient initializeHttpClient(int connTimeout, int socketTimeout) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams params = new BasicHttpParams();
        params.setLongParameter(ClientPNames.CONN_MANAGER_TIMEOUT, connTimeout);
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, socketTimeout);
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, connTimeout + socketTimeout);
        // Lifts the per-route and total connection limits to 200, so many parallel requests to one
        // host are not held to the small default.
        params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(200));
        params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 200);
        httpClient.setParams(params);

        // The default manager is used only for its scheme registry, which carries the http and
        // https schemes into the new manager.
        ClientConnectionManager mgr = httpClient.getConnectionManager();

        // Rebuild the client on a thread-safe connection manager sharing the same scheme registry
        httpClient = new DefaultHttpClient(
                new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
        // The returned client runs on ThreadSafeClientConnManager with the same params, so one
        // instance can serve concurrent requests; the first DefaultHttpClient is discarded.
        return httpClient;
    }
}
