package com.pelrinex.android.views;

/**
 * The interface for summary screen
 */
public interface ILocationSummaryView extends IPrintContextView {
}
