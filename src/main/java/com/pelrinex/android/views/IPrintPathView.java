package com.pelrinex.android.views;

/**
 * The interface for printing the view 
 */
public interface IPrintPathView extends IBaseViewMediator {
		
}
