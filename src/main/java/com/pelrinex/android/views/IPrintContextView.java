package com.pelrinex.android.views;

import com.pelrinex.api.models.PrintContext;

/**
 * General interface for accessing the currently active PrintContext
 */
public interface IPrintContextView extends IBaseViewMediator {
	/**
	 * Gets the PrintContext 
	 * @return The current print context
	 */
	PrintContext getPrintContext();
}
