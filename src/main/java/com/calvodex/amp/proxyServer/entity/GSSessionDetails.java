/*
 * Holds the connection id and resource URI of a gateway session; both stay null until set, and
 * GSInterceptorHandler joins them into a URL path.
 */
package com.calvodex.amp.proxyServer.entity;

public class GSSessionDetails 
{
    private String connectionId = null;
    private String resourceUri = null;
    
	public String getConnectionId() {
		return connectionId;
	}
	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}
	public String getResourceUri() {
		return resourceUri;
	}
	public void setResourceUri(String resourceUri) {
		this.resourceUri = resourceUri;
	} 
    
    

}
