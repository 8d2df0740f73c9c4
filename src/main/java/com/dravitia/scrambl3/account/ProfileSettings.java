/*
 * Mutable holder for one VPN profile's label, username, session id, client key and certificate
 * type, which UserProfile fills through setters.
 */
package com.dravitia.scrambl3.account;

import com.dravitia.scrambl3.data.VpnType;

public class ProfileSettings implements Cloneable {
	
	/**
	 * This class never assigns sequence after its initializer, so every instance keeps -1.
	 */
	private long sequence = -1;
	private VpnType certType;
	private String label;
	private String username;
	private String password;
	private String userKey;
	private String clientKey;
	private String sessionId;
	
	public ProfileSettings() {

	}
	
	public long getSequence() {
		return sequence;
	}
	
	public void setCertType(VpnType certType) {
		this.certType = certType;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}
	
    public Object clone() {
    	return copy();
    }
    
    public VpnType getCertType() {
    	return certType;
    }
    
    public void setUsername(String username) {
    	this.username = username;
    }
    
    public String getPassword() {
    	return password;
    }
    
    public String getUserKey() {
    	return userKey;
    }
    
    public String getClientKey() {
    	return clientKey;
    }
    
    public String getUsername() {
    	return username;
    }
	
	/**
	 * Object.clone gives a shallow copy, so the copy shares the same String and VpnType
	 * references.
	 */
	public ProfileSettings copy() {
        try {
            return (ProfileSettings)super.clone();
        } catch (CloneNotSupportedException e) {
            /* can not happen */
            throw new AssertionError();
        }
	}

    /**
     * Equality rests on sequence alone; since every instance holds -1, any two ProfileSettings
     * compare equal.
     */
    public boolean equals(Object o) {
    	return (o != null && (o instanceof ProfileSettings) && sequence == ((ProfileSettings)o).getSequence());
    }
    
    public String toString() {
    	return label;
    }
}
