package com.pelrinex.android.views;

/**
 * The interface for managing PrintOptionsView 
 */
public interface IPrintOptionsView extends IBaseViewMediator {
	
	
}
