/*
 * Empty marker interface, extended by IBasePresenter and IPrintSummaryPresenter.
 */
package com.pelrinex.android.presenters;

public interface IDataServicePresenter {}
