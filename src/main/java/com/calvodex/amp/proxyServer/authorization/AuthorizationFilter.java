package com.calvodex.amp.proxyServer.authorization;

import com.calvodex.amp.pam.AMPPAMConnector;
import com.calvodex.amp.proxyServer.utils.GatewayServerCustomPropertyUtils;
import com.calvodex.amp.proxyServer.utils.GatewayServerLogger;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthorizationFilter {
    private static Logger logger = Logger.getLogger(AuthorizationFilter.class.getName());
    private static GatewayServerLogger gatewayServerLogger = GatewayServerLogger.getInstance();

    /**
     * Threshold in minutes, read once when the class loads; it is compared with whole elapsed
     * minutes.
     */
    private static final Long ACCESS_TIME_THRESHOLD = GatewayServerCustomPropertyUtils.getAuthorizationFilterThreshold();

    /**
     *
     * @param userId - LoggedIn user associated to this request's session
     * @param resourceId - ResourceID associated with this request.
     * @return - Boolean value.
     * Get the latest success time for this access check. If the difference is <=  threshold avoid share check, for > threshold do share check. If share check is success, update the checked time. If failure, server an access denied response page.
     */
    public static boolean doFilter(Long userId, Long resourceId) {
        gatewayServerLogger.log(logger, "Entering Authorization doFilter method- userId: " + userId + " resourceId: " + resourceId);
        // With no stored time the mapper returns 1 ms, so the gap is roughly the whole epoch in
        // minutes and a check always runs.
        Long differenceInMinutes = getShareCheckedDifference(userId, resourceId);

        // Strictly greater: with a threshold of 5, the check runs again only after 6 whole
        // minutes, since partial minutes are dropped.
        if (differenceInMinutes > ACCESS_TIME_THRESHOLD) {
            boolean isResourceAccessible;
            try { /* Access Check */
                isResourceAccessible = AMPPAMConnector.ampPamAccess.isHttpsResourceAccessible(resourceId, userId);
            } catch (Exception ex) { /* If an exception occurs treat the resource as not accessible */
                // An error during the lookup counts as a denial, so it also clears the stored
                // time.
                isResourceAccessible = false;
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }

            if (isResourceAccessible) {
                /* Do a success task. And server the request. */
                gatewayServerLogger.log(logger, "Authorization doFilter method isResourceAccessible- " + isResourceAccessible);
                doShareCheckSuccessTask(userId, resourceId);
                return true;
            } else {
                /* Do a failure task. And server unauthorized response */
                gatewayServerLogger.log(logger, "Authorization doFilter method isResourceAccessible- " + isResourceAccessible);
                // Clearing the time makes the next request for this user and resource run the
                // check again.
                doShareCheckFailureTask(userId, resourceId);
                return false;
            }
        }
        // Served from the stored time, which is not refreshed here, so the window counts from the
        // last real check.
        gatewayServerLogger.log(logger, "Authorization doFilter method isResourceAccessible- " + true);
        return true;
    }

    /* Remove previous successful access checked timing if the current check fails */
    private static void doShareCheckFailureTask(Long userId, Long resourceId) {
        AuthorizationMapper.getInstance().removeShareCheckedTime(userId, resourceId);
    }

    private static void doShareCheckSuccessTask(Long userId, Long resourceId) {
        AuthorizationMapper.getInstance().updateShareCheckedTime(userId, resourceId);
    }

    private static Long getShareCheckedDifference(Long userId, Long resourceId) {
        Long lastShareCheckedTime = AuthorizationMapper.getInstance().getLastShareCheckedTime(userId, resourceId);
        Long currentTime = System.currentTimeMillis();
        return TimeUnit.MILLISECONDS.toMinutes(currentTime - lastShareCheckedTime);
    }

}
