/*
 * Lists the error and redirect pages the gateway can send, each pairing a Spring HttpStatus with a
 * source for its HTML body from GatewayResponseContent. Pages that need a per-request value, the
 * redirect target or the cookie names, are built by a Function and the rest by a Supplier. A
 * caller sets that value with setExtraStringForMessage on the current thread, then getHtmlBody
 * uses the Function when a value is present and the Supplier otherwise.
 */
package com.calvodex.amp.proxyServer.constants;

import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.http.HttpStatus;

public enum GatewayResponse {

    RATE_LIMIT(HttpStatus.BAD_REQUEST, GatewayResponseContent.getRateLimitHtml),
    AUTHENTICATION_FAILED(HttpStatus.BAD_REQUEST, GatewayResponseContent.getUnathenticatedHtml),
    EXCEPTION_HANDLING_REQUEST(HttpStatus.BAD_REQUEST, GatewayResponseContent.getExceptionInRequestHtml),
    EXCEPTION_HANDLING_RESPONSE(HttpStatus.BAD_REQUEST, GatewayResponseContent.getExceptionInResponseHtml),
    PERMANENT_REDIRECT(HttpStatus.MOVED_PERMANENTLY, GatewayResponseContent.get301Html),
    AUTHORIZATION_FAILED(HttpStatus.BAD_REQUEST, GatewayResponseContent.getUnathorizedHtml),
    PRODUCT_COOKIE(HttpStatus.BAD_REQUEST, GatewayResponseContent.getProductCookieResponseHtml),
    INVALID_SSL_CERTIFICATE(HttpStatus.NOT_IMPLEMENTED,GatewayResponseContent.getExceptionDuringRequestHtml),
    UNABLE_TO_LOAD_TRUSTSTORE(HttpStatus.NOT_IMPLEMENTED,GatewayResponseContent.getExceptionDuringLoadTrustStore),
    ;

    HttpStatus status;
    Supplier<String> getHtmlSupplier;
    Function<String, String> getHtmlFunction;
    /**
     * Enum constants are shared by all request threads, so the value is kept per thread: a value
     * set here stays for the later callers of that constant on the same thread; nothing here
     * clears it.
     */
    final ThreadLocal<String> extraStringForMessage = new ThreadLocal<>();

    public void setExtraStringForMessage(String extraStringForMessage){
        this.extraStringForMessage.set(extraStringForMessage);
    }

    public int getStatusCode(){
        return status.value();
    }
    public String getStatusMessage(){
        return status.getReasonPhrase();
    }

    /**
     * The overload is chosen by the declared type of the GatewayResponseContent field passed, so
     * each constant fills only one of the two HTML fields and the other stays null.
     */
    GatewayResponse(HttpStatus statusType, Function<String, String> getHtml){
        this.status = statusType;
        this.getHtmlFunction = getHtml;
    }

    GatewayResponse(HttpStatus statusType, Supplier<String> getHtml){
        this.status = statusType;
        this.getHtmlSupplier = getHtml;
    }

    public String getHtmlBody(){
        String extraStringForMessage = this.extraStringForMessage.get();
        // A constant built with a Function needs a value set on this thread first, and one built
        // with a Supplier needs none set.
        if(extraStringForMessage != null){
            return getHtmlFunction.apply(extraStringForMessage);
        } else {
            return getHtmlSupplier.get();
        }
    }
}
