/*
 * Data model for a print location: ids, name, availability, contact and address details, distance,
 * coordinates, a payment flag, and the printers and partner endpoints found there. There are no
 * setters, so values arrive only through field population, such as the CREATOR's call to
 * BaseModel.createInstance. isPrinterSelectionAllowed is the only derived value.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Location extends BaseModel {

    private int location_id; 
    
    public int getLocation_id() {
    	return location_id;
    }
    
    private int terms_of_service_id;
    
    public int getTerms_of_service_id() {
    	return terms_of_service_id;
    }
    
    private String name;

    public String getName() {
        return name;
    }
    
    private String availability;

    public String getAvailability() {
        return availability;
    }
    
    private String contact_firstname;
    
    public String getContact_firstname() {
        return contact_firstname;
    }
    
    private String contact_lastname;

    public String getContact_lastname() {
        return contact_lastname;
    }
    
    private String contact_email;

    public String getContact_email() {
        return contact_email;
    }

    private String contact_phone;

    public String getContact_phone() {
        return contact_phone;
    }
    
    private String address_line1; 

    public String getAddress_line1() {
        return address_line1;
    }
    
    private String address_line2;

    public String getAddress_line2() {
        return address_line2;
    }
    
    private String address_city;
    
    public String getAddress_city() {
        return address_city;
    }
    
    private String address_state;

    public String getAddress_state() {
        return address_state;
    }
    
    private String address_zip;

    public String getAddress_zip() {
        return address_zip;
    }
    
    /**
     * Held as a String, unlike the double coordinates, so callers must parse it before doing any
     * arithmetic on it.
     */
    private String distance_meters;
    
    public String getDistance_meters() {
        return distance_meters;
    }
    
    /**
     * An unset coordinate reads as 0.0, which cannot be told apart from a real zero latitude or
     * longitude.
     */
    private double address_latitude;

    public double getAddress_latitude() {
        return address_latitude;
    }

    private double address_longitude;

    public double getAddress_longitude() {
        return address_longitude;
    }
    
    private boolean requires_payment;
    
    public boolean isRequires_payment() {
    	return requires_payment;
    }
    
    /**
     * May be null; getPrinters returns this same array object, so changes made to its elements
     * through the getter affect this location.
     */
    private Printer[] printers;
    
    public Printer[] getPrinters() {
        return printers;
    }
    
    private PartnerEndpoint[] partner_endpoints;
    
    public PartnerEndpoint[] getPartnerEndpoints() {
    	return partner_endpoints;
    }
    
    /**
     * True only when printers is non-null and has at least one entry. For example, null gives
     * false, an empty array gives false, and one printer gives true. Partner endpoints are not
     * considered.
     */
    public boolean isPrinterSelectionAllowed () {
        return getPrinters() != null && getPrinters().length != 0;
    }
    
    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {

        @Override
        public Location createFromParcel(Parcel in) {
            return createInstance(in, Location.class);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}
