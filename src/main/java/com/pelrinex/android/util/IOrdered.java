package com.pelrinex.android.util;

/**
 * This interface defines that classes will have their order set externally.
 */
public interface IOrdered {
	/**
	 * Get the current order
	 * @return The order in which the object is in.
	 */
	int getOrder();
	
	/**
	 * Get a boolean value indicating if it is important to store the order of this object
	 * @return boolean whether or not the order should be obeyed
	 */
	boolean isOrdered();
	
	/**
	 * Used to set the order
	 * @param sortOrder The order to set the item to.
	 */
	void setOrder(int sortOrder);
}
