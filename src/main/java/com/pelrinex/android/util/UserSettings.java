/*
 * Stores the unconsumed-products flag and the API token in the private breezy_pref shared
 * preferences through one lazily created instance. Each setter writes through a shared editor and
 * commits immediately, while getters read straight from the preferences with defaults.
 */
package com.pelrinex.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps track of user saved settings to shared preferences.
 *
 */
public class UserSettings
{
    private static final boolean HAS_UNCNOSUMED_PRODUCTS_DEFAULT = false;
    private static final String API_TOKEN = "boobaa";
    private static final String HAS_UNCNOSUMED_PRODUCTS = "has_unconsumed_products";
    private static final String SHARED = "breezy_pref";

    private SharedPreferences mSharedPref;
    private SharedPreferences.Editor mEditor;

    private static UserSettings _instance;

    private UserSettings( Context context )
    {
        mSharedPref = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
        mEditor = mSharedPref.edit();
    }

    /**
     * The first caller's context opens the preferences; contexts passed on later calls are
     * ignored.
     */
    public static UserSettings getInstance( Context context )
    {
        if( _instance == null )
            _instance = new UserSettings( context );

        return _instance;
    }

    //Setters
    public void setHasUncnosumedProducts( boolean hasUncnosumedProducts )
    {
        mEditor.putBoolean( HAS_UNCNOSUMED_PRODUCTS, hasUncnosumedProducts );
        mEditor.commit();
    }

    //Getters
    public boolean hasUncnosumedProducts()
    {
        // Returns false until a value has been stored.
        return mSharedPref.getBoolean(HAS_UNCNOSUMED_PRODUCTS, HAS_UNCNOSUMED_PRODUCTS_DEFAULT );
    }

    //custom methods

    /**
     * Resets all settings to their default values
     */
    public void resetToDefaults()
    {
        //set default settings
        setHasUncnosumedProducts( HAS_UNCNOSUMED_PRODUCTS_DEFAULT );
        // Only the products flag is reset; the stored token is untouched.
        mEditor.commit();

        //Note: no need to reset the api token
    }

    public String getToken() {
        // Returns an empty string when no token has been saved.
        return mSharedPref.getString(API_TOKEN, "");
    }

    public void setToken( String token ) {
        mEditor.putString( API_TOKEN, token );
        mEditor.commit();
    }

}
