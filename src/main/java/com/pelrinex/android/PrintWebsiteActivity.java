package com.pelrinex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.util.Logger;
import com.pelrinex.android.util.Utilities;
import com.pelrinex.api.models.PrintContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.UUID;

import roboguice.inject.InjectView;

public class PrintWebsiteActivity extends BaseActivity {
	
	// Tag used for debugging traces.
    private static final String TAG = PrintWebsiteActivity.class.getSimpleName();
    
    // Key used for retrieving the web address from extras.
    public static final String WEB_ADDRESS_EXTRAS_KEY = "PrintWebsiteActivity.WEB_ADDRESS_EXTRAS_KEY";
    
	/**
	 * Shown until a page is loaded or restored, then hidden as the web view appears.
	 */
	@InjectView(R.id.instructions) private RelativeLayout mInstructionsView;
	@InjectView(R.id.web_view) private WebView mWebView;
	@InjectView(R.id.txt_web_address) private EditText mWebAddress;
	/**
	 * Becomes clickable once a page has been loaded or the state restored.
	 */
	@InjectView(R.id.btn_print) private Button mPrint;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.print_website_activity_layout);
    }
	
	@Override
    protected void createActivityMediator() {
    	mActivityMediator = new ActivityMediator(this);
    }
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActivityMediator.setHeaderText(R.string.print_website_header);
		
		WebSettings settings = mWebView.getSettings();
		// Turns on JavaScript, lays pages out on a wide viewport zoomed out to fit, and enables
		// pinch zoom controls.
		settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
		// Set before any load, so navigation, the busy dialog and authentication prompts all go
		// through this client.
		mWebView.setWebViewClient(new PrintWebsiteWebViewClient());
		
    	//Ensure keyboard is hidden while user browses the web.
    	dismissKeyboard();
    	
    	//Let the web view state be restored, if any.
    	if (savedInstanceState != null) {
    		// A restored web view counts as a loaded page: the view is shown, the instructions are
    		// hidden and Print is enabled.
    		mWebView.restoreState(savedInstanceState);
	    	mWebView.setVisibility(View.VISIBLE);
	    	mInstructionsView.setVisibility(View.GONE);
	    	mPrint.setClickable(true);
    	}
    	
    	//If a web address was preloaded, use it.
    	String extraUrl = getIntent().getStringExtra(WEB_ADDRESS_EXTRAS_KEY);
    	// A preloaded address is loaded only on the first post-create; a restored state keeps the
    	// page the user had reached.
    	if (extraUrl != null && savedInstanceState == null) {
    		loadWebAddress(extraUrl);
    	}
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	// The WebView writes its own history into outState, which onPostCreate and
    	// onRestoreInstanceState read back.
    	mWebView.saveState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
    	if (mWebView != null) {
    		mWebView.restoreState(state);
    	}
	}
	
	@Override
	public void onDestroy() {
		if (isFinishing()) {
			// Runs only when the activity is finishing, not when it is destroyed for a
			// configuration change, and passes the whole cache directory to
			// Utilities.deleteCacheFiles.
			Utilities.deleteCacheFiles(getCacheDir());
		}
		super.onDestroy();
	}
	
	/**
	 * Loads the web address entered by the user.
	 * @param v
	 * 	The view.
	 */
	public void loadWebAddress(View v) {
		String url = mWebAddress.getText().toString();
		// Empty input is ignored, and the keyboard is hidden only after a load.
		if (!Utilities.isNullOrEmpty(url)) {
			loadWebAddress(url);
			dismissKeyboard();
		}
	}
	
	private void loadWebAddress(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		// Writes the address with its scheme back into the field, so the user sees what was
		// loaded.
		mWebAddress.setText(url);
    	mWebView.loadUrl(url);
    	mWebView.setVisibility(View.VISIBLE);
    	mInstructionsView.setVisibility(View.GONE);
    	mPrint.setClickable(true);
	}
	
	/**
	 * Initiates the printing process.
	 * @param v
	 * 	The view.
	 */
	public void printWebsite(View v) {
		try {
			//Capture the web page as a jpg.
			String fileExtension = "jpg";
	    	// The bitmap takes the picture's full width and height, and the picture is drawn into
	    	// it through a Canvas.
	    	Picture picture = mWebView.capturePicture();
	        Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
	        picture.draw(new Canvas(bitmap));

	        //Write the jpg to the cache directory.
	        String filename = UUID.randomUUID().toString() + "." + fileExtension;
	        File tempFile = new File(getCacheDir(), filename);
	        tempFile.createNewFile();
	        
	        FileOutputStream fs = new FileOutputStream(tempFile);
	        OutputStream outputStream = new BufferedOutputStream(fs);
	        // JPEG at quality 95 of 100; the finally block closes the streams even if compress
	        // throws.
	        try {
	        	bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
	        	outputStream.close();
	        } finally {
	        	fs.close();
	        	outputStream.close();
	        }
	        
	        //Use part of the web address as the file name.
	        URL url = new URL(mWebView.getUrl());
	        String docName = url.getHost().replace("www.", "");
        	
        	//Create a print context using the cached file.
        	PrintContext ctx = new PrintContext();
        	ctx.setDocumentName(docName + "." + fileExtension);
        	ctx.setDocumentPath(tempFile.toString());
        	
        	// Marked as a cache file and given its extension and a MIME type from MimeTypeMap,
        	// which is image/jpeg for jpg.
        	ctx.setIsCacheFile(true);
        	ctx.setFileExtension(fileExtension);
        	
        	String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        	ctx.setMimeType(mimeType);
        	
        	// A new bundle, so only the print context is passed on and none of this activity's own
        	// extras.
        	Bundle extras = new Bundle();
        	extras.putParcelable(PrintContext.EXTRAS_KEY_PARCEL, ctx);
			
        	// Navigate to the print method selection activity.
			mActivityMediator.transitionToActivity(PrintMethodSelectionActivity.class, extras);
		} catch (Exception err) {
			// Any failure in capture, file writing or URL parsing goes to the mediator's error
			// handling, and no navigation happens.
			mActivityMediator.onError(err);
		}
	}
	
	public void dismissKeyboard() {
    	//Hide the keyboard so user can interact with the web view.
		InputMethodManager imm = (InputMethodManager) BreezyApplication.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Uses the application's input method service with the address field's window token.
    	imm.hideSoftInputFromWindow(mWebAddress.getWindowToken(), 0);
	}
	
	@Override
	public void onBackPressed() {
		// Back always finishes the activity; it does not step back through the web view's history.
		finish();
	}
	
	class PrintWebsiteWebViewClient extends WebViewClient {
		
		/**
		 * Loading this address does not show the busy dialog.
		 */
		private static final String BLANK_URL = "about:blank";
		
		private Handler mHandler;
		
		/**
		 * Holds the handler from the latest authentication request; the dialog's buttons proceed
		 * with it or cancel it.
		 */
		private HttpAuthHandler mAuthHandler;
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, final String host, String realm) {
			Logger.log(Log.DEBUG, TAG, "received http auth request");
			
			//Wait for user decision.
			mAuthHandler = handler;
			
			// The request waits for the user's choice in the dialog, and the busy dialog from
			// onPageStarted stays up meanwhile.
			showAuthenticationDialog();
		}
		
		@Override
		public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
			Logger.log(Log.DEBUG, TAG, "received login request");
			super.onReceivedLoginRequest(view, realm, account, args);
		}
	
		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) {
			Logger.log(Log.DEBUG, TAG, "page started: " + url);
			if (!url.equals(BLANK_URL)) {
				// Paired with the dismiss in onPageFinished.
				mActivityMediator.showBusyDialog();
			}
		}
		
		@Override
		public void onPageFinished(WebView webView, String url) {
			Logger.log(Log.DEBUG, TAG, "page finished: " + url);
			mActivityMediator.dismissBusyDialog();
			
			// The content probably won't fill the screen so request the focus to put 
			// the content in the top left region of the screen.
			webView.requestFocus(View.FOCUS_DOWN);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every link in this same WebView and returns true, so navigation stays in the
			// activity.
			mWebView.loadUrl(url);
		    return true;
		}
		
		private void showAuthenticationDialog() {
			LayoutInflater factory = LayoutInflater.from(PrintWebsiteActivity.this);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
			// Holo dark dialog whose custom layout supplies the username and password fields read
			// below.
			AlertDialog dialog = new AlertDialog.Builder(PrintWebsiteActivity.this, AlertDialog.THEME_HOLO_DARK)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.authentication_required)
				.setView(textEntryView)
				.setPositiveButton(R.string.btn_sign_in, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								EditText usernameInput = (EditText) textEntryView.findViewById(R.id.username_edit);
							    EditText passInput = (EditText) textEntryView.findViewById(R.id.password_edit);
							    
							    String username = usernameInput.getText().toString();
							    String pass = passInput.getText().toString();
							    
							    // With an empty username or password the request is cancelled, as with
							    // the negative button, and the busy dialog is dismissed.
							    if (!Utilities.isNullOrEmpty(username) && !Utilities.isNullOrEmpty(pass)){
									mAuthHandler.proceed(username, pass);
							    } else {
							    	mAuthHandler.cancel();
							    	mActivityMediator.dismissBusyDialog();
							    }
								
								dialog.dismiss();
							}
						})
				.setNegativeButton(android.R.string.no, 
						new DialogInterface.OnClickListener() {
							// The negative button and a cancel by back or an outside touch both
							// cancel the request and dismiss the busy dialog.
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								mAuthHandler.cancel();
								mActivityMediator.dismissBusyDialog();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						mActivityMediator.dismissBusyDialog();
						mAuthHandler.cancel();
						dialogInterface.dismiss();
					}
				})
				.create();
			
			dialog.show();
		}
	}
}
