package com.pelrinex.android.util;

/**
 * listener that is notified if back or home navigation is selected
 */
public interface NavigationListener
{
       /**
        * Called when back navigation is selected.
        */
       public void navigateBack();

       public void navigateHome();
}
