/*
 * Parses a comma-separated list of resource ids from the html manipulation property and answers
 * whether a given id is in it. initialize must run, and find a non-empty property, before
 * hasResource is called, since the list stays null otherwise.
 */
package com.calvodex.amp.proxyServer.responsehandler;

import com.calvodex.amp.proxyServer.utils.GatewayServerCustomPropertyUtils;
import com.calvodex.amp.proxyServer.utils.GatewayServerLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class ResponseProcessor {
    private static Logger logger = Logger.getLogger(ResponseProcessor.class.getName());
    private static GatewayServerLogger gatewayServerLogger =  GatewayServerLogger.getInstance();

    private static List<String> resource = null;
    private static boolean isInitialized = false;
    public static void initialize() {
        String resources = GatewayServerCustomPropertyUtils.getHtmlManipulationResources();
          if(resources != null && !resources.isEmpty()) {
            resources = resources.trim();
            // list will contain getId of resources
            String[] splittedResources = resources.split("\\s*,\\s*");
            resource = new ArrayList<String>(Arrays.asList(splittedResources));
            isInitialized = true;
            gatewayServerLogger.log(logger, "ResponseProcessor initialized");
        }
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static boolean hasResource(Long resourceId) {
        gatewayServerLogger.log(logger,"ResponseProcessor hasResource method. ResourceId- " + resourceId);
        // Ids are compared as decimal strings, so a configured "012" never matches 12.
        return  resource.contains(String.valueOf(resourceId));
    }
}
