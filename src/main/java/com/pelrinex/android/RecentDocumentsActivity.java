/*
 * Lists recently printed documents and pages through them by enlarging one request rather than
 * fetching offsets. The presenter is kept across configuration changes. A fresh one requests the
 * first mPageSize items from offset 0, and a reattached one replays its last result. Every result
 * arrives in setRecentDocuments, which appends to mRecentDocumentsArray and rebinds the list.
 * Refresh and load more clear that list and request again from 0, and the page size is saved in
 * the Bundle so a recreated screen keeps it.
 */
package com.pelrinex.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinex.android.controls.RecentDocumentsAdapter;
import com.pelrinex.android.presenters.RecentDocumentsPresenter;
import com.pelrinex.android.util.ActivityMediator;
import com.pelrinex.android.util.Constants;
import com.pelrinex.android.views.IRecentDocumentsView;
import com.pelrinex.api.models.RecentDocument;

import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * Activity to show recently printed documents.
 * 
 */
public class RecentDocumentsActivity extends BaseActivity implements IRecentDocumentsView
{
    // Views
    @InjectView(android.R.id.list)
    private ListView mRecentDocumentList;
    /**
     * Shown when a request fails or returns no documents.
     */
    private TextView emptyText;
    
    // Fields
    private ArrayList<RecentDocument> mRecentDocumentsArray;
    /**
     * Number of documents requested from offset 0: starts at 10 and rises by 10 with each load
     * more.
     */
    private int mPageSize;
    
    // Presenter
    private RecentDocumentsPresenter mRecentDocumentsPresenter;
    
    // Adapter
    private RecentDocumentsAdapter mRecentDocumentsAdapter;
    
    @Override
    protected void createActivityMediator()
    {
        mActivityMediator = new ActivityMediator(this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate. It starts at one page of 10 items and grows only through
        // "load more"; a recreated screen keeps the size it had.
        mPageSize = savedInstanceState == null ? 10 : savedInstanceState.getInt("pageSize", 10);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_documents_activity_layout);
        
        emptyText = (TextView) findViewById(R.id.emptyText);
        
        // A new empty list on every creation; a retained presenter's last result is added back
        // below.
        mRecentDocumentsArray = new ArrayList<RecentDocument>();
        
        // create presenter
        mRecentDocumentsPresenter = (RecentDocumentsPresenter) getLastNonConfigurationInstance();
        
        // With no retained presenter, a new one is created and the first page is requested.
        if (mRecentDocumentsPresenter == null)
        {
            mRecentDocumentsPresenter = new RecentDocumentsPresenter(this);
            // initial page size
            mRecentDocumentsPresenter.getRecentDocuments(0, mPageSize);
        }
        else
        {
            mRecentDocumentsPresenter.setView(this);
            // Replays the presenter's last result so the list reappears without a new request.
            if (mRecentDocumentsPresenter.getLastRecentlyPrinted() != null)
            {
                setRecentDocuments(mRecentDocumentsPresenter.getLastRecentlyPrinted());
            }
        }
    }
    
    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The header text depends on the build check, either release codes or recent documents.
        if (Constants.isGoPrintBuild())
        {
            mActivityMediator.setHeaderText(R.string.release_codes);
        }
        else
        {
            mActivityMediator.setHeaderText(R.string.recent_documents_header);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.recent_documents_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        //hide the about menu item.
        MenuItem about = menu.findItem(R.id.about);
        // Runs each time the menu is prepared, so the about item stays hidden; returning true
        // keeps the menu shown.
        if(about != null)
        {
            about.setVisible(false);
        }
        
        return true;
    }
    
    @Override
    public void onError(Exception e)
    {
        // The empty text is shown and the list is left as it is; the mediator handles the error
        // itself.
        emptyText.setVisibility(View.VISIBLE);
        mActivityMediator.onError(e);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        // Cleared only for refresh and load more: both re-request from offset 0, and
        // setRecentDocuments appends to this list.
        
        switch (item.getItemId())
        {
            case R.id.refresh:
                mRecentDocumentsArray.clear();
                mRecentDocumentsPresenter.getRecentDocuments(0, mPageSize);
                break;
            
            case R.id.load_more:
                // Need the original number of items plus the ten new ones to be added.
                mPageSize += 10; 
                mRecentDocumentsArray.clear();
                mRecentDocumentsPresenter.getRecentDocuments(0, mPageSize);
                break;
        }
        
        // Returns true for every item, including ids not handled above.
        return true;
    }
    
    @Override
    public void setRecentDocuments(RecentDocument[] result)
    {
        // A null result changes neither the empty text nor the list, but the adapter is still
        // rebound.
        if (result != null && result.length == 0)
            emptyText.setVisibility(View.VISIBLE);
        
        if (result != null && result.length > 0)
            emptyText.setVisibility(View.GONE);
        
        if (result != null)
        {
            for (RecentDocument document : result)
            {
                mRecentDocumentsArray.add(document);
            }
        }
        
        // A new adapter is built on each call over the same accumulated list.
        mRecentDocumentsAdapter = new RecentDocumentsAdapter(this, R.layout.recent_document_item,
                mRecentDocumentsArray);
        mRecentDocumentList.setAdapter(mRecentDocumentsAdapter);
        mRecentDocumentsAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // This key must match the one read at the start of onCreate.
        outState.putInt("pageSize", mPageSize);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        super.onRetainNonConfigurationInstance();
        // Detached so that results do not reach this instance; the next onCreate reattaches the
        // presenter with setView.
        mRecentDocumentsPresenter.setView(null);
        return mRecentDocumentsPresenter;
    }

}
