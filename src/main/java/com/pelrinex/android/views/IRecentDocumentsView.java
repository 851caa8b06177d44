package com.pelrinex.android.views;

import com.pelrinex.api.models.RecentDocument;

/**
 * The interface for loading the recent documents view 
 */
public interface IRecentDocumentsView extends IBaseViewMediator {
	
	/**
	 * Supplies the documents to display.
	 */
	void setRecentDocuments(RecentDocument[] documents);

	/**
	 * Reports a failure while loading them.
	 */
	void onError(Exception ex);
}
