/*
 * A Purchasable page-credit product that carries a quantity and a digital-good id, which it
 * reports as its product id. Parceling is written by hand: the superclass writes and reads its
 * part first, then this class appends the id string and the quantity int.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PageCreditGoods extends Purchasable {
	
	public static final Parcelable.Creator<PageCreditGoods> CREATOR = new Parcelable.Creator<PageCreditGoods>() {
		
        public PageCreditGoods createFromParcel(Parcel source) {
            return new PageCreditGoods(source);
        }

        public PageCreditGoods[] newArray(int size) {
            return new PageCreditGoods[size];
        }
    };	

    protected PageCreditGoods() {
    	super();
    }
    
    /**
     * Reads the superclass part first, then the string and the int in exactly the order
     * writeToParcel writes them; changing one order without the other misreads the parcel.
     */
    protected PageCreditGoods(Parcel p) {
    	super(p);
    	android_digital_good_id = p.readString();
    	quantity = p.readInt();
    }

	private int quantity;
	
    public int getQuantity () {
        return quantity;
    }
    
	private String android_digital_good_id;

	@Override
	public String getProductId() {
		return android_digital_good_id;
	}
	
	@Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    	dest.writeString(android_digital_good_id);
    	dest.writeInt(quantity);
    }	
}
