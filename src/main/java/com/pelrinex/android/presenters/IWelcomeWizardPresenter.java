/*
 * Declares the welcome wizard's actions: install now, open the share demo, or go home.
 */
package com.pelrinex.android.presenters;

import com.pelrinex.android.views.IWelcomeWizardView;

public interface IWelcomeWizardPresenter extends IBasePresenter<IWelcomeWizardView> {

    void installNow();

    void openShareDemo();

    void openHomeView();
}
