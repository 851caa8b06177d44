/*
 * Lets the user pick a printer from a list and passes the choice to a presenter, which calls back
 * into navigateToSelectPrintOptions to open print options with that printer set in the print
 * context. The list comes from the selected location's printers when the print context has a
 * location. Otherwise the presenter fetches either the user's own printers or company printers,
 * chosen by a boolean intent extra; in company mode a search box filters the list. The presenter
 * survives configuration changes as the non-configuration instance, with its view detached and
 * reattached, while the "no printers" state and the checked row go into the instance state bundle.
 */
package com.pelrinex.android;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrinex.android.controls.BreezyWebView;
import com.pelrinex.android.presenters.SelectPrinterPresenter;
import com.pelrinex.android.views.ISelectPrinterView;
import com.pelrinex.api.models.PrintContext;
import com.pelrinex.api.models.Printer;

import roboguice.inject.InjectView;

public class SelectPrinterActivity extends PrintContextActivity implements
        ISelectPrinterView {
    /**
     * Boolean intent extra read by isMyPrinters: true shows the user's own printers, while false
     * or absent shows company printers with the search box.
     */
    public static final String GET_MY_PRINTERS_EXTRAS_KEY = "com.pelrinex.android.SelectPrinterActivity.getMyPrinters";
    private static final String KEY_STATE_SHOW_NO_PRINTERS = "com.pelrinex.android.SelectPrinterActivity.KEY_STATE_SHOW_NO_PRINTERS";
    private static final String KEY_STATE_PRINTER_SELECTION = "com.pelrinex.android.SelectPrinterActivity.KEY_STATE_PRINTER_SELECTION";
    private static final String NO_PRINTERS_URL = "http://info.printvendor.example/print-at-work-for-enterprise";
    /**
     * Replaced on every showPrinters call and null until the first list arrives, which is why the
     * text watcher checks it before filtering.
     */
    private ArrayAdapter<Printer> mPrinterAdapter;

    private SelectPrinterPresenter mPresenter;
    
    /**
     * Raised while a restored checked row is reapplied, so any item click delivered during that
     * work is ignored rather than sent to the presenter.
     */
    private boolean mIgnoreItemClicks;

    @InjectView(android.R.id.list)
    private ListView mPrinterListView;

    @InjectView(R.id.no_my_printers)
    private View mNoMyPrinters;

    @InjectView(R.id.no_my_company_printers_web_view)
    private BreezyWebView mNoMyCompanyPrinters;

    @InjectView(R.id.printer_list)
    private View mPrinterList;

    @InjectView(R.id.txt_search)
    private EditText mSearch;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_printer_activity_layout);

        // The watcher is attached before any adapter exists; typing does nothing until
        // showPrinters creates one, and that text is then reapplied there.
        mSearch.addTextChangedListener(mFilterTextWatcher);
        
        WebSettings settings = mNoMyCompanyPrinters.getSettings();

        // These settings are applied before loadUrl, so the page first renders with JavaScript,
        // overview mode and zoom already in effect.
        settings.setJavaScriptEnabled(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        mNoMyCompanyPrinters.loadUrl(NO_PRINTERS_URL);
    }

    private boolean isMyPrinters() {
        // Requires the launching intent to carry an extras bundle; a missing key reads as false,
        // which selects the company-printer mode.
        return getIntent().getExtras().getBoolean(GET_MY_PRINTERS_EXTRAS_KEY);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mPrinterListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        if (mIgnoreItemClicks)
                            return;

                        Printer selectedPrinter = null;
                        // The checked position is used, not the clicked one; when nothing is
                        // checked this is negative, and the presenter receives a null printer.
                        int itemPosition = mPrinterListView.getCheckedItemPosition();
                        if (itemPosition >= 0) {
                            selectedPrinter = (Printer) mPrinterListView
                                    .getAdapter().getItem(itemPosition);
                        }

                        mPresenter.selectPrintOptions(selectedPrinter);
                    }
                });
        
        // Only company mode shows the search box and turns on the list's text filter.
        if (!isMyPrinters()) {
            mSearch.setVisibility(View.VISIBLE);
            mPrinterListView.setTextFilterEnabled(true);
        }

        // A presenter retained from before a configuration change is reused, so its state and any
        // fetch are not restarted. A new presenter picks its source in this order: the location's
        // printers, then the user's own printers, then company printers.
        mPresenter = (SelectPrinterPresenter) getLastNonConfigurationInstance();
        if (mPresenter == null) {
            mPresenter = new SelectPrinterPresenter(this);

            if (getPrintContext().getSelectedLocation() != null) {
                Printer[] printers = getPrintContext().getSelectedLocation()
                        .getPrinters();
                // Cached on the presenter so that after a configuration change the list can be
                // redrawn from getLastPrinters without fetching again.
                mPresenter.setLastPrinters(printers);
                showPrinters(printers);
            } else if (isMyPrinters()) {
                mPresenter.getMyPrinters();
            } else {
                mPresenter.getMyCompanyPrinters();
            }
        } else {
            // Reattaches the view that onRetainNonConfigurationInstance cleared to null before the
            // old activity went away.
            mPresenter.setView(this);
            if (mPresenter.getLastPrinters() != null)
                showPrinters(mPresenter.getLastPrinters());
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Clear out anything that shouldn't be retained across
        // configuration changes.
        mPresenter.setView(null);

        return mPresenter;
    }

    @Override
    public void showNoPrinters() {

        if (isMyPrinters()) {
            showNoMyPrinters();
        } else {
            showNoMyCompanyPrinters();
        }

    }

    private void showNoMyPrinters() {
        mNoMyCompanyPrinters.setVisibility(View.GONE);
        mNoMyPrinters.setVisibility(View.VISIBLE);
        mPrinterList.setVisibility(View.GONE);
    }

    private void showNoMyCompanyPrinters() {
        mNoMyCompanyPrinters.setVisibility(View.VISIBLE);
        mNoMyPrinters.setVisibility(View.GONE);
        mPrinterList.setVisibility(View.GONE);
    }

    @Override
    public void showPrinters(Printer[] printers) {
        mActivityMediator.dismissBusyDialog();

        // A new adapter replaces the old one each time, which drops the previous filter and
        // checked row.
        mPrinterAdapter = new ArrayAdapter<Printer>(this,
                R.layout.printers_textview_layout, printers);
        mPrinterListView.setAdapter(mPrinterAdapter);
        
        // Reapply any search text to the new adapter.
        CharSequence text = mSearch.getText();
        if (!TextUtils.isEmpty(text)) {
            // For example, if "lab" was typed before a refetch, the new list is filtered to "lab"
            // again instead of showing every printer.
            mPrinterAdapter.getFilter().filter(text.toString());      
        }
    }
    
    private TextWatcher mFilterTextWatcher = new TextWatcher() {
        
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
                
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mPrinterAdapter != null) {
                // Filtering matches against each printer's toString and shifts positions. Checked
                // choices are cleared so an old position cannot point at a different printer.
                mPrinterAdapter.getFilter().filter(s);
                mPrinterListView.clearChoices();
            }
        }
    };

    @Override
    public void navigateToSelectPrintOptions(Printer selectedPrinter) {
        // The print context is reread from the intent parcel and given the chosen printer. It is
        // then put back into the extras under the same key, so the next activity gets the
        // selection along with the other original extras.
        PrintContext printContext = (PrintContext) getIntent().getParcelableExtra(PrintContext.EXTRAS_KEY_PARCEL);
        printContext.setSelectedEndpoint(selectedPrinter);
        
        Bundle extras = getIntent().getExtras();
        extras.putParcelable(PrintContext.EXTRAS_KEY_PARCEL, printContext);
        mActivityMediator.transitionToActivity(PrintOptionsActivity.class, extras);
    }

    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Store whether the "no printers" message is displayed.
        boolean showNoPrinters = mNoMyPrinters.getVisibility() == View.VISIBLE
                || mNoMyCompanyPrinters.getVisibility() == View.VISIBLE;
        state.putBoolean(KEY_STATE_SHOW_NO_PRINTERS, showNoPrinters);

        // Only a real checked position is stored, so on restore a missing key reads as -1, meaning
        // no selection.
        int pos = mPrinterListView.getCheckedItemPosition();
        if (pos != ListView.INVALID_POSITION) {
            state.putInt(KEY_STATE_PRINTER_SELECTION, pos);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Show the "no printers" message again if it was displayed.
        boolean showNoPrinters = savedInstanceState.getBoolean(KEY_STATE_SHOW_NO_PRINTERS);
        if (showNoPrinters)
            showNoPrinters();
        
        final int selectedPrinterIndex = savedInstanceState.getInt(KEY_STATE_PRINTER_SELECTION, -1);
        if (selectedPrinterIndex > -1) {
            mPrinterListView.clearFocus();

            // Posted so it runs after the current layout pass, when the list can take focus in
            // touch mode and scroll to and check the saved row.
            mPrinterListView.post(new Runnable() {
                @Override
                public void run() {
                    mIgnoreItemClicks = true;
                    mPrinterListView.requestFocusFromTouch();
                    mPrinterListView.setSelection(selectedPrinterIndex);
                    mPrinterListView.setItemChecked(selectedPrinterIndex, true);
                    mIgnoreItemClicks = false;
                }
            });


        }
    }

    public void installNowClicked(View v) {
        mPresenter.installNow();
    }
}
