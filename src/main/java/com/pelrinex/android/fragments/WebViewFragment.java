/*
 * Hosts a WebView whose client shows a busy dialog while pages other than about:blank load and can
 * apply a zoom by running JavaScript when a page finishes. The client also either loads clicked
 * links in place or drops them. It is a non-static inner class, so it reads the outer zoom,
 * allowLinks and mediator at each callback.
 */
package com.pelrinex.android.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrinex.android.R;
import com.pelrinex.android.util.ActivityMediator;

public class WebViewFragment extends BaseFragment {

    /**
     * Null until setZoom is called; while it is null, no zoom script runs.
     */
    private Float zoom;
    private boolean allowLinks;
    
    public WebViewFragment() {

        this(true);
    }

    public WebViewFragment(boolean allowLinks) {
        
        super(R.layout.webview_fragment_layout);

        this.allowLinks = allowLinks;
    }

    protected void setZoom(float zoom) {

        this.zoom = zoom;
    }
    
    protected WebView getWebView() {

        View view = getView();
        
        // Null before a view exists or after it is destroyed, so callers outside the view
        // callbacks must check it.
        return view != null ? (WebView)view.findViewById(R.id.web_view) : null;
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        
        WebView webView = getWebView();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewFragmentWebViewClient());
        
        //set background color to white
        view.setBackgroundColor(Color.WHITE);
        view.invalidate();        
    }
    
    @Override
    protected void createActivityMediator() {

        mActivityMediator = new ActivityMediator(getActivity());
    }

    class WebViewFragmentWebViewClient extends WebViewClient {

        private final String blankUrl = "about:blank";
        private final String zoomJavaScriptTemplate = "javascript:document.body.style.zoom={0};";
        
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {

            if (!url.equals(blankUrl)) {
                
                mActivityMediator.showBusyDialog();
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {

            mActivityMediator.dismissBusyDialog();

            if (zoom != null) {

                // For a zoom of 1.5 this yields javascript:document.body.style.zoom=1.5; which
                // loadUrl runs on the current page.
                String zoomJavaScript = zoomJavaScriptTemplate.replace("{0}", zoom.toString());
                webView.loadUrl(zoomJavaScript);    
            }
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
            if (allowLinks) {
                
                getWebView().loadUrl(url);    
            }
            
            // Returning true always stops the WebView from following the link itself; with
            // allowLinks the URL is loaded in this same view, otherwise the click has no effect.
            return true;
        }
    }
}
