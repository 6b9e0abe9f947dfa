/*
 * Carries the ids, resource URL and first-time flag of a gateway session, built through the nested
 * Builder. The constructor and most setters are private, so callers outside the class fill values
 * only through Builder's chained methods. The one exception is orgId, whose setter is public.
 * Builder creates a single instance at construction, each chained call writes into it, and build
 * returns that same object.
 */
package com.calvodex.amp.proxyServer.entity;

public class GatewaySession {
    private Long sessionId;
    private Long resourceId;
    private Boolean isFirstTime;
    private String resourceUrl;
    private Long userId;
    private Long accountId;
    private Long orgId;
    /**
     * Private, so outside code reaches a GatewaySession only through Builder.
     */
    private GatewaySession(){

    }
    public Long getAccountId() {
        return accountId;
    }
    private void setAccountId(Long accountId) {
        this.accountId = accountId;
    }
    public Long getResourceId() {
        return resourceId;
    }

    private void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Unboxes the stored Boolean, so isFirstTime must have been set through the builder before
     * this is called, or the unboxing throws NullPointerException.
     */
    public boolean getFirstTime() {
        return isFirstTime;
    }

    private void setFirstTime(Boolean isFirstTime) {
        this.isFirstTime = isFirstTime;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    private void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public Long getSessionId() {
        return sessionId;
    }

    private void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getUserId() {
        return userId;
    }

    private void setUserId(Long userId) {
        this.userId = userId;
    }
    public Long getOrgId() {
        return this.orgId;
    }
    /**
     * Public, unlike the other setters, so orgId can still change after build.
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
    /**
     * Holds one GatewaySession from construction onward, and every chained setter returns this
     * builder so calls can be strung together.
     */
    public static class Builder{
        GatewaySession gatewaySessionInstance;
        public Builder(){
            gatewaySessionInstance = new GatewaySession();
        }
        public Builder resourceId(Long resourceId){
            gatewaySessionInstance.setResourceId(resourceId);
            return this;
        }
        public Builder isFirstTime(boolean isFirstTime){
            gatewaySessionInstance.setFirstTime(isFirstTime);
            return this;
        }
        public Builder resourceUrl(String resourceUrl){
            gatewaySessionInstance.setResourceUrl(resourceUrl);
            return this;
        }
        public Builder sessionId(Long sessionId){
            gatewaySessionInstance.setSessionId(sessionId);
            return this;
        }
        public Builder userId(Long userId){
            gatewaySessionInstance.setUserId(userId);
            return this;
        }
        public Builder accountId(Long accountId){
            gatewaySessionInstance.setAccountId(accountId);
            return this;
        }
        public Builder orgId(Long orgId){
            gatewaySessionInstance.setOrgId(orgId);
            return this;
        }
        /**
         * Returns the builder's own instance rather than a copy, so later calls on the same
         * builder change an already built session.
         */
        public GatewaySession build(){
            return gatewaySessionInstance;
        }
    }
}
