/*
 * Callback receiving the new header text whenever it changes.
 */
package com.pelrinex.android.util;

public interface OnHeaderTextChangedListener {
    void onHeaderTextChanged(String headerText);
}
