package com.pelrinex.api.models;

/**
 * Error Codes
 */
public class ErrorCodes {

    /**
     * An error occurred specific to an authentication request
     */
    public static final int AUTHENTICATION = 1;
    
    /**
     * An error occurred specific to an authorization request
     */
    public static final int AUTHORIZATION = 2;
    
    /**
     * An error occurred that failed some sort of data validation rule
     */
    public static final int VALIDATION = 3;

    /**
     * An unknown error occurred
     */
    public static final int UNKNOWN = 4;
}
