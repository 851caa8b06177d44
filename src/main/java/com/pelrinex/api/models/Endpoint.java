/*
 * Abstract print destination: subclasses supply the id and display name, while the nickname and
 * release-code flag are shared fields exposed through getters only.
 */
package com.pelrinex.api.models;

public abstract class Endpoint extends BaseModel {

    private String nickname;

    public abstract int getEndpointId();

    public abstract String getDisplayName();
    
    public String getNickname() {
    	return nickname;
    }

	public boolean getRequiresReleaseCode() {
		return requires_release_code;
	}
	
	private boolean requires_release_code;
}
