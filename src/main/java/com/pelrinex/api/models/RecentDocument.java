/*
 * Describes a recently submitted document: ids, page count, state, release code, name, error text,
 * fax number, print options, timestamps and target endpoint. Most getters return fields directly,
 * but the status comes from the nested DocumentState's name and the friendly name is URL-decoded
 * on every read. The CREATOR rebuilds instances from a Parcel through the inherited
 * createInstance.
 */
package com.pelrinex.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

public class RecentDocument extends BaseModel{

    private int document_id;
    private int page_count;

    /**
     * Inner state object whose name is exposed only through getDocument_status.
     */
    private class DocumentState {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
    private DocumentState document_state;
    private String release_code;
    private String friendly_name;
    private String error_message;
    private String adhoc_fax_number;
    private boolean watermarked;
    private boolean use_color;
    private boolean use_duplex;
    private Date created_at;
    private Date completed_at;
    private int endpoint_id;
    private int mData;

    public static final Parcelable.Creator<RecentDocument> CREATOR
            = new Parcelable.Creator<RecentDocument>() {
        public RecentDocument createFromParcel(Parcel in) {
            return createInstance(in, RecentDocument.class);
        }

        public RecentDocument[] newArray(int size) {
            return new RecentDocument[size];
        }
    };
    public int getDocument_id() {
        return document_id;
    }

    public int getPage_count() {
        return page_count;
    }

    public int getEndpoint_id() {
        return endpoint_id;
    }

    /**
     * Throws NullPointerException if document_state was never set.
     */
    public String getDocument_status() {
        return document_state.getName();
    }

    public String getRelease_code() {
        return release_code;
    }

    public String getFriendly_name() {
        String name = friendly_name;
        // name starts as the raw value, so the undecoded text is returned if decoding throws
        // UnsupportedEncodingException. For example, "Q3%20Report" becomes "Q3 Report" and a '+'
        // becomes a space. A malformed escape such as "%zz" raises IllegalArgumentException, which
        // this catch does not handle.
        try {
            name = URLDecoder.decode(friendly_name, "UTF-8");
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
        return name;
    }

    public String getError_message() {
        return error_message;
    }

    public String getAdhoc_fax_number() {
        return adhoc_fax_number;
    }

    public boolean isWatermarked() {
        return watermarked;
    }

    public boolean isUse_color() {
        return use_color;
    }

    public boolean isUse_duplex() {
        return use_duplex;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public Date getCompleted_at() {
        return completed_at;
    }

}
