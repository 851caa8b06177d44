/*
 * Talks to the print service's HTTP API for the app: each public operation builds a URL from
 * baseUrl and query parameters, wraps the request in an ICallable or IVoidCallable, and passes it
 * with the caller's callback to the inherited callAsync. The OAuth token is the shared state. The
 * sign-in calls store it encrypted in UserSettings through setToken, getToken decrypts and caches
 * it in _token, and nearly every request puts it in the oauth_token parameter. Printing turns a
 * PrintContext into the document URL through getPrintDocumentUrl. For external uploads that step
 * also creates the TransferManager that printViaCloud then uses, so the URL must be built before
 * the upload starts.
 */
package com.pelrinex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.pelrinex.android.BreezyApplication;
import com.pelrinex.android.R;
import com.pelrinex.android.billing.util.Purchase;
import com.pelrinex.android.util.Logger;
import com.pelrinex.android.util.SimpleCrypto;
import com.pelrinex.android.util.UploadProgressCallback;
import com.pelrinex.android.util.UserSettings;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.android.util.WebErrorException;
import com.pelrinex.api.callbacks.ICallable;
import com.pelrinex.api.callbacks.IVoidCallable;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.VoidOperationCallback;
import com.pelrinex.api.models.AuthenticateUserRequest;
import com.pelrinex.api.models.AuthenticateUserResponse;
import com.pelrinex.api.models.BreezyApiException;
import com.pelrinex.api.models.CreateUserRequest;
import com.pelrinex.api.models.ForgotPasswordRequest;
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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Singleton API Client
 */
public class BreezyClient extends DataClient implements IBreezyClient {

    private static final String TAG = BreezyClient.class.getSimpleName();

    /**
     * The current instance
     */
    private static BreezyClient _instance;

    /**
     * Gets the current instance
     *
     * @return a {@link BreezyClient} instance
     */
    public static BreezyClient getInstance() {
        // The first call builds the instance from application resources, so BreezyApplication must
        // already exist; later calls return the same object.
        if (_instance == null) {
            _instance = new BreezyClient();
        }
        return _instance;
    }

    private BreezyClient() {
        // Client id, client secret, base URL and both timeouts all come from resource values, so
        // changing the target server is a resource change rather than a code change.
        this(BreezyApplication.getInstance().getResources().getString(R.string.api_client_id),
                BreezyApplication.getInstance().getResources().getString(R.string.api_client_secret),
                BreezyApplication.getInstance().getResources().getString(R.string.api_base_url),
                BreezyApplication.getInstance().getResources().getInteger(R.integer.api_connection_timeout),
                BreezyApplication.getInstance().getResources().getInteger(R.integer.api_socket_timeout));

    }

