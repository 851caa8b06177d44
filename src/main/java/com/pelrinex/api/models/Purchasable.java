/*
 * Abstract base for purchasable items that holds a price and a name and leaves the product id to
 * subclasses. The Parcel constructor reads the fields in the order writeToParcel writes them, and
 * PurchasableType turns an integer code into an enum constant.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Purchasable extends BaseModel {

	public abstract String getProductId();

	private double price;
	private String name;

    protected Purchasable() {

    }
    /**
     * Must read price then name, the order writeToParcel writes them; changing one without the
     * other misaligns every value that follows.
     */
    protected Purchasable(Parcel in) {
        price = in.readDouble();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(price);
        dest.writeString(name);
    }

	public double getPrice() {
		return price;
	}

	public String getName() {
		return name;
	}

	public enum PurchasableType {
		PAGE_CREDITS,
		PAYMENT_PLAN,
		UNKNOWN;

		/**
		 * Out-of-range codes fall back to UNKNOWN instead of throwing: 1 gives PAYMENT_PLAN, while
		 * 3 or -1 gives UNKNOWN.
		 */
		public static PurchasableType valueOf(int i) {
			PurchasableType[] values = PurchasableType.values();
			if (i < 0 || i >= values.length)
				return UNKNOWN;
			return values[i];
        }
    }
    public static final Parcelable.Creator<Purchasable> CREATOR
            = new Parcelable.Creator<Purchasable>() {
        public Purchasable createFromParcel(Parcel in) {
            return createInstance(in, Purchasable.class);
        }

        public Purchasable[] newArray(int size) {
            return new Purchasable[size];
        }
    };
}
