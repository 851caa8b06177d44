/*
 * Loads the help page, whose address comes from the help_url string resource, into the inherited
 * web view with JavaScript on and only vertical scrolling.
 */
package com.pelrinex.android.fragments;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.pelrinex.android.R;
import com.pelrinex.android.util.ActivityMediator;

public class HelpFragment extends WebViewFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Runs first so the inherited setup, including the link-handling client, is in place
        // before the page loads.
        super.onViewCreated(view, savedInstanceState);

        String url = getActivity().getResources().getString(R.string.help_url);
        
        final WebView webView = getWebView();
        
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.loadUrl(url);
    }
    
    @Override
    protected void createActivityMediator() {

        mActivityMediator = new ActivityMediator(getActivity());
    }
}
