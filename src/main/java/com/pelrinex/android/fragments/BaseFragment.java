/*
 * Supplies the shared fragment lifecycle. A subclass's constructor fixes the layout, and
 * onCreateView first has the subclass build mActivityMediator and then inflates that layout. The
 * mediator then serves saved-state handling and getBaseView. Pause and resume only add debug
 * logging around the standard calls.
 */
package com.pelrinex.android.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.util.Logger;
import com.pelrinex.android.views.IBaseView;
import com.pelrinex.android.views.IBaseViewMediator;

import roboguice.fragment.RoboFragment;

public abstract class BaseFragment extends RoboFragment implements IBaseViewMediator {

    private int mLayoutId;
    protected ActivityMediator mActivityMediator;

    private static final String TAG = "BaseFragment";
    
    /**
     * layoutId is a layout resource that is inflated later, and it stays unchanged for the
     * fragment's life.
     */
    public BaseFragment(int layoutId) {
        mLayoutId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before inflation so that the mediator exists for onSaveInstanceState and
        // getBaseView, which use it without a null check.
        createActivityMediator();
        
        return inflater.inflate(mLayoutId, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        mActivityMediator.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {

        super.onPause();
        
        Logger.log(Log.DEBUG, TAG, "onPause raised in instance " + this.getActivity().getTaskId());
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();

        Logger.log(Log.DEBUG, TAG, "onResume raised in instance " + this.getActivity().getTaskId());
    }
    
    @Override
    public IBaseView getBaseView() {

        return mActivityMediator;
    }

    protected abstract void createActivityMediator();
}
