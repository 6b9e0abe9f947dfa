/*
 * Rewrites https links to a target host inside a response body so they point at the host the
 * client originally sent in its Host header. It matches both the plain and the URL-encoded scheme
 * separator; failures and a null target host are only logged.
 */
package com.calvodex.amp.proxyServer.responsehandler;

import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Message;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HtmlProcessor {
    private static Logger logger = Logger.getLogger(HtmlProcessor.class.getName());

    //Only replaces the Host name with the Systems Gateway server Host Header NOT host name + path
    public static void replaceDomain(Exchange exchange, String targetHost) {
        Message response = exchange.getResponse();
        if(targetHost != null) {
            try {
                logger.log(Level.SEVERE, "########### Entered updateDomain method : ");
                String htmlBody = response.getBodyAsStringDecoded();
                String globalRegex = "\\s*https(://|%3A%2F%2F)" + targetHost;
                htmlBody = htmlBody.replaceAll(globalRegex, "https://" + exchange.getOriginalHostHeader());
                response.setBodyContent(htmlBody.getBytes(response.getCharset()));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while parsing html for updating Domain link - " + targetHost);
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
        } else {
            logger.log(Level.SEVERE, "Exception while parsing html for updating Domain link, Target Host was empty.");
        }
    }
}
