/*
 * Runs account, printer, document and upload requests against BreezyClient for activities and
 * answers each one with a sticky broadcast. Each incoming Intent carries an action naming the
 * operation, a bundle of arguments under EXTRAS_REQUEST_DATA, and under
 * EXTRAS_RESPONSE_ACTION_CODE the action to use for the reply. onHandleIntent drops a request
 * identical to one still pending; otherwise it records the request in _queue and dispatches it.
 * The BreezyClient callbacks run on their own threads, broadcast the result or the exception, and
 * then remove the request from _queue. As a result, _queue holds the requests still waiting for a
 * callback.
 */
package com.pelrinex.android;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.pelrinex.android.util.Logger;
import com.pelrinex.android.util.UploadProgressCallback;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.api.BreezyClient;
import com.pelrinex.api.callbacks.OperationCallback;
import com.pelrinex.api.callbacks.OperationCallbackBase;
import com.pelrinex.api.callbacks.VoidOperationCallback;
import com.pelrinex.api.models.Location;
import com.pelrinex.api.models.PrintContext;
import com.pelrinex.api.models.Printer;
import com.pelrinex.api.models.RecentDocument;
import com.pelrinex.api.models.UploadSettings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public class BreezyDataService extends IntentService {
    private static final String TAG = "BreezyDataService";
    /**
     * Key of the Parcelable array in a success reply; it is left out when the operation returns no
     * data.
     */
    public static final String EXTRAS_RESPONSE_PARCEL = "com.pelrinex.android.prototype.BreezyDataService.EXTRAS_RESPONSE_PARCEL";
    /**
     * Read from the request as a string. Its value becomes the action of the reply Intent, and
     * together with the request action it decides what counts as a duplicate.
     */
    public static String EXTRAS_RESPONSE_ACTION_CODE = "com.pelrinex.android.prototype.BreezyDataService.EXTRAS_RESPONSE_ACTION_CODE";
    public static final String EXTRAS_REQUEST_DATA = "com.pelrinex.android.EXTRAS_REQUEST_DATA";

    // Used to distinguish between otherwise identical requests of the same action
    public static final String EXTRAS_REQUEST_TIMESTAMP = "com.pelrinex.android.EXTRAS_REQUEST_TIMESTAMP";

    public static final String EXTRAS_RESPONSE_EXCEPTION = "com.pelrinex.android.BreezyDataService.EXTRAS_RESPONSE_EXCEPTION";
    /**
     * Key of the int that getPublicKey reads from the request bundle; a missing entry reads as 0.
     */
    public static final String PARAMS_ENDPOINT_ID = "endpointId";

    public static final String ACTION_GET_USER_PRINTERS = "com.pelrinex.android.prototype.BreezyDataService.ACTION_GET_USER_PRINTERS";
    public static final String ACTION_FORGOT_PASSWORD = "com.pelrinex.android.prototype.BreezyDataService.ACTION_FORGOT_PASSWORD";
    public static final String ACTION_GET_RECENT_DOCUMENTS = "com.pelrinex.android.prototype.BreezyDataService.ACTION_GET_RECENT_DOCUMENTS";
    public static final String ACTION_GET_NEARBY_PRINT_LOCATIONS = "com.pelrinex.android.prototype.BreezyDataService.ACTION_GET_NEARBY_PRINTERS";
    public static final String ACTION_AUTHENTICATE_USER = "com.pelrinex.android.prototype.BreezyDataService.ACTION_AUTHENTICATE_USER";
    public static final String ACTION_JOIN_NETWORK = "com.pelrinex.android.prototype.BreezyDataService.ACTION_JOIN_NETWORK";
    public static final String ACTION_CREATE_DOCUMENT = "com.pelrinex.android.BreezyDataService.ACTION_CREATE_DOCUMENT";
    public static final String ACTION_GET_PUBLIC_KEY = "com.pelrinex.android.BreezyDataService.ACTION_GET_PUBLIC_KEY";

    /**
     * Added to on the IntentService worker thread and removed from on the callback threads;
     * Vector's synchronized add and remove let both happen without extra locking.
     */
    private Vector<Intent> _queue = new Vector<Intent>();
    // Observers notified of upload progress
    private final static Vector<TransmissionProgressObserver> observers = new Vector<TransmissionProgressObserver>();

    public BreezyDataService() {
        super("BreezyDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService calls this on one worker thread, one Intent at a time. The client calls
        // return before their callbacks fire, though, so a request can still be pending when the
        // next Intent arrives. A match is logged and dropped without any reply.
        if (duplicateInQueue(intent)) {
            Log.i(TAG, "Skipping duplicate request of action " + intent.getAction());
        } else {
            // Recorded before dispatch so the callback's dequeue always finds it, even if the
            // callback fires at once.
            enqueue(intent);
            processQueue(intent);
        }
    }

    private void getUserPrinters(final Intent intent) {
        BreezyClient client = BreezyClient.getInstance();

        client.getUserPrinters(new OperationCallback<Printer[]>(OperationCallbackBase.DispatchType.NEW_THREAD) {

            @Override
            protected void onError(Exception exception) {
                sendException(intent, exception);
                dequeue(intent);
            }

            @Override
            protected void onCompleted(Printer[] response) {
                sendResponse(intent, response);
                dequeue(intent);
            }
        });
    }

    private void forgotPassword(final Intent intent) {
        // Both getExtras and the inner bundle must be present, or this throws
        // NullPointerException.
        String email = intent.getExtras().getBundle(BreezyDataService.EXTRAS_REQUEST_DATA).getString("email");
        BreezyClient client = BreezyClient.getInstance();

        client.forgotPassword(email, new VoidOperationCallback(OperationCallbackBase.DispatchType.NEW_THREAD) {

            @Override
            public void onError(Exception exception) {
                sendException(intent, exception);
                dequeue(intent);
            }

            @Override
            public void onCompleted() {
                sendResponse(intent);
                dequeue(intent);
            }

        });
    }

    private void getRecentDocuments(final Intent intent) {

        Bundle data = intent.getExtras().getBundle(BreezyDataService.EXTRAS_REQUEST_DATA);
        // getInt yields 0 for a missing key, so an absent skip starts at the first document.
        int skip = data.getInt("skip");
        int max = data.getInt("max");

        OperationCallback<RecentDocument[]> callback = new OperationCallback<RecentDocument[]>(OperationCallbackBase.DispatchType.NEW_THREAD) {

            @Override
            protected void onCompleted(RecentDocument[] results) {
                sendResponse(intent, results);
                dequeue(intent);
            }

            @Override
            protected void onError(Exception exception) {
                sendException(intent, exception);
                dequeue(intent);
            }

        };

        BreezyClient client = BreezyClient.getInstance();
        client.getRecentDocuments(callback, skip, max);
    }

    public void getNearbyPrinters(final Intent intent) {

        Bundle data = intent.getExtras().getBundle(BreezyDataService.EXTRAS_REQUEST_DATA);

        // The coordinates and radius travel as strings and are passed to searchLocations
        // unchanged.
        String latitude = data.getString("latitude");
        String longitude = data.getString("longitude");
        String radius = data.getString("radius");

        OperationCallback<Location[]> callback = new OperationCallback<Location[]>(OperationCallbackBase.DispatchType.NEW_THREAD) {

            @Override
            protected void onCompleted(Location[] nearbyPrinters) {
                sendResponse(intent, nearbyPrinters);
                dequeue(intent);
            }

            @Override
            protected void onError(Exception exception) {
                sendException(intent, exception);
                dequeue(intent);
            }

        };

        BreezyClient client = BreezyClient.getInstance();
        client.searchLocations(latitude, longitude, radius, callback);
    }

    private void getPublicKey(final Intent intent) {

        Bundle data = intent.getBundleExtra(BreezyDataService.EXTRAS_REQUEST_DATA);

        int endpointId = data.getInt(BreezyDataService.PARAMS_ENDPOINT_ID);

        OperationCallback<UploadSettings> callback = new OperationCallback<UploadSettings>(OperationCallbackBase.DispatchType.NEW_THREAD) {

            @Override
            protected void onCompleted(UploadSettings settings) {
                // Wrapped in a one-element array because replies always carry a Parcelable array.
                UploadSettings[] results = { settings };
                sendResponse(intent, results);
                dequeue(intent);
            }

            @Override
            protected void onError(Exception exception) {
                sendException(intent, exception);

                dequeue(intent);
            }

        };

        BreezyClient client = BreezyClient.getInstance();

        client.getPublicKey(endpointId, callback);
    }

    private void createDocument(final Intent intent) {

        Bundle data = intent.getBundleExtra(BreezyDataService.EXTRAS_REQUEST_DATA);

        // The request supplies a PrintContext parcel and a file path under the key data; the
        // client receives the file's bytes, not the path.
        PrintContext printContext = (PrintContext) data.getParcelable(PrintContext.EXTRAS_KEY_PARCEL);

        String inputFilepath = data.getString("data");

        // Read in full on the worker thread before the upload starts. The result is null when the
        // file can't be opened or read, and that null is passed on as it is.
        byte[] bytes = readFile(inputFilepath);

        BreezyClient client = BreezyClient.getInstance();

        final UploadProgressCallback callback = new UploadProgressCallback(OperationCallbackBase.DispatchType.NEW_THREAD) {
            @Override
            protected void onUploadProgressChanged(long progress, long total) {

                // Logs the whole percentage; for example, 512 of 2048 bytes gives 100 * 0.25 = 25.
                Logger.log(Log.DEBUG, TAG, String.valueOf((int) (100f * ((float) progress / total))));

                // Every non-null observer gets the raw progress and total. Because the list is
                // static, concurrent uploads report to the same observers.
                for (TransmissionProgressObserver o : observers)
                    if (o == null) {
                        observers.trimToSize();
                    } else {
                        o.onUploadProgressChanged(progress, total);
                    }
            }
        };

        VoidOperationCallback completeCallback = new VoidOperationCallback(OperationCallbackBase.DispatchType.NEW_THREAD) {

            @Override
            public void onError(Exception exception) {
                Logger.log(Log.ERROR, TAG, "Upload error", exception);
                dequeue(intent);
                sendException(intent, exception);
            }

            @Override
            public void onCompleted() {
                // Here the request leaves _queue before the reply is broadcast, while the other
                // handlers broadcast first and dequeue after.
                dequeue(intent);
                sendResponse(intent);
            }
        };
        // Progress updates go to callback and the outcome goes to completeCallback, which is the
        // one that removes the request from _queue.
        client.printDocument(
                printContext,
                bytes,
                callback,
                completeCallback);
    }

    /**
     * Returns the whole file as a byte array sized from the file channel, or null if opening or
     * reading fails. Errors are printed, not thrown, and the stream is closed whenever it was
     * opened.
     */
    private byte[] readFile(String inputFilepath) {

        FileInputStream fis = null;
        byte[] bytes = null;

        try {
            try {
                fis = new FileInputStream(inputFilepath);
                // create FileInputStream which obtains input bytes from a file in a file system
                // FileInputStream is meant for reading streams of raw bytes such as image data. For reading streams of characters, consider using FileReader.

                long size = fis.getChannel().size();

                bytes = Utilities.readStreamDataFully(fis, size);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

        }

        finally {

            // fis stays null when the constructor threw, so there is nothing to close.
            if (fis != null) {

                try {


                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bytes;
    }


    public void authenticateUser(final Intent intent) {

        // Email and password come from the request bundle as given and go straight to the client.
        Bundle data = intent.getExtras().getBundle(BreezyDataService.EXTRAS_REQUEST_DATA);

        String email = data.getString("email");
        String password = data.getString("password");

        BreezyClient client = BreezyClient.getInstance();
        client.authenticateUser(email, password, new VoidOperationCallback(OperationCallbackBase.DispatchType.NEW_THREAD) {

            @Override
            public void onError(Exception exception) {
                sendException(intent, exception);
                dequeue(intent);
            }

            @Override
            public void onCompleted() {
                sendResponse(intent);
                dequeue(intent);
            }

        });
    }

    public void joinNetwork(final Intent intent) {

        Bundle data = intent.getExtras().getBundle(BreezyDataService.EXTRAS_REQUEST_DATA);

        // The invitation code is passed to joinNetwork unchanged; success replies carry no
        // payload.
        String networkInvitationCode = data.getString("networkInvitationCode");

        BreezyClient client = BreezyClient.getInstance();
        client.joinNetwork(networkInvitationCode, new VoidOperationCallback(OperationCallbackBase.DispatchType.NEW_THREAD) {

            @Override
            public void onError(Exception exception) {
                sendException(intent, exception);
                dequeue(intent);
            }

            @Override
            public void onCompleted() {
                sendResponse(intent);
                dequeue(intent);
            }

        });
    }

    // Dispatches only the intent just queued; the ones queued before it are already in flight.
    private void processQueue(Intent intent) {
        String action = intent.getAction();
        Logger.log(Log.DEBUG, TAG, "Processing received intent " + action);

        // A missing or empty action returns without any call, and an unlisted action is only
        // logged; neither gets a reply.
        if (action == null || action.equals(""))
            return;
        else if (action.equals(BreezyDataService.ACTION_GET_USER_PRINTERS))
            getUserPrinters(intent);
        else if (action.equals(BreezyDataService.ACTION_FORGOT_PASSWORD))
            forgotPassword(intent);
        else if (action.equals(BreezyDataService.ACTION_GET_RECENT_DOCUMENTS))
            getRecentDocuments(intent);
        else if (action.equals(BreezyDataService.ACTION_GET_NEARBY_PRINT_LOCATIONS))
            getNearbyPrinters(intent);
        else if (action.equals(BreezyDataService.ACTION_AUTHENTICATE_USER))
            authenticateUser(intent);
        else if (action.equals(BreezyDataService.ACTION_JOIN_NETWORK))
            joinNetwork(intent);
        else if (action.equals(BreezyDataService.ACTION_CREATE_DOCUMENT))
            createDocument(intent);
        else if (action.equals(BreezyDataService.ACTION_GET_PUBLIC_KEY))
            getPublicKey(intent);
        else
            Logger.log(Log.WARN, TAG, "No matching handler found for action " + action);
    }

    private void enqueue(Intent intent) {
        _queue.add(intent);
    }

    private boolean duplicateInQueue(Intent intent) {
        // Held so that a callback's dequeue on its own thread waits until the scan is done.
        synchronized (_queue) {
            for (Intent item : _queue) {
                // A duplicate needs the same action and the same reply action code, both compared
                // ignoring case. The request data and timestamp are not compared, so two requests
                // with different arguments still count as one.
                if ((item.getAction().equalsIgnoreCase(intent.getAction())) && (item.getStringExtra(EXTRAS_RESPONSE_ACTION_CODE).equalsIgnoreCase(intent.getStringExtra(EXTRAS_RESPONSE_ACTION_CODE)))) {
                    return true;
                }
            }
        }
        return false;

    }

    private void dequeue(Intent intent) {
        // Vector.remove uses equals, and Intent keeps Object's identity equality, so only the
        // exact object the callback captured is removed.
        _queue.remove(intent);
    }

    private void sendException(Intent requestIntent, Exception exception) {

        // The reply goes to the action named by the request's EXTRAS_RESPONSE_ACTION_CODE and
        // carries only the exception.
        Intent intent = new Intent(requestIntent.getStringExtra(EXTRAS_RESPONSE_ACTION_CODE));
        intent.putExtra(EXTRAS_RESPONSE_EXCEPTION, exception);
        Logger.log(Log.DEBUG, TAG, "Sending exception for request " + requestIntent.getAction() + " to " + intent.getAction());
        // Sticky, so the last reply for that action stays available to a receiver registered after
        // it was sent.
        sendStickyBroadcast(intent);
    }

    private void sendResponse(Intent intent) {
        // Used by operations that only succeed or fail; the reply has no parcel extra.
        sendResponse(intent, null);

    }

    private void sendResponse(Intent requestIntent, Parcelable[] parcelables) {

        Intent responseIntent = new Intent(requestIntent.getStringExtra(EXTRAS_RESPONSE_ACTION_CODE));

        if (parcelables != null)
            responseIntent.putExtra(EXTRAS_RESPONSE_PARCEL, parcelables);

        // Preserve timestamp so it is possible to distinguish two otherwise identical actions
        responseIntent.putExtra(EXTRAS_REQUEST_TIMESTAMP, requestIntent.getLongExtra(EXTRAS_REQUEST_TIMESTAMP, 0));

        Logger.log(Log.DEBUG, TAG, "Sending intent with action code " + requestIntent.getAction());
        // Sticky as well, so a receiver that registers late still gets the most recent reply for
        // this action.
        sendStickyBroadcast(responseIntent);
    }


}
