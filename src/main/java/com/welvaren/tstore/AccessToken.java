/*
 * Holds an access token with its expiry as an absolute epoch-millisecond time, set directly or
 * derived from a count of seconds from now.
 */
package com.welvaren.tstore;

public class AccessToken {

    private String token = "";
    private String receipt = "";
    private long expiresAt = 0;
    private String extra = "";

    protected String name = "";
    protected String[] options = null;
    
	public String getToken() {
		return token;
	}
    
    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    /**
     * A null or "0" value leaves the expiry unchanged; "3600" sets it to the current time plus
     * 3,600,000 ms, and a non-numeric string throws NumberFormatException.
     */
    public void setExpiresInSeconds(String expiresInSec) {
        if (expiresInSec != null && !expiresInSec.equals("0")) {
            setExpiresAt(System.currentTimeMillis() + (Long.parseLong(expiresInSec) * 1000));
        }
    }

    public long getExpiresAt() {
        return expiresAt;
    }
    
    public void setToken(String token) {
        this.token = token;
    }

}
