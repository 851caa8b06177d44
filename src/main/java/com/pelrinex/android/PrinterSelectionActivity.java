/*
 * Activity that only sets the printer selection layout on top of what BasePrintActivity provides.
 */
package com.pelrinex.android;

import android.os.Bundle;

public class PrinterSelectionActivity extends BasePrintActivity {

	public static String ACTION_MY_PRINTERS = "com.pelrinex.android.PrinterSelectionActivity.MY_PRINTERS";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printer_selection_activity_layout);
	}
}
