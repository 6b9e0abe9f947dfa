/*
 * Serves as the handler for single-session gateway access. init prepares ResponseProcessor.
 * createConnection first asks SingleSessionUtils to open a connection. Only when that succeeds
 * does it clear the current user's cached authorization data, record the share check time and
 * fetch the first-time connection path. Otherwise it returns an empty string. getConnectionDetails
 * and getInterceptorInstance delegate to SingleSessionUtils and SingleSessionInterceptor.
 */
package com.calvodex.amp.proxyServer.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.amp.pam.AMPPAMConnector;
import com.calvodex.amp.proxyServer.authorization.AuthorizationMapper;
import com.calvodex.amp.proxyServer.interceptor.SingleSessionInterceptor;
import com.calvodex.amp.proxyServer.interfaces.InterceptorHandler;
import com.calvodex.amp.proxyServer.responsehandler.ResponseProcessor;
import com.calvodex.amp.proxyServer.utils.GatewayServerLogger;
import com.calvodex.amp.proxyServer.utils.SingleSessionUtils;
import com.calvodex.amp.restapi.entity.HttpsGatewayAPIResponse;
import com.predic8.membrane.core.interceptor.Interceptor;
import com.predic8.membrane.core.interceptor.ratelimit.LazyRateLimit;

import java.util.logging.Logger;

public class SingleSessionInterceptorHandler implements InterceptorHandler{

        private static Logger logger = Logger.getLogger(SingleSessionInterceptorHandler.class.getName());
        private static GatewayServerLogger gatewayServerLogger = GatewayServerLogger.getInstance();
        @Override
        public void init() {
            // Runs ResponseProcessor's static setup when the handler is initialised.
            ResponseProcessor.initialize();
        }

        @Override
        public String createConnection(Long resourceId, String jSessionId, Long accountId) throws Exception {
            gatewayServerLogger.logSecret(logger,"Entering SingleSessionInterceptorHandler createConnection method jsessionId", jSessionId);
            gatewayServerLogger.log(logger,"Entering SingleSessionInterceptorHandler createConnection method resourceId- "+resourceId);
            gatewayServerLogger.log(logger,"Entering SingleSessionInterceptorHandler createConnection method accountId- "+accountId);
            // A false result skips the authorization update and the path lookup, leaving only the
            // empty-string return below.
            if(SingleSessionUtils.openConnection(resourceId, jSessionId, accountId)){
                // flush the cached authorization data of the user and record the share check time
				Long userId = AuthUtil.getUserCredential().getUserId();
				// With no user id there is nothing to flush, but the connection path is still
				// returned.
				if(userId!=null) {
					// The flush runs before the share check time is recorded, so that time is
					// written after the cached data has been cleared.
					AuthorizationMapper.getInstance().flushData(userId);
					AuthorizationMapper.getInstance().updateShareCheckedTime(userId, resourceId);
				}
                return AMPPAMConnector.ampPamAccess.getConnectionPathForFirstTime(resourceId);
            }
            gatewayServerLogger.log(logger,"End GSInterceptorHandler createConnection method");
            // An empty string, not null, marks a connection that could not be opened.
            return "";
        }

        @Override
        public Interceptor getInterceptorInstance(LazyRateLimit rateLimitObj) {
            // Passes the whole rate limit object on, so the interceptor reads its own limits from
            // it.
            return new SingleSessionInterceptor(rateLimitObj);
        }

        @Override
        public HttpsGatewayAPIResponse getConnectionDetails(Long jSessionId) {
            gatewayServerLogger.logSecret(logger,"Entering SingleSessionInterceptorHandler getConnectionDetails method jsessionid",String.valueOf(jSessionId));
            return SingleSessionUtils.getHttpsGatewayResourceDetails(jSessionId);
        }


}
