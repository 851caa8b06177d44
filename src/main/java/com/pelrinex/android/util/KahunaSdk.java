/*
 * Wraps one nested interface of event name strings, whose fields are implicitly public, static and
 * final.
 */
package com.pelrinex.android.util;

/**
 * Holds the interface that defines kahuna event names.
 */
public class KahunaSdk {

	/**
	 * Each name and value matches Constants.KahunaEventNames one for one, so both copies must
	 * change together. For example, HOME_VIEW is HomeView in each.
	 */
	public interface KahunaEventNames {
		/**
		 * INTENT_FILTER_VIEW_ACTION ends in an equals sign and a space, ready for an action string
		 * to be appended, so X would give IntentFilterActivity action = X.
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
