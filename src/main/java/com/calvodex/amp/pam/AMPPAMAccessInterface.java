/*
 * Supplies default hooks for reaching resources through an HTTPS gateway. Each hook resolves a
 * resource id to its target connection, or checks access and port settings. Some defaults delegate
 * to proxy-server utilities. Others return neutral values such as true, false, null or -1 that an
 * implementation overrides.
 */
package com.calvodex.amp.pam;

import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.amp.proxyServer.AMPInterceptorUtil;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.amp.proxyServer.HttpsTargetConnectionUtil;
import com.calvodex.amp.proxyServer.TargetConnectionValidator;
import com.calvodex.amp.proxyServer.entity.GSSessionDetails;
import com.calvodex.amp.restapi.entity.HttpsGatewayAPIResponse;
import com.predic8.membrane.core.exchange.Exchange;

import java.util.function.Function;
import java.util.regex.Pattern;

public interface AMPPAMAccessInterface {
    default boolean isHttpsResourceAccessible(Exchange exchange, Long resourceId, Long userId) throws Exception {
        // Access is decided by AMPInterceptorUtil using the intercepted exchange together with the
        // resource and user ids.
        return AMPInterceptorUtil.isResourceAccessible(exchange, resourceId, userId);
    }

    default boolean isTargetConnectionValid(Long resourceId, String ssoId) throws Exception {
        // The resource id is first mapped to its target connection id, and that target, not the
        // resource, is checked against the SSO id.
        Long targetId = HttpsTargetConnectionUtil.getTargetIdFromResourceId(resourceId);
        return TargetConnectionValidator.isValid(targetId,ssoId);
    }

    default String getTargetUrl(Long resourceId) throws Exception {
        Long targetId = HttpsTargetConnectionUtil.getTargetIdFromResourceId(resourceId);
        return HttpsTargetConnectionUtil.getTargetUrl(targetId);
    }

    /**
     * By default every user is treated as holding the feature role.
     */
    default boolean isUserHasFeatureRole(Exchange exchange, Long resourceId, Long userId) throws Exception {
        return true;
    }
    default int getDefaultProxyPort(Boolean isSecure) {
        return HttpJumpServerUtil.getDefaultJumpServerPort(isSecure);
    }
    default Long getResourceIdFromGatewayConnectionId(String resourceId){
        // The id is parsed as a decimal long, so "15" gives 15L; non-numeric text throws
        // NumberFormatException.
        return Long.valueOf(resourceId);
    }
    default boolean isgatewayConnectionIdValid(String gatewayConnectionId, String ssoId, String orgAlphaNumId){
        // By default every gateway connection id is accepted, whatever the SSO id and organisation
        // id are.
        return true;
    }
    default Pattern getHttpsGatewayServerConnectionUrlPattern(){
        return null;
    }
    default GSSessionDetails createGatewaySession(Long resourceId, String jSessionId) throws Exception {
        return null;
    }
    default String getConnectionPathForFirstTime(Long resourceId){
        return null;
    }
    default Function<SelectQueryImpl,SelectQueryImpl> getResourceDetailsJoin(){
        return null;
    }
    default String getProxyResourceTable(){
        // This table and the column from getProxyResourceUrlcolumn name where a proxied resource's
        // URL is read by default.
        return "PTRX_TARGET_CONNECTION_DETAILS";
    }
    default String getProxyResourceUrlcolumn(){
        return "TARGET_URL";
    }
    /**
     * This overload has no exchange and, unlike the one above, denies access by default.
     */
    default boolean isHttpsResourceAccessible(Long resourceId, Long userId) throws Exception {
        return false;
    }
    default HttpsGatewayAPIResponse getHttpsGatewayConnectionDetails(Long jSessionId){
        return null;
    }
    default Function<SelectQueryImpl, SelectQueryImpl> getCurrentOrgDetailsJoin(){
        return null;
    }
    default String getCurrentOrgTable(){
        return null;
    }
    default int getNettyPort(){
        // -1 stands for no Netty port configured.
        return -1;
    }
}
