// Stand-in for the host's authentication helper: the current user's credential from the request thread.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.passtrix.PMPThreadLocal;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

public class AuthUtil {
	/** Null when no user is signed in on this thread. */
	public static Credential getUserCredential() {
		String loginName = PasstrixliteUtil.getLoginName();
		if (loginName == null) {
			return null;
		}
		HttpServletRequest request = PMPThreadLocal.getRequest();
		return new Credential(loginName, PasstrixliteUtil.getUserId(), request == null ? null : request.getRemoteAddr());
	}

	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
