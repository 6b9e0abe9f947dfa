/*
 * Enumerates the outcomes of a gateway session lookup. HttpsGatewayAPIUtils.getApiResponse reads
 * each constant's statusCode() and message() and copies them into a response.
 */
package com.calvodex.amp.restapi.entity;

/**
 * Each constant pairs a numeric status with its message; getGatewaySessionDetails treats only
 * OK's code as success.
 */
public enum HttpsGatewayAPIConstants {
    
    OK (50200,"Gateway Session Details Fetched Successfully"),
    INTERNALERROR(50500,"Internal error please check logs"),
    NOTFOUND(50404, "No Gateway Session details available for give jsession"),
    EMPTYJSESSIONSSO(50704,"JSessionIdSSO cookie was empty. Further operations are not performed"),
    NOJSESSION(50604,"No active JSession for this JSessionSSO cookie. The session associate with this cookie was invalidated");

    /**
     * Only the constructor assigns these two fields, so each constant's code and message stay
     * fixed.
     */
    private int statusCode;
    private String message ;

    private HttpsGatewayAPIConstants(int statusCode , String message){
        this.statusCode = statusCode;
        this.message = message;
    }

    public int statusCode(){
        return statusCode;
    }

    public String message(){
        return message;
    }

}
