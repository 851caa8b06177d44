/*
 * Holds app-wide string constants for intent actions, extras, result values, keys, error messages
 * and screen event names, plus a compile-time build switch. The only logic is isGoPrintBuild,
 * which compares BUILD_CONFIG against one enum value, so its callers follow whatever BUILD_CONFIG
 * is set to.
 */
package com.pelrinex.android.util;

/**
 * Contains app-wide constants for keys and such
 */
public class Constants {

	public static final String APP_CONNECTOR_PROPERTY = "com.mobileiron.wrapped";
	public static final String ACTION_WRAPPED_AUTH = "com.pelrinex.android.mobileiron.AUTH";
	public static final String EXTRA_AUTH_RESPONSE = "com.pelrinex.android.EXTRA_AUTH_RESPONSE";
	public static final String RESULT_OK = "ok";
	public static final String RESULT_ERROR = "error";
		
	public static final String LICENSE_KEY = "YOUR_LICENSE_KEY";

	public static final String KAHUNA_KEY = "YOUR_KAHUNA_KEY";

	public static final String ZUBHIUM_KEY = "YOUR_ZUBHIUM_KEY";

	// build configuration switch
	public static final BuildConfig BUILD_CONFIG = BuildConfig.TEST;
	/**
	 * TEST, PROD and GO_PRINT are the three build variants, and BUILD_CONFIG selects exactly one
	 * of them.
	 */
	public enum BuildConfig {
		TEST, PROD, GO_PRINT
	}
	/**
	 * Returns true only when BUILD_CONFIG is GO_PRINT, so with the current TEST setting it returns
	 * false.
	 */
	public static boolean isGoPrintBuild(){
		return BUILD_CONFIG == BuildConfig.GO_PRINT;
	}
	
	// keys for intents
	public static final String EXTRA_TAB = "com.pelrinex.android.EXTRA_TAB";
	
	//error constants
	public static final String ERROR_INVALID_EMAIL = "Invalid email address";
	/**
	 * These error values are literal strings, not resource ids, so they do not vary with the
	 * device language.
	 */
	public static final String ERROR_IGNORED = "Ignored";
	public static final String ERROR_NO_CONFIG = "No Config";

	/**
	 * Kahuna event names
	 */
	public interface KahunaEventNames {
		/**
		 * Each name and value here matches KahunaSdk.KahunaEventNames one for one, so both copies
		 * must be edited together. INTENT_FILTER_VIEW_ACTION ends with an equals sign and a space
		 * so that an action string can be appended directly.
		 */
		String INTENT_FILTER_VIEW = "IntentFilterActivity";
		String INTENT_FILTER_VIEW_ACTION = "IntentFilterActivity action = ";
		String WELCOME_WIZARD_VIEW = "WelcomeView";
		String SIGN_IN_VIEW = "SignInView";
		String SIGN_UP_VIEW = "SignUpView";
		String TERMS_OF_SERVICE = "TermsOfServiceView";
		String HOME_VIEW = "HomeView";
		String MY_ACCOUNT_VIEW = "MyAccountView";
		String SELECT_PRINTER_VIEW = "SelectPrinterView";
		String FAX_VIEW = "FaxView";
		String FAX_SUMMARY_VIEW = "FaxSummaryView";
		/**
		 * BUY_FAX_PAGES sends AddCreditsView, so the event text differs from the constant's
		 * wording.
		 */
		String BUY_FAX_PAGES = "AddCreditsView";
		String HOW_TO_VIEW = "HowToView - Page 0";
		String RECENT_DOCUMENTS_VIEW = "RecentDocumentsView";
		String NEARBY_PRINTERS_VIEW = "NearbyPrintersView";
		String LOCATION_DETAILS_VIEW = "LocationInformationView";
		String PRINT_OPTIONS_VIEW = "PrintOptionsView";
		String PRINT_DOCUMENT = "PrintDocumentView";
		String PRINT_PICTURE_VIEW = "PrintPictureView";
		String PRINT_WEBSITE_VIEW = "PrintWebsiteView";
		String PRINT_SUMMARY_VIEW = "PrintSummaryView";
		String PRINT_METHOD_SELECTION_VIEW = "PrinterMethodSelectionView";
		String PRINT_SELECTION_VIEW = "PrinterSelectionView";
		String PRINT_FILE_CLICKED = "PrintFileClicked";
		String PRINT_PHOTO_CLICKED = "PrintPhotoClicked";
	}

}
