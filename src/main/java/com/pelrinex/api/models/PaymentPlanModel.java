/*
 * A Purchasable payment plan holding the plan id, tier, per-document and per-page fax credits,
 * value, frequency, the Android digital-good id used as its product id, and an on-device
 * encryption flag. Parceling is written by hand in two matched methods. The parcel constructor and
 * writeToParcel must handle the same fields, in the same order, after the superclass part.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentPlanModel extends Purchasable {
	
	public static final Parcelable.Creator<PaymentPlanModel> CREATOR = new Parcelable.Creator<PaymentPlanModel>() {
		
        public PaymentPlanModel createFromParcel(Parcel source) {
            return new PaymentPlanModel(source);
        }

        public PaymentPlanModel[] newArray(int size) {
            return new PaymentPlanModel[size];
        }
    };	

    public PaymentPlanModel() {
    	super();
    }
    
    /**
     * Reads six ints and then two strings, in the same order writeToParcel writes them: id, tier,
     * credits per document, fax credits, premium fax credits, value, frequency, then the
     * digital-good id.
     */
    public PaymentPlanModel(Parcel p) {
    	super(p);
        payment_plan_id = p.readInt();
        tier = p.readInt();
        credits_per_document = p.readInt();
    	fax_credits_per_page = p.readInt();
        premium_fax_credits_per_page = p.readInt();
    	value = p.readInt();
        frequency = p.readString();
        android_digital_good_id = p.readString();
    }
    
	/**
	 * The superclass writes first, so that the parcel constructor's super(p) consumes the leading
	 * part before the reads in this class.
	 */
	@Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(payment_plan_id);
        dest.writeInt(tier);
        dest.writeInt(credits_per_document);
        dest.writeInt(fax_credits_per_page);
        dest.writeInt(premium_fax_credits_per_page);
        dest.writeInt(value);
        dest.writeString(frequency);
        dest.writeString(android_digital_good_id);
    }
	
	private boolean encrypt_on_device;

    public boolean getEncryptOnDevice() {
        return encrypt_on_device;
    }
    
    private int payment_plan_id;
    
    public int getPaymentPlanId () {
        return payment_plan_id;
    }
    
    private int tier;
    
    public int getTier() {
        return tier;
    }
    
    private int credits_per_document;
    
    public int getCreditsPerDocument() {
        return credits_per_document;
    }
    
    private int fax_credits_per_page;
    
    public int getFaxCreditsPerPage () {
    	return fax_credits_per_page;
    }
    
    private int premium_fax_credits_per_page;
    
    public int getPremiumFaxCreditsPerPage () {
        return premium_fax_credits_per_page;
    }
    
    
    private int value;
    
    public int getValue() {
        return value;
    }
    
    private String frequency;
    
    public String getFrequency() {
        return frequency;
    }
    
    private String android_digital_good_id;
    
    /**
     * Returns the Android digital-good id, the same field PageCreditGoods reports as its product
     * id.
     */
    public String getProductId () {
        return android_digital_good_id;
    }
}
