/*
 * Gives the welcome wizard its cache directory and asset manager.
 */
package com.pelrinex.android.views;

import android.content.res.AssetManager;

import java.io.File;

public interface IWelcomeWizardView extends IBaseViewMediator {
	File getCacheDir();
	AssetManager getAssestManager();
}
