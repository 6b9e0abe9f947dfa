/*
 * Writes gateway debug messages at SEVERE level, each prefixed with a fixed marker, but only when
 * the debug property was true when the single shared instance was created. Callers pass their own
 * Logger, so output goes under the caller's logger name. Secrets are shortened and masked, and
 * request or response header dumps are limited to Referer, Origin, Host and Location.
 */
package com.calvodex.amp.proxyServer.utils;

import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Header;
import com.predic8.membrane.core.http.HeaderField;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GatewayServerLogger {
    private Logger logger = Logger.getLogger(GatewayServerLogger.class.getName());
    private boolean isLog = false;
    private String commonIdentifier = "##INGS- ";
    private static GatewayServerLogger instance = null;

    private GatewayServerLogger() {
        setIsLog();
    }

    /**
     * Creates the instance on the first call; its isLog flag is fixed from then on.
     */
    public static GatewayServerLogger getInstance(){
        if(instance == null) {
            instance = new GatewayServerLogger();
        }
        return instance;
    }

    private void setIsLog()  {
        isLog = GatewayServerCustomPropertyUtils.isGatewayDebug();
        if(!isLog)  {
            // This notice is written whenever debugging is off, not only when the property is
            // absent.
            logger.log(Level.SEVERE, "'https_gateway.log_level.debug' property was not found. So, the logs not printed.");
        }
    }

    public void log(Logger logger, String message) {
        log(logger, message, null);
    }

    public void logSecret(Logger logger, String secretIdentifier, String secret) {
        log(logger, secretIdentifier, secret);
    }

    /**
     * A null or empty secret falls back to the message alone, so the " - " separator appears only
     * with a masked secret.
     */
    private void log(Logger logger, String message, String secret) {
        if(isLog) {
            if (secret != null && !secret.isEmpty()) {
                logger.log(Level.SEVERE, commonIdentifier + message + " - " + maskSecret(secret));
            } else {
                logger.log(Level.SEVERE, commonIdentifier + message);
            }
        }
    }

    private String maskSecret(String secret) {
        if(secret == null)
            return null;

        // Keeps five characters when the secret is longer than 10, otherwise half rounded down: 12
        // characters give "abcde*****", and 6 give "abc*****".
        return secret.substring(0, secret.length() > 10 ? 5 : secret.length() / 2) + "*****";
    }

    private void logExchange(Logger logger, Header header) {
        if (isLog) {
            HeaderField[] headerFields = header.getAllHeaderFields();
            for(HeaderField field : headerFields) {
                if((field.getHeaderName().toString()).equalsIgnoreCase("Referer") || (field.getHeaderName().toString()).equalsIgnoreCase("Origin") ||
                        (field.getHeaderName().toString()).equalsIgnoreCase("Host") || (field.getHeaderName().toString()).equalsIgnoreCase("Location") ) {
                    // The message also gets the "##INGS- " marker from log, so header lines carry
                    // both markers.
                    log(logger, "##INGS " + field.getHeaderName().toString() +" - " + field.getValue());
                }
            }
        }
    }

    public void logResponseExchange(Logger logger, Exchange exchange) {
        log(logger, "Entering log response headers method");
        logExchange(logger, exchange.getResponse().getHeader());
    }

    public void logRequestExchange(Logger logger, Exchange exchange) {
        log(logger, "Entering log request headers method");
        logExchange(logger, exchange.getRequest().getHeader());
    }
}
