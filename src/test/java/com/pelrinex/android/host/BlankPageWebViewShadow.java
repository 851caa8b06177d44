/*
 * Takes effect only for tests whose Robolectric configuration lists this shadow; each WebView then
 * answers capturePicture with a new Picture on which nothing was drawn.
 */
package com.pelrinex.android.host;

import android.graphics.Picture;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host configuration: a stand-in for the web view's renderer, which this host does not have.
 * Robolectric's WebView shadow stays in place; capturePicture() records a blank page of the view's
 * measured size (its width stays 0 here, as setFrame goes to the missing web engine).
 */
@Implements(WebView.class)
public class BlankPageWebViewShadow extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        // With no drawing between beginRecording and endRecording, the Picture is empty and its
        // width and height are these measured values.
        picture.beginRecording(webView.getMeasuredWidth(), webView.getMeasuredHeight());
        picture.endRecording();
        return picture;
    }
}
