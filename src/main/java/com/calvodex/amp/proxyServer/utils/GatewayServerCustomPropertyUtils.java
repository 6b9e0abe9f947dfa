/*
 * Reads the gateway's system properties once, when the class is initialized, and trims and parses
 * them into static fields that the getters hand out. Later changes to the underlying properties
 * are not seen, and a parse failure here stops the class from initializing, so every getter
 * becomes unusable.
 */
package com.calvodex.amp.proxyServer.utils;

import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

public class GatewayServerCustomPropertyUtils {
    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so a misspelt value
     * silently means false.
     */
    private static Boolean oldModelProperty = Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("https_gateway.legacy_mode.enable", "false").trim());
    /**
     * Long.parseLong and Integer.parseInt throw on non-numeric text, which surfaces as
     * ExceptionInInitializerError on first use of the class; the defaults are 1 here and 0 for the
     * server threshold.
     */
    private static Long authorizationFilterThresholdProperty = Long.parseLong(PasstrixliteUtil.getSystemProperty("https.gs.share_check_threshold", "1").trim());
    /**
     * Defaults to empty, which leaves ResponseProcessor uninitialized.
     */
    private static String htmlManipulationResourcesProperty = PasstrixliteUtil.getSystemProperty("https_gateway.html_manipulation.resources", "").trim();
    private static Integer gatewayServerThresholdProperty = Integer.parseInt(PasstrixliteUtil.getSystemProperty("https.gateway.server.threshold", "0").trim());
    /**
     * Read by GatewayServerLogger to decide whether its messages are written at all.
     */
    private static Boolean gatewayDebugProperty = Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("https_gateway.log_level.debug","false").trim());
    private static Boolean loadBalancerProperty = Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("https.gateway.server.loadBalancer.enabled","false").trim());
    private static Boolean contentSecurityPolicyProperty = Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("https.gateway.server.CSP_modify.enabled","false").trim());
    private static Boolean byPassCertificateValidation = Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("https.gateway.server.bypass_certificate_validation","false").trim());

    public static Boolean isOldModel(){
        return oldModelProperty;
    }

    public static Long getAuthorizationFilterThreshold(){
        return authorizationFilterThresholdProperty;
    }

    public static String getHtmlManipulationResources()   {
        return htmlManipulationResourcesProperty;
    }

    public static Integer getGatewayServerThreshold(){
        return gatewayServerThresholdProperty;
    }

    public static Boolean isGatewayDebug() {
        return gatewayDebugProperty;
    }

    public static Boolean isLoadBalancerEnabled() {
        return loadBalancerProperty;
    }

    public static Boolean isCSPHeaderModify(){
        return contentSecurityPolicyProperty;
    }

    public static Boolean isByPassCertificateValidation() {
        return byPassCertificateValidation;
    }
}
