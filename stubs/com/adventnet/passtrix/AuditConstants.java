// Stand-in for the host's audit operation names: readable names stored in the audit rows and the operation registry.
package com.adventnet.passtrix;

public class AuditConstants {
	public static final String accessForbidden = "Access Forbidden";
	public static final String accountDeleted = "Account Deleted";
	public static final String passwordEntered = "Password Entered";
	public static final String passwordRetrieveFailed = "Password Retrieve Failed";
	public static final String passwordRetrieved = "Password Retrieved";
	public static final String recordedSessionsAuditPurgeSchedule = "Recorded Sessions Audit Purge Schedule";
	public static final String resourceDeleted = "Resource Deleted";
	public static final String sessionPlayback = "Session Playback";
	public static final String sessionTerminated = "Session Terminated";
	public static final String userAccountkeyRetrieved = "User Account Key Retrieved";
	public static final String userLoggedinAD = "User Logged in with AD";
	public static final String userLoggedinAzureAD = "User Logged in with Azure AD";
	public static final String userLoggedinLDAP = "User Logged in with LDAP";
	public static final String userLoggedinPMP = "User Logged in";
	public static final String userLoggedinRadius = "User Logged in with RADIUS";
	public static final String userLoggedinSAML = "User Logged in with SAML";
	public static final String userLoggedinSmartCard = "User Logged in with Smart Card";
}
