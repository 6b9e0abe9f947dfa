/*
 * Loads the CppCsharpConnect native library when the class is initialized and exposes
 * listRemoteApp as a JNI call into it. A load failure is only logged at INFO, so the class still
 * initializes and a later listRemoteApp call fails with UnsatisfiedLinkError.
 */
package com.calvodex.amp;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AmpCppConnect {
	private static Logger log = Logger.getLogger(AmpCppConnect.class.getName());
	static {
		try {
			System.loadLibrary("CppCsharpConnect");
		} catch (Error e) {
			log.log(Level.INFO, "Error occured in cppcsharp dll {0}", e.getMessage());
		}
		 catch (Exception er) {
				log.log(Level.INFO, "Exception occured in cppcsharp dll {0}", er.getMessage());
			}
	}
	public static native String listRemoteApp(String hostName,String userName,String password);
}