    /**
     * Subclasses can pass their own credentials, URL and timeouts. The context still always comes
     * from BreezyApplication, and jsonClient wraps this same webClient, so both share the
     * timeouts.
     */
    protected BreezyClient(String clientId, String clientSecret, String baseUrl, int connectionTimeout, int socketTimeout) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.baseUrl = baseUrl;
        this.webClient = new WebClient(connectionTimeout, socketTimeout);
        this.jsonClient = new JsonClient(this.webClient);
        this.context = BreezyApplication.getInstance().getApplicationContext();
    }

    private String clientId;
    private String clientSecret;
    private String baseUrl;
    private WebClient webClient;
    private JsonClient jsonClient;
    private Context context;
    /**
     * Assigned only in getPrintDocumentUrl, when upload settings ask for an external upload and
     * the context carries an S3 name. It is never cleared, so it keeps the last manager built, and
     * printViaCloud uses it to decide whether to upload to S3.
     */
    private TransferManager mUploadManager;

    public static final String LICENSE_KEY_PART = "/uIVxbvSTSBdFleSWLmAy3ja4YAfKchE1jKcWS4tOY9sh7DZZ4FCuuXFt5S64SQ/9/xo6uFXSm04e3IrLsc3qxgykkkLeswG4NkhYEgipaUHbsI7txIH6Du3PZ97RcZtiZ60NtnzdZcMbxPQ65umoeFIry01VfoEUBmsbhyXruyFiH";
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";


    @Override
    public boolean isAuthenticated() {
        // Authenticated means getToken yields a non-empty string, so a stored token that fails to
        // decrypt counts as logged out.
        return !Utilities
                .isNullOrEmpty(getToken());
    }

    @Override
    public void logout() {
        // Both the stored copy and the in-memory cache are cleared; clearing only _token would let
        // the next getToken decrypt the stored value back into the cache.
        UserSettings.getInstance(context).setToken("");
        this._token = null;
    }

    @Override
    public void installConnector(final VoidOperationCallback callback) {
        installConnector(getToken(), callback);
    }

    /**
     * Takes the token explicitly so callers can send the request with a token other than the
     * cached one; the public overload passes getToken().
     */
    protected void installConnector(final String oauthToken, final VoidOperationCallback callback) {

        final String url = String.format(baseUrl + "/user/send_install_now_email?oauth_token=%s&type=ios", oauthToken);
        IVoidCallable callable = new IVoidCallable() {

            @Override
            public void call() throws Exception {
                // Nothing is handed back to the callback except success or failure, so the
                // response type is void.class.
                jsonClient.get(url, void.class);
            }
        };
        callAsync(callable, callback);
    }

    /**
     * Holds the current user token
     */
    private String _token;

    /**
     * Gets the current user token
     *
     * @return client token
     */
    public String getToken() {
        // The cache is refilled only when it is null or empty, so after the first successful
        // decrypt, later calls return the cached string without touching storage.
        if (_token == null || _token.equals("")) {
            try {
                // Decrypts the persisted token with the seed from resources. On any exception a
                // warning is logged and _token keeps its previous null or empty value, so the
                // method can return null.
                _token = SimpleCrypto
                        .decrypt(BreezyApplication.getInstance().getResources().getString(R.string.oauth_token_encryption_seed),
                                UserSettings.getInstance(context).getToken());
            } catch (Exception e) {
                Logger.log(Log.WARN, this.getClass().getSimpleName(), "An Exception occurred reading the token from cache.");
                // something went wrong while decrypting the token.
            }
        }
        return _token;
    }


    protected String getMdmGroup() {
        // Reads the "mdmgroup" entry from the "mobile_iron_config_data" preferences and falls back
        // to an empty string when it is absent; getMyCompanyPrinters uses it to narrow the
        // endpoint search.
        SharedPreferences pref = context.getSharedPreferences("mobile_iron_config_data", Context.MODE_PRIVATE);
        return pref.getString("mdmgroup", "");
    }


    /**
     * Only the persisted copy is written and _token is left as it is, so getToken picks up the new
     * value only while its cache is null or empty, for example after logout.
     */
    protected void setToken(String token) {
        try {

            // The parameter is reused to hold the ciphertext. If encryption throws, nothing is
            // written and the previously stored token stays in place.
            token = SimpleCrypto
                    .encrypt(BreezyApplication.getInstance().getResources().getString(R.string.oauth_token_encryption_seed),
                            token);
            UserSettings.getInstance(context).setToken(token);
        } catch (Exception e) {
            // something went wrong throw out the token
            Logger.log(Log.WARN, this.getClass().getSimpleName(),
                    "An Exception occurred while encrypting the token.");
        }
    }


    @Override
    public void getUserInfo(OperationCallback<UserModel> callback) {
        getUserInfo(getToken(), callback);
    }

    protected void getUserInfo(final String oauthToken, OperationCallback<UserModel> callback) {
        // Fetches the user's profile and maps the JSON reply onto UserModel.
        final String url = String.format(baseUrl + "/user?oauth_token=%s", oauthToken);
        ICallable<UserModel> callable = new ICallable<UserModel>() {
            @Override
            public UserModel call() throws Exception {
                return jsonClient.get(url, UserModel.class);
            }
        };
        callAsync(callable, callback);
    }

    @Override
    public void getRecentDocuments(OperationCallback<RecentDocument[]> callback, int skip, int max) {
        getRecentDocuments(getToken(), callback, skip, max);
    }

    protected void getRecentDocuments(final String oauthToken, OperationCallback<RecentDocument[]> callback, int skip, int max) {
        // The ints are formatted as decimals: skip 10 and max 10 give
        // "/user/documents?skip=10&max=10&oauth_token=…", the window after the first ten entries.
        final String url = String.format(baseUrl + "/user/documents?skip=%s&max=%s&oauth_token=%s", skip, max, oauthToken);
        ICallable<RecentDocument[]> callable = new ICallable<RecentDocument[]>() {
            @Override
            public RecentDocument[] call() throws Exception {
                return jsonClient.get(url, RecentDocument[].class);
            }
        };
        callAsync(callable, callback);
    }

    @Override
    public void getRecentDocuments(OperationCallback<RecentDocument[]> callback) {
        // The callback-only overload asks for the first ten documents.
        getRecentDocuments(getToken(), callback, 0, 10);
    }

    @Override
    public void forgotPassword(String email, final VoidOperationCallback callback) {
        // The pattern has no format specifiers, so format returns baseUrl + "/user/reset_password"
        // unchanged.
        final String url = String.format(baseUrl + "/user/reset_password");

        // No token is needed here; the request body carries the email together with the app's
        // client id and secret.
        ForgotPasswordRequest request = new ForgotPasswordRequest();
        request.setEmail(email);
        request.setClientId(clientId);
        request.setClientSecret(clientSecret);

        IVoidCallable callable = new IVoidCallable() {
            @Override
            public void call() throws Exception {
                jsonClient.post(url, request);
            }
        };
        callAsync(callable, callback);
    }

    @Override
    public void authenticateUser(String username, String password, VoidOperationCallback callback) {
        // Delegates with the client id and secret read from resources.
        authenticateUser(clientId, clientSecret, username, password, callback);
    }

    protected void authenticateUser(String clientId, String clientSecret, String username, String password, final VoidOperationCallback callback) {
        final String url = String.format(baseUrl + "/user/auth");

        AuthenticateUserRequest request = new AuthenticateUserRequest();
        request.setUsername(username);
        request.setPassword(password);
        request.setClientId(clientId);
        request.setClientSecret(clientSecret);
        // The grant type "password" distinguishes this request from the "sso" grant used by
        // authenticateUserWithSso.
        request.setGrantType("password");

        IVoidCallable callable = new IVoidCallable() {
            @Override
            public void call() throws Exception {
                // If the post throws, setToken is never reached and the stored token is left
                // unchanged; the exception propagates out of call() to callAsync.
                AuthenticateUserResponse auth = jsonClient
                        .post(url, request, AuthenticateUserResponse.class);

                String token = auth.getAccessToken();
                // Persists the new token encrypted. The cached _token is not refreshed here, as
                // setToken describes.
                setToken(token);
            }

        };
        callAsync(callable, callback);
    }

    @Override
    public void authenticateUserWithSingleSignOn(String username, String mdmauthkey, VoidOperationCallback callback) {
        authenticateUserWithSso(clientId, clientSecret, username, mdmauthkey, callback);
    }

    protected void authenticateUserWithSso(String clientId, String clientSecret, String username, String mdmAuthKey, final VoidOperationCallback callback) {
        final String url = String.format(baseUrl + "/user/auth_sso");

        AuthenticateUserRequest request = new AuthenticateUserRequest();
        request.setUsername(username);
        request.setClientId(clientId);
        request.setClientSecret(clientSecret);
        request.setGrantType("sso");
        // The key is added to the request only when it is non-empty; otherwise the field stays
        // unset on the request object.
        if (!Utilities.isNullOrEmpty(mdmAuthKey, false)) {
            request.setMdmauthkey(mdmAuthKey);
        }

        IVoidCallable callable = new IVoidCallable() {
            @Override
            public void call() throws Exception {
                AuthenticateUserResponse auth = jsonClient
                        .post(url, request, AuthenticateUserResponse.class);

                String token = auth.getAccessToken();
                // Single sign-on ends the same way as password sign-in: the returned access token
                // is persisted through setToken.
                setToken(token);
            }

        };
        callAsync(callable, callback);
    }

    @Override
    public void createUser(String email, String password, VoidOperationCallback callback) {
        createUser(clientId, clientSecret, email, password, callback);
    }

    protected void createUser(String clientId, String clientSecret, String email, String password,
                              final VoidOperationCallback callback) {
        // Account creation posts to the same "/user" path that getUserInfo reads with GET and
        // updateUserInfo writes with PUT.
        final String url = String.format(baseUrl + "/user");

        CreateUserRequest request = new CreateUserRequest();
        request.setEmail(email);
        request.setPassword(password);
        request.setClientId(clientId);
        request.setClientSecret(clientSecret);

        IVoidCallable callable = new IVoidCallable() {
            @Override
            public void call() throws Exception {
                // The create response is read as an AuthenticateUserResponse, so a successful
                // sign-up also stores a token and leaves the user signed in.
                AuthenticateUserResponse auth = jsonClient
                        .post(url, request, AuthenticateUserResponse.class);

                String token = auth.getAccessToken();
                setToken(token);
            }

        };
        callAsync(callable, callback);
    }

    @Override
    public void updateUserInfo(final UserInfoRequest user, final VoidOperationCallback callback) {
        // The token is read now, when the URL is built, not when the callable later runs; the
        // callable then sends the user object as the PUT body.
        final String url = String.format(baseUrl + "/user?oauth_token=%s", getToken());
        IVoidCallable callable = new IVoidCallable() {
            @Override
            public void call() throws Exception {
                jsonClient.put(url, user);
            }
        };
        callAsync(callable, callback);
    }

    @Override
    public void getPaymentPlans(OperationCallback<PaymentPlanModel[]> callback) {
        // The plan list is requested with version=2; the reply maps onto a PaymentPlanModel array.
        final String url = String.format(baseUrl + "/payment_plan?oauth_token=%s&version=2", getToken());
        ICallable<PaymentPlanModel[]> callable = new ICallable<PaymentPlanModel[]>() {
            @Override
            public PaymentPlanModel[] call() throws Exception {
                return jsonClient
                        .get(url, PaymentPlanModel[].class);
            }
        };
        callAsync(callable, callback);
    }

    @Override
    public void getPageCreditGoods(OperationCallback<PageCreditGoods[]> callback) {
        // Same token-plus-version=2 query as getPaymentPlans, mapped onto PageCreditGoods instead.
        final String url = String.format(baseUrl + "/page_credit_goods?oauth_token=%s&version=2", getToken());
        ICallable<PageCreditGoods[]> callable = new ICallable<PageCreditGoods[]>() {
            @Override
            public PageCreditGoods[] call() throws Exception {
                return jsonClient
                        .get(url, PageCreditGoods[].class);
            }
        };
        callAsync(callable, callback);
    }

    public void purchaseCredits(final int numberOfCredits, final VoidOperationCallback callback) {
        // The credit count is joined into the pattern before format runs, so 5 credits gives
        // "…?oauth_token=%s&add_page_credits=5", and only the token is then substituted.
        final String url = String.format(baseUrl + "/user/add_page_credits?oauth_token=%s" +
                "&add_page_credits=" + numberOfCredits, getToken());

        Logger.log(Log.DEBUG, TAG, "Requesting purchase credits from the server: " + numberOfCredits);
        IVoidCallable callable = new IVoidCallable() {
            @Override
            public void call() throws Exception {
                jsonClient.get(url, void.class);
            }
        };
        callAsync(callable, callback);

    }

    /**
     * Get the printers to which this user has access.
     */
    @Override
    public void getUserPrinters(OperationCallback<Printer[]> callback) {
        // Lists the printers the token's user can reach; the reply maps onto a Printer array.
        final String url = String.format(baseUrl + "/printers?oauth_token=%s", getToken());
        ICallable<Printer[]> callable = new ICallable<Printer[]>() {
            @Override
            public Printer[] call() throws Exception {
                return jsonClient
                        .get(url, Printer[].class);
            }
        };
        callAsync(callable, callback);
    }


    /**
     * Get the printers for the corporate network
     */
    @Override
    public void getMyCompanyPrinters(OperationCallback<Network[]> callback) {
        final String url;

        String mdmGroup = getMdmGroup();

        // The mdmgroup parameter is added only when the preferences hold a non-empty group;
        // otherwise the search covers every endpoint the token can see.
        if (!Utilities.isNullOrEmpty(mdmGroup)) {
            url = String.format(
                    baseUrl
                            + "/search_endpoints?oauth_token=%s&include_network_endpoints=true&mdmgroup=%s",
                    getToken(), mdmGroup);

        } else {
            url = String.format(
                    baseUrl
                            + "/search_endpoints?oauth_token=%s&include_network_endpoints=true",
                    getToken());
        }

        ICallable<Network[]> callable = new ICallable<Network[]>() {
            @Override
            public Network[] call() throws Exception {
                return jsonClient
                        .get(url, Network[].class);
            }
        };
        callAsync(callable, callback);
    }

    @Override
    public void addCredits(Purchase purchase, final int quantity, final VoidOperationCallback callback) {
        // The purchase's original JSON is URL-encoded with the single-argument encoder so that its
        // braces, quotes and commas fit in one query value next to the quantity.
        final String url = String.format(baseUrl + "/user/add_page_credits?oauth_token=%s" +
                "&add_page_credits=%s" +
                "&google_play_receipt_data=%s", getToken(), quantity, URLEncoder.encode(purchase.getOriginalJson().toString()));

        IVoidCallable callable = new IVoidCallable() {
            @Override
            public void call() throws Exception {
                jsonClient.get(url, void.class);
            }
        };
        callAsync(callable, callback);
    }

    @Override
    public void updateUserPlan(final int planId, String purchaseData, final VoidOperationCallback callback) {
        // Same receipt encoding as addCredits, plus the plan id and a fixed auto_expire=true flag.
        final String url = String.format(baseUrl + "/user/payment_plan/update?oauth_token=%s" +
                "&payment_plan_id=%s" +
                "&google_play_receipt_data=%s" +
                "&auto_expire=true" , getToken(), planId, URLEncoder.encode(purchaseData));

        Logger.log(Log.DEBUG, TAG, "Updating user plan: " + purchaseData);

        IVoidCallable callable = new IVoidCallable() {
            @Override
            public void call() throws Exception {
                jsonClient.get(url, void.class);
            }
        };
        callAsync(callable, callback);
    }

    @Override
    public UploadSettings getFaxPublicKey() throws IllegalStateException, IOException, WebErrorException, BreezyApiException {
        // Runs the request on the calling thread and reports failures by throwing instead of
        // through a callback.
        String url = String.format(baseUrl + "/fax_public_key?oauth_token=%s",
                getToken());

        return getBreezyPublicKey(url);
    }

    @Override
    public UploadSettings getPublicKey(int endpointId) throws KeyManagementException,
            NoSuchAlgorithmException, KeyStoreException,
            UnrecoverableKeyException, IllegalStateException, IOException,
            WebErrorException, BreezyApiException {
        // %d requires an int, which endpointId always is, e.g. 42 gives
        // "/endpoint/42/public_key?oauth_token=…".
        String url = String.format(baseUrl
                + "/endpoint/%d/public_key?oauth_token=%s", endpointId,
                getToken());
        return getBreezyPublicKey(url);
    }

    @Override
    public void getPublicKey(final int id, OperationCallback<UploadSettings> callback) {
                // Wraps the throwing getPublicKey(int) so that its exceptions reach the callback
                // through callAsync instead of the caller.
                ICallable<UploadSettings> callable = new ICallable<UploadSettings>() {
                    @Override
                    public UploadSettings call() throws Exception {
                        return getPublicKey(id);
                    }
                };
                callAsync(callable, callback);
    }


    private UploadSettings getBreezyPublicKey(String url)
            throws IllegalStateException, IOException, WebErrorException, BreezyApiException {

        // Shared by the fax and endpoint key lookups; both replies map onto UploadSettings.
        return jsonClient
                .get(url, UploadSettings.class);

    }

    @Override
    public void printDocument(PrintContext ctx, byte[] data, UploadProgressCallback uploadProgressListener, VoidOperationCallback callback) {
        // Byte-array entry point: the stream is null and its length 0, so printAsync takes the
        // data branch.
        printAsync(ctx, data, null, 0, uploadProgressListener, callback);
    }

    @Override
    public void printDocumentStream(PrintContext ctx, InputStream stream, long streamLength, UploadProgressCallback uploadCallback, VoidOperationCallback callback) {
        // Stream entry point: data is null, so printAsync uses the stream and needs a positive
        // streamLength.
        printAsync(ctx, null, stream, streamLength, uploadCallback, callback);
    }

    private void printAsync(final PrintContext ctx, final byte[] data, final InputStream stream, final long streamLength, final UploadProgressCallback uploadCallback, final VoidOperationCallback callback) {
        // The URL is built immediately, not inside the callable, so the token, the print options
        // and any file extension written back into ctx are fixed at call time.
        final String url = this.getPrintDocumentUrl(ctx);

        IVoidCallable callable = new IVoidCallable() {
            @Override
            public void call() throws Exception {
                HttpResponse response;

                // When data is given it wins over the stream. A stream is used only with a
                // positive length, and with neither the exception goes through callAsync to the
                // callback.
                if (data != null) {
                    response = BreezyClient.this.webClient.postData(url, data, APPLICATION_OCTET_STREAM, uploadCallback);
                } else {
                    if (stream != null && streamLength > 0) {
                        response = BreezyClient.this.webClient.postStream(url, stream, streamLength, APPLICATION_OCTET_STREAM, uploadCallback);
                    } else {
                        throw new Exception("No data passed to print");
                    }
                }
                // Unlike printViaCloud, every response goes to parseError whatever its status
                // code.
                jsonClient.parseError(response, url);
            }
        };

        callAsync(callable, callback);
    }

    private String getPrintDocumentUrl(PrintContext ctx) {
        StringBuffer sb = new StringBuffer(baseUrl + "/document?");
        String fileExtension = "";
        // A file extension already set on the context is kept. Otherwise it is derived from the
        // document name and written back, so later calls and the hidden-name branch below see the
        // same value.
        if (!Utilities.isNullOrEmpty(ctx.getFileExtension())) {
            fileExtension = ctx.getFileExtension();
        } else {
            fileExtension = Utilities
                    .getFileExtension(ctx.getDocumentName(), false);
            ctx.setFileExtension(fileExtension);
        }

        String friendlyName = "";
        // The hidden name still ends in the real extension, so with "pdf" the encoder produces
        // "%5BFilename+hidden+for+security%5D.pdf": brackets become percent escapes and spaces
        // become '+'.
        if (ctx.getUploadingSettings() != null && ctx.getUploadingSettings().getObfuscateDocNameOnMobile()) {
            friendlyName =
                    URLEncoder.encode("[Filename hidden for security]." + ctx.getFileExtension());
        } else {
            friendlyName = URLEncoder
                    .encode(ctx.getDocumentName());
        }
        // friendlyName is already URL-encoded here; the extension, print options and size are
        // inserted as they are. The size is whatever the context holds, which printViaCloud sets
        // to the encrypted file's length.
        sb.append(String
                .format("oauth_token=%s&friendly_name=%s&file_extension=%s&number_of_copies=%s&use_color=%s&use_duplex=%s&use_coversheet=%s&landscape=%s&size=%s",
                        getToken(), friendlyName, fileExtension,
                        ctx.getPrintOptions().getCopies(),
                        ctx.getPrintOptions().getUseColor(),
                        ctx.getPrintOptions().getUseDuplex(),
                        ctx.getPrintOptions().getUseCoverSheet(),
                        ctx.getPrintOptions().getUseLandscape(),
                        ctx.getSize()));
        // A fax number takes precedence. Without one, the context must have a selected endpoint,
        // because its id is read directly.
        if (!Utilities.isNullOrEmpty(ctx.getFaxNumber())) {
            sb.append("&adhoc_fax_number=" + URLEncoder.encode(ctx.getFaxNumber()));
        } else {
            sb.append("&endpoint_id=" + ctx.getSelectedEndpoint().getEndpointId());
        }

        if (ctx.getUploadingSettings() != null) {
            UploadSettings settings = ctx.getUploadingSettings();
            // The S3 branch needs both the external-upload flag and an S3 name on the context;
            // printViaCloud sets that name just before building the URL so this branch can fire.
            if (settings.isExternalUpload()
                    && !Utilities.isNullOrEmpty(ctx.getS3Url())) {
                sb.append("&s3_filename=" + ctx.getS3Url());
                BasicAWSCredentials credentials;

                // The S3 client uses the upload settings' own client id, secret and base URL. A
                // new TransferManager replaces any earlier one each time this branch runs.
                credentials = new BasicAWSCredentials(
                        settings.getExternalUploadClientId(),
                        settings.getExternalUploadClientSecret());
                AmazonS3 s3 = new AmazonS3Client(credentials);
                s3.setEndpoint(settings.getExternalBaseUrl());
                this.mUploadManager = new TransferManager(s3);
            }

            // The encryption parameters are added whenever upload settings exist, whether or not
            // the upload is external.
            sb.append("&symmetric_iv=" + ctx.getEncryptionIv());
            sb.append("&symmetric_key=" + ctx.getEncryptionKey());
            sb.append("&public_key_re_id=" + settings.getRenderingEngineId());
            sb.append("&encrypted=true");
        }

        // Terms parameters are sent only for a positive id. The second flag is the inverse of
        // getShowTermsAgain, so showing again = false sends
        // do_not_show_terms_of_service_again=true.
        if (ctx.getAcceptedTosId() > 0) {
            sb.append("&accepted_terms_of_service_id="
                    + ctx.getAcceptedTosId());
            sb.append("&do_not_show_terms_of_service_again="
                    + (!ctx.getShowTermsAgain()));
        }

        // Device info.
        try {
            // A failure collecting device details is only logged; the URL is still returned, just
            // without the device parameters.
            sb.append(this.getDeviceInfo());
        } catch (Exception ex) {
            Log.e(TAG, "Can't retrieve device info: ", ex);
        }

        return sb.toString();
    }

    private String getDeviceInfo() throws UnsupportedEncodingException,
            PackageManager.NameNotFoundException {
        // Screen size is the default display's width and height in pixels, e.g. 1080 by 1920
        // becomes "1080x1920".
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display dis = wm.getDefaultDisplay();

        int height = dis.getHeight();
        int width = dis.getWidth();
        String screenSize = width + "x" + height;

        String model = Build.MODEL;
        String osVersion = Build.VERSION.RELEASE;

        String applicationVersion;
        try {
            // The app's own version name comes from the package manager; NameNotFoundException
            // escapes to getPrintDocumentUrl, which catches it.
            applicationVersion = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw e;
        }

        Date d = new Date();
        // toGMTString gives a GMT time with spaces, which the encoder below turns into '+'.
        String timeString = d.toGMTString();
        String deviceLocale = Locale.getDefault().toString();

        // HashMap iteration order is unspecified, so the order of these parameters in the URL is
        // not fixed.
        Map<String, String> deviceInfo = new HashMap<String, String>();
        deviceInfo.put("app_version", URLEncoder.encode(applicationVersion));
        deviceInfo.put("device_locale", URLEncoder.encode(deviceLocale));
        deviceInfo.put("device_timestamp", URLEncoder.encode(timeString));
        // "Android" contains no reserved characters, so it is stored without encoding.
        deviceInfo.put("device_type", "Android");
        deviceInfo.put("device_model", URLEncoder.encode(model));
        deviceInfo.put("device_screen_size", URLEncoder.encode(screenSize));
        deviceInfo.put("os_version", URLEncoder.encode(osVersion));

        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
                sb.append("&");
                // Keys are encoded with UTF-8 even though they are plain ASCII, while values are
                // appended as they are so they are not encoded twice. Each pair starts with '&' so
                // that the result can be appended to an existing query.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append("=");
                // The values were encoded when they were put in the map.
                sb.append(entry.getValue());
            }
        } catch (UnsupportedEncodingException e) {
            throw e;
        }

        return sb.toString();
    }

    @Override
    public void searchLocations(String latitude, String longitude, String radius, OperationCallback<Location[]> callback) {
        // Latitude, longitude and radius are inserted as given, without URL encoding.
        final String url = String
                .format(baseUrl + "/search_locations?oauth_token=%s&latitude=%s&longitude=%s&radius_meters=%s",
                        getToken(), latitude, longitude, radius);

        ICallable<Location[]> callable = new ICallable<Location[]>() {
            @Override
            public Location[] call() throws Exception {
                return jsonClient
                        .get(url, Location[].class);
            }
        };
        callAsync(callable, callback);
    }

    /**
     * Add the user to a network using a code
     */
    @Override
    public void joinNetwork(String networkInvitationCode, VoidOperationCallback callback) {
        // The invitation code is inserted without URL encoding.
        final String url = String
                .format(baseUrl
                                + "/user/join_network?oauth_token=%s&network_invitation_code=%s",
                        getToken(), networkInvitationCode);

        IVoidCallable callable = new IVoidCallable() {
            @Override
            public void call() throws Exception {
                jsonClient.get(url, void.class);
            }
        };
        callAsync(callable, callback);
    }

    @Override
    public void getTermsofService(int tosId, OperationCallback<Terms> callback) {
        // The terms id goes in the path rather than the query, e.g. 7 gives
        // "/terms_of_service/7?oauth_token=…".
        final String url = String.format(baseUrl + "/terms_of_service/%s?oauth_token=%s", tosId, getToken());

        ICallable<Terms> callable = new ICallable<Terms>() {
            @Override
            public Terms call() throws Exception {
                return jsonClient
                        .get(url, Terms.class);
            }
        };
        callAsync(callable, callback);
    }


    @Override
    public void printViaCloud(final PrintContext ctx, final File encryptedFile, final UploadProgressCallback uploadProgressCallback, VoidOperationCallback callback) {
        IVoidCallable callable = new IVoidCallable() {
            @Override
            public void call() throws Exception {
                // The secure name becomes the S3 key and is stored on the context together with
                // the encrypted size before the URL is built. This lets getPrintDocumentUrl add
                // s3_filename and create mUploadManager.
                String key = Utilities.getSecureFileName(ctx.getDocumentName());
                ctx.setS3Url(key);
                String fileSize = String.valueOf(encryptedFile.length());
                ctx.setSize(fileSize);
                String url = getPrintDocumentUrl(ctx);
                HttpResponse response;

                // Upload to S3 when external upload is configured, otherwise post the file directly.
                if (ctx.getUploadingSettings() != null && ctx.getUploadingSettings().isExternalUpload() && mUploadManager != null) {
                    // Relies on mUploadManager having been set while the URL was built just above;
                    // with a null manager the file is posted directly instead.
                    Upload s3upload = mUploadManager.upload(ctx.getUploadingSettings().getExternalUploadBucketName(), key, encryptedFile);

                    // Polls every 200 ms and reports bytes transferred against the file length;
                    // uploadProgressCallback must be non-null on this path.
                    while (!s3upload.isDone()) {
                        uploadProgressCallback.notifyUploadProgressChanged(s3upload.getProgress()
                                .getBytesTransferred(), encryptedFile.length());
                        Thread.sleep(200);
                    }
                    // waitForUploadResult throws if the transfer failed, so the server is told
                    // about the document only after the upload succeeded.
                    s3upload.waitForUploadResult();
                    // The empty-body POST tells the server to fetch the document named in
                    // s3_filename instead of receiving it in the request.
                    response = webClient.post(url, "");
                } else {
                    // The direct path reads the whole encrypted file into memory before posting,
                    // so memory use grows with the file size.
                    FileInputStream stream = new FileInputStream(encryptedFile);
                    final byte[] fileData = Utilities.readStreamDataFully(stream, encryptedFile.length());
                    stream.close();

                    response = webClient.postData(url, fileData, APPLICATION_OCTET_STREAM, uploadProgressCallback);
                }

                // Here only a non-200 status is passed to parseError; a 200 reply is treated as
                // success without reading its body.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    jsonClient.parseError(response, url);
                }
            }
        };
        callAsync(callable, callback);
    }

}
