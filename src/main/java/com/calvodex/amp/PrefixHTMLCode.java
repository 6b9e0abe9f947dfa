/*
 * Builds the JSON model a page view uses and, as a side effect, writes the login audit entry for
 * the current user. It first reads the session's authentication rule name and the two-factor
 * settings to pick an audit message. It then clears that rule name and the UNPACK session value.
 * Next it gathers skin and theme settings, license flags, multi-organization context, a
 * key-location check and PKI menu data, and decides which top banners to show. Everything goes
 * into one JSONObject, while WINDOWTITLE, the status-message flags and the session THEME_DIR are
 * written back as it runs.
 */
package com.calvodex.amp;

import com.adventnet.client.themes.web.ThemesAPI;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.TwoFactorAuthUtils;
import com.adventnet.passtrix.client.controller.CopyAccounts;
import com.adventnet.passtrix.client.controller.CopyResources;
import com.adventnet.passtrix.client.controller.MoveAccounts;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.ed.PassTrixEncryptionManager;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.pki.PKIDataProcessor;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.calvodex.pki.api.impl.AdminSettings;
import com.calvodex.pki.role.PKIClientConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PrefixHTMLCode 
{
	/**
	 * Expects an authenticated request, since the user name, user ID and roles all come from it.
	 * Any exception from the lookups propagates. The audit and session changes happen early, so a
	 * failure later in the method can leave them done while no model is returned.
	 */
	public static JSONObject getPrefixHTMLModel( HttpServletRequest request) throws Exception
	{		
		JSONObject response = new JSONObject();
				
		// Read before THEME_DIR is rewritten in the session below. Concatenating with an empty
		// string turns a missing request attribute into the text "null", and that text is then the
		// default when css.path is unset.
		String csspathTitle = PasstrixliteUtil.getSystemProperty("css.path","" +(String)request.getAttribute("THEME_DIR"));
		String ACCNAME = request.getParameter("ACCNAME");
		boolean isAdmin = PersistenceHandler.isUserExists();
		Boolean IsAdmin = Boolean.valueOf(request.isUserInRole("Administrator"));
		String authMethod = (String) PasstrixliteUtil.getSessionDataTypeAttribute(request,"PMP_AUTHRULE_NAME");
		String ipAddress = ClientUtil.getRemoteHost(request);
        String userName = PasstrixliteUtil.getUserName(request);
        Long loginUserId = PersistenceHandler.getUserId(request);
        // Per-method flags are looked up only when two-factor is on globally and also for this
        // user; otherwise every flag stays false and reason stays null.
        boolean isTwoFactorAuthEnabled = TwoFactorAuthUtils.isTwoFactorEnabledGlobaly();
        boolean isTwoFactorEnabledUser = false;
        boolean isRSAAuthChecked = false, isEmailAuthChecked = false, isPhoneAuthChecked = false, isGoogleAuthChecked = false, isVascoAuthChecked = false, isDuoAuthChecked = false;

        if(isTwoFactorAuthEnabled) {
            isTwoFactorEnabledUser = TwoFactorAuthUtils.isTwoFactorEnabledForUser(loginUserId);
            if(isTwoFactorEnabledUser) {
                isRSAAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("RSA_AUTH");
                isEmailAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("EMAILPASSWORD_AUTH");
                isPhoneAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("PHONE_AUTH");
                isGoogleAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("GOOGLE_AUTH");
                isVascoAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("VASCO_AUTH");
                isDuoAuthChecked	= TwoFactorAuthUtils.isTwoFactorEnabled("DUO_AUTH");
            }
        }
        // reason is the extra phrase put into the login audit text; null means the plain message
        // for the rule is used instead.
        String reason = null;
		// Static progress flags of the copy and move controllers, read once here and passed
		// through to the model unchanged.
		boolean copyResStarted = CopyResources.copyStarted;
		boolean copyAccStarted = CopyAccounts.copyStarted;
		boolean moveAccStarted = MoveAccounts.moveStarted;

		// The else-if chain picks exactly one method by fixed precedence, starting with the email
		// one-time password. With email and phone both enabled, for example, only the email phrase
		// is used.
		if(isTwoFactorEnabledUser){
            if(isEmailAuthChecked){
                reason = I18N.getMsg("jsp.home.PasstrixTitle.and_one_time_password_sent",new Object[0]);
            }
            else if(isRSAAuthChecked){
                reason = I18N.getMsg("jsp.home.PasstrixTitle._and_RSA_SecurID",new Object[0]);
                // Only a session value of exactly "true" swaps in the on-demand variant of the
                // phrase.
                String rsaOnDemand = (String) PasstrixliteUtil.getSessionDataTypeAttribute(request,"RSA_ON_DEMAND");
                if(rsaOnDemand!=null && rsaOnDemand.equals("true")){
                    reason = I18N.getMsg("jsp.home.PasstrixTitle._and_RSA_OnDemand",new Object[0]);
                }
            }else if(isGoogleAuthChecked) {
                reason = I18N.getMsg("and",new Object[0])+" "+I18N.getMsg("java.PciReportUtil.Google_Authenticator",new Object[0]);
            }else if(isVascoAuthChecked) {
                reason = I18N.getMsg("jsp.home.PasstrixTitle._and_Vasco_Authenticator",new Object[0]);
            }else if(isPhoneAuthChecked) {
                ArrayList pfaDetails =TwoFactorAuthUtils.getPhoneFactorAuthDetails();
                // If the phone details list is null, empty or starts with null, reason stays null
                // and the plain audit message is written. Otherwise its first element decides
                // between the SDK wording and the agent wording.
                if(pfaDetails!=null && pfaDetails.size()>0 && pfaDetails.get(0)!=null){
                    if(pfaDetails.get(0).equals("SDK")){
                        reason = I18N.getMsg("jsp.home.PasstrixTitle.and_PhoneFactor_SDK_Mode",new Object[0]);
                    }else{
                        reason = I18N.getMsg("jsp.home.PasstrixTitle.and_PhoneFactor_Agent_Mode",new Object[0]);  
                    }
                }

            } else if(isDuoAuthChecked) {
                reason = I18N.getMsg("and",new Object[0])+" "+I18N.getMsg("jsp.admin.twofactor.TwoFactorConfig.duoauth",new Object[0]);
            }
		}
        // Each recognised rule name has its own audit action constant and message key, and uses
        // the reason-bearing key when a two-factor phrase was found. A null or unrecognised name
        // writes no audit entry and leaves UNPACK untouched.
        if(authMethod!=null && authMethod.equals("Authenticator")) {
            if(reason!=null) {
                PersistenceHandler.userAudit(userName,"N/A",ipAddress,AuditConstants.userLoggedinPMP, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "jsp.home.PasstrixTitle.Authenticated_by_PMP_reason", new String[]{reason}));
            }
            else {
                PersistenceHandler.userAudit(userName,"N/A",ipAddress,AuditConstants.userLoggedinPMP, I18NUtil.getMsg("jsp.personal.PersonalTabView.Authenticated_by_PMP_authentication"));
            }
            // UNPACK is cleared only after the audit call, and this happens in every recognised
            // branch.
            PasstrixliteUtil.setSessionDataTypeAttribute(request,"UNPACK",null);
        }
        else if(authMethod!=null && authMethod.equals("LDAPAuthenticator")) {
            if(reason!=null) {
                PersistenceHandler.userAudit(userName,"N/A",ipAddress,AuditConstants.userLoggedinLDAP, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "jsp.home.PasstrixTitle.Authenticated_by_LDAP_reason", new String[]{reason}));
            }
            else {
                PersistenceHandler.userAudit(userName,"N/A",ipAddress,AuditConstants.userLoggedinLDAP, I18NUtil.getMsg("jsp.personal.PersonalTabView.Authenticated_by_LDAP_authentication"));
            }
            PasstrixliteUtil.setSessionDataTypeAttribute(request,"UNPACK",null);
        }else if (authMethod!=null && authMethod.equals("AzureADAuthenticator")) {
        	if(reason!=null) {
                PersistenceHandler.userAudit(userName,"N/A",ipAddress,AuditConstants.userLoggedinAzureAD, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "jsp.home.PasstrixTitle.Authenticated_by_Azure_AD_reason", new String[]{reason}));
            }
            else {
                PersistenceHandler.userAudit(userName,"N/A",ipAddress,AuditConstants.userLoggedinAzureAD, I18NUtil.getMsg("jsp.personal.PersonalTabView.Authenticated_by_Azure_AD_authentication"));
            }
            PasstrixliteUtil.setSessionDataTypeAttribute(request,"UNPACK",null);
		}else if(authMethod!=null && "ADAuthenticator".equals(authMethod)) {
            String actionPerformed = AuditConstants.userLoggedinAD;
            if(reason!=null) {
                PersistenceHandler.userAudit(userName, "N/A", ipAddress, actionPerformed, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "jsp.home.PasstrixTitle.Authenticated_by_AD_reason", new String[]{reason}));
            }
            else {
            	PersistenceHandler.userAudit(userName, "N/A", ipAddress, actionPerformed, I18NUtil.getMsg("jsp.personal.PersonalTabView.Authenticated_by_AD_authentication"));
            }

            PasstrixliteUtil.setSessionDataTypeAttribute(request,"UNPACK",null);
        }
        else if(authMethod!=null && authMethod.equals("RadiusAuthenticator")) {
            if(reason!=null) {
                PersistenceHandler.userAudit(userName,"N/A",ipAddress,AuditConstants.userLoggedinRadius, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "jsp.home.PasstrixTitle.Authenticated_by_Radius_reason", new String[]{reason}));
            }
            else {
                PersistenceHandler.userAudit(userName,"N/A",ipAddress,AuditConstants.userLoggedinRadius, I18NUtil.getMsg("jsp.personal.PersonalTabView.Authenticated_by_Radius_authentication"));
            }
            PasstrixliteUtil.setSessionDataTypeAttribute(request,"UNPACK",null);
        }
         else if(authMethod!=null && authMethod.equals("SmartCardAuthenticator")) {
            String actionPerformed = AuditConstants.userLoggedinSmartCard;
            if(reason!=null) {
            	 PersistenceHandler.userAudit(userName, "N/A", ipAddress, actionPerformed, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "jsp.home.PasstrixTitle.Authenticated_through_Smart_Card_reason", new String[]{reason}));
            }
            else {
            	 PersistenceHandler.userAudit(userName, "N/A", ipAddress, actionPerformed, I18NUtil.getMsg("jsp.home.PasstrixTitle.Authenticated_through_Smart_Card"));
            }
            PasstrixliteUtil.setSessionDataTypeAttribute(request,"UNPACK",null);
        } else if(authMethod!=null && authMethod.equals("SAMLAuthenticator")) {
            if(reason!=null) {
                // This branch formats its text through I18N with the reason as an argument, not
                // through I18NUtil's default bundle as the other branches do.
                PersistenceHandler.userAudit(userName,"N/A",ipAddress,AuditConstants.userLoggedinSAML,I18N.getMsg("jsp.home.PasstrixTitle.Authenticated_through_SAML_SSO_reason", new Object[]{reason}));
            }
            else {
                PersistenceHandler.userAudit(userName,"N/A",ipAddress,AuditConstants.userLoggedinSAML,I18N.getMsg("jsp.home.PasstrixTitle.Authenticated_through_SAML_SSO",new Object[0]));
            }
            PasstrixliteUtil.setSessionDataTypeAttribute(request,"UNPACK",null);
        }
        // Removing the rule name after the audit means a later call in the session finds none and
        // writes no second login entry, so this step must stay after the chain above.
        PasstrixliteUtil.removeSessionDataTypeAttribute(request,"PMP_AUTHRULE_NAME");    
		request.setAttribute("WINDOWTITLE",I18N.getMsg("jsp.about.CalvoDex_Password_Manager_Pro",new Object[0]));
		// Read without a default, unlike csspathTitle; a null, blank or "null" value is replaced
		// by the theme directory further down.
		String csspath = PasstrixliteUtil.getSystemProperty("css.path");

        String filename =MSPUtil.getLogoFileName();
        long millis = System.currentTimeMillis();
        // When a multi-org user works inside another organization, the ID is swapped for that
        // user's account in the managing organization, so skin, theme and banner settings come
        // from that account.
        Long userId = PersistenceHandler.getUserId(request);
        if(MSPUtil.isMSPUserOnOtherOrg()){
            userId = MSPUtil.getUserId(userName, MSPUtil.getMSPOrgId());
        }
		JSONObject skinJson = PMPUtils.getUserPersonalizeProperty(userId);
	
        String pmpColor = (String)skinJson.get("skin");
        String pmpTheme = (String)skinJson.get("theme");
        // Any theme other than "dark", including null, is sent to the view as an empty string.
        if(!"dark".equals(pmpTheme)){
            pmpTheme ="";
        }
        boolean isDefaultUsersPassChangeBandShowNeed = PMPUtils.isDefaultUsersPassChangeBandShowNeed(userId);
        boolean isUserWithAdminRoleType = PMPUserUtil.isUserWithAdminTypeRole(userId);
        String type = "";
        Wield wield = Wield.getInstance();
        type = wield.getUserType();
        String Evaluationdays = String.valueOf(wield.getEvaluationDays());
        String isPerpetual = wield.getEvaluationExpiryDate();
        boolean isTrialLicense = false;
        boolean isFreeLicense  = false;
        boolean isSubscriptionLicense = false;
        boolean isSubscriptionLicensePerpetual = false;
        // Single-letter user types set the flags: "T" trial, "F" free, "R" subscription. For
        // example, type "R" with expiry "never" and licenseusertype "Extended" ends with
        // isSubscriptionLicense false, isTrialLicense true and isSubscriptionLicensePerpetual
        // still true.
        if("T".equals(type)){
            isTrialLicense = true;
        }
        if("F".equals(type)){
            isFreeLicense = true;
        }
        if("R".equals(type)){
            isSubscriptionLicense = true;
        	if("never".equals(isPerpetual)){
        		isSubscriptionLicensePerpetual = true;
        	}
            Properties userTypeProp = wield.getModuleProperties("LicenseDetails");
            if(userTypeProp!=null && userTypeProp.getProperty("licenseusertype")!=null) {
                String licUserType = userTypeProp.getProperty("licenseusertype");
                if("Extended".equals(licUserType)) {
                    isSubscriptionLicense = false;
                    isTrialLicense = true;
                }
            }
        }

        // When the multi-org feature is off, isMSPOrg stays true, isMSPAdmin stays true and the
        // organization strings stay null or empty.
        boolean isMSP = MSPUtil.isMSPEnabled;
		boolean isAMPLicenced = true;
		boolean isMSPUser = false;
		boolean isMSPAdmin = true;
		boolean isManagingOrg = false;
		String mspOrgId = null, orgIdStr = null, orgDispName = "", orgFullName = "";
		boolean isMSPOrg = true;
		boolean isMSPUserOnOtherOrg = false;

		if(isMSP) {
			isManagingOrg = OrganizationUtil.isUserManagingAnyOrg(userId);
			mspOrgId = OrganizationUtil.getMSPOrgId();
			orgIdStr = MSPUtil.getOrgIdFromThreadLocal();
			// isMSPOrg becomes false when the organization bound to the current thread differs
			// from the managing organization's ID.
			if(!mspOrgId.toString().equals(orgIdStr)) {
				isMSPOrg = false;
			}
			
			isMSPUser = MSPUtil.isMSPUserInThreadLocal();
			if(isMSPUser) {
				isMSPUserOnOtherOrg = MSPUtil.isMSPUserOnOtherOrg();
				// A multi-org user with no valid thread organization falls back to the user's own
				// organization ID.
				if(!MSPUtil.isValid(orgIdStr)) {
					orgIdStr =  OrganizationUtil.getInstance().getOrganizationIdForUser(userId).toString();
				}
			}
			// isMSPAdmin stays true only for a multi-org user who also holds the Administrator
			// role.
			if(!request.isUserInRole("Administrator") || !isMSPUser) {
				isMSPAdmin = false;
			}
			orgDispName = OrganizationUtil.getOrgDisplayName(orgIdStr);
			orgFullName = OrganizationUtil.getOrganizationName(Long.valueOf(orgIdStr));
		}

    	String buildNumber =PersistenceHandler.getProductBuildNumber();
        String contextpath=request.getContextPath();
        // The configured path is replaced by the request's theme directory when it is null, blank
        // or the literal text "null". Backslashes then become forward slashes, so C:\themes\blue
        // becomes C:/themes/blue, before the path is stored in the session as THEME_DIR.
        if(csspath == null || csspath.trim().equals("") || csspath.trim().equals("null")){
            csspath = ThemesAPI.getThemeDirForRequest(contextpath);
        }
    	csspath = csspath.replace("\\", "/");
        PasstrixliteUtil.setSessionDataTypeAttribute(request,"THEME_DIR", csspath );
        String jspath = PasstrixliteUtil.getSystemProperty("js.path",request.getContextPath());
        String staticPath = PasstrixliteUtil.getSystemProperty("static.path",request.getContextPath());
        String user_Name = PasstrixliteUtil.getUserName(request);
        // The canonical parent of the working directory is compared with the master key file's
        // location further down.
        File currentDir = new File(".");
    	String path="";
    	path = currentDir.getCanonicalPath();
    	File canonicalDir = new File(path);
    	String parentDir = canonicalDir.getParent();
    	String curConfPath = PassTrixEncryptionManager.getMasterKeyFilePath();
        Boolean Is_LicenseRole = request.isUserInRole(Roles.FeatureRole.get("License").roleName);
	
        boolean isMSPOrgInThread = MSPUtil.isMSPOrgInThread();
	 	boolean isLinux_pmp = !ClientUtil.isWindows;
        boolean isUserPerf= ClientUtil.getUserPerf();
		// The thread organization values are read again. The next check fills orgIdStr from the
		// user's organization when it is still null or empty and the thread marks a multi-org
		// user, even when the feature flag is off.
		if(isMSP) {
			mspOrgId = OrganizationUtil.getMSPOrgId();
			orgIdStr = MSPUtil.getOrgIdFromThreadLocal();
		}

		isMSPUser = MSPUtil.isMSPUserInThreadLocal();
        if(isMSPUser && (orgIdStr==null || orgIdStr.equals(""))){
            orgIdStr =  OrganizationUtil.getInstance().getOrganizationIdForUser(userId).toString();
        }
	  	
        boolean isKeyManaged = true;
        boolean isProductRegistered = PMPUtils.isProductRegistered();
        boolean isSubOUEnabled = false;
        if("true".equals(PasstrixliteUtil.getSystemProperty("subou.enabled"))) {
            isSubOUEnabled = true;
        }
        
        boolean isRestAPICSVHostName = false;
        if("true".equals(PasstrixliteUtil.getSystemProperty("restapi.hostname.csv"))) {
        	isRestAPICSVHostName = true;
        }

    	String requestURI = request.getRequestURI();
    	
    	// Both paths lose all slashes and backslashes, and the key path also loses its last eleven
    	// characters, so the check below becomes a plain case-insensitive substring test. For
    	// example, parent /opt/app and key path /opt/app/conf/abcdefghijk give optapp and
    	// optappconf, which match. A stripped key path shorter than eleven characters makes
    	// substring throw.
    	curConfPath = curConfPath.replaceAll("\\\\","");
        curConfPath = curConfPath.replaceAll("/","");
        parentDir = parentDir.replaceAll("\\\\","");
        parentDir = parentDir.replaceAll("/","");
        curConfPath = curConfPath.substring(0, curConfPath.length()-11);
        boolean isCustomED =PMPAPI.isNonDefaultCryptographyUsed();
        JSONObject pkiObj = new JSONObject();
		// the key is treated as unmanaged when it lies under the installation's parent directory
		if(!isCustomED && curConfPath.toUpperCase().indexOf(parentDir.toUpperCase())!=-1){
			isKeyManaged = false;
		}
		// The PKI side-view menu groups are filled only when PKI is licensed, each one chosen from
		// the current role list; otherwise PKI_OBJECT goes out as an empty object.
		if(PKIDataProcessor.isPKILicensed()){
			List roleList = PasstrixliteUtil.getRoles();
			pkiObj.put("SSH",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList,"SSH"));
			pkiObj.put("SSL",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList,"SSL"));
			pkiObj.put("Dashboard",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList,"Dashboard"));
			pkiObj.put("Discovery",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList,"Discovery"));
			pkiObj.put("Schedule",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList,"Schedule"));
			pkiObj.put("Reports",PKIClientConfiguration.getInstance().getSideViewsMenus(roleList,"Reports"));

		}
        AdminSettings adminSet =new AdminSettings();

        // The dashboard configuration for this user name is the value that goes out as
        // LICENSE_TYPE.
        String lic_type = adminSet.getDashboardConfig(user_Name);
        String subRequest = (String)request.getAttribute("SUBREQUEST");
        String defaultUsersPassNotChangedList = null;
        String topBandStyle = null;
        boolean showiphoneAlertDiv = false, showiBannerDiv = false, showRefreshSubDiv = false;
    	// The list of default accounts with unchanged passwords is fetched only for license-role
    	// users who need the band. A non-null list takes precedence over every admin banner rule
    	// below.
    	if(Is_LicenseRole && isDefaultUsersPassChangeBandShowNeed){
            defaultUsersPassNotChangedList = PMPUtils.getDefaultUsersPasswordNotChangedList();
        }

        if (defaultUsersPassNotChangedList != null) {
            topBandStyle = "topband2";
            showiphoneAlertDiv = true;
        }else if(isUserWithAdminRoleType){
          	 // For admin-role users each rule is checked on its own, and any match sets the
          	 // topband2 style. The refresh-subscription div is shown for every such user.
          	 String styleName = "mobileappnotification";
            if(!isSubscriptionLicensePerpetual && Is_LicenseRole){
                topBandStyle = "topband2";
                showiphoneAlertDiv = true;
            }
            if(!isTrialLicense && !PMPUtils.isExternalLocationChanged()  && isMSPOrg && request.isUserInRole(Roles.FeatureRole.get("RemoteSessionRecording").roleName)){
            topBandStyle = "topband2";
            showiphoneAlertDiv = true;
            }
            // The banner is shown to non-trial admin-role users unless it is disabled globally or
            // for this user.
            if(!isTrialLicense && isUserWithAdminRoleType && !PMPUtils.isBannerMsgDisabledGlobally() && !PMPUtils.isBannerMsgDisabledForUser(userId)){
                topBandStyle = "topband2";
                showiBannerDiv = true;
            }
            showRefreshSubDiv = true;
  		}
        // fadeout defaults to "true" when the request carries no value for it.
        String fadeout = (String)request.getAttribute("fadeout");
        if(fadeout==null) fadeout = "true";     
		// STATUS_DIV_ADDED is marked DONE only when a status message exists. Both request
		// attributes are also copied into the model below.
		if(request.getAttribute("STATUS_MESSAGE")!=null)
		{
			request.setAttribute("STATUS_DIV_ADDED","DONE");
			request.setAttribute("IS_STATUS_MESSAGE_NULL",false);
		}
		else
			request.setAttribute("IS_STATUS_MESSAGE_NULL",true);

		response.put("IS_ADMIN", IsAdmin);
		response.put("COPY_RES_STARTED",copyResStarted);
		response.put("COPY_ACC_STARTED", copyAccStarted);
		response.put("MOVE_ACC_STARTED",moveAccStarted);

		response.put("MILLIS",millis);
		response.put("FILE_NAME",filename);
		response.put("IS_MSP_ENABLED",MSPUtil.isMSPEnabled);
		response.put("IS_MSP_ORG_IN_THREAD",MSPUtil.isMSPOrgInThread());
		// Boolean.valueOf gives false for a missing SUBREQUEST and true only for "true" in any
		// letter case; IS_NOT_SUB_REQUEST below is its negation.
		response.put("SUB_REQUEST",Boolean.valueOf(subRequest));
		response.put("CSS_PATH",csspath);

		response.put("SHOW_IPHONE_ALERT_DIV",showiphoneAlertDiv);
		response.put("SHOW_BANNER_DIV",showiBannerDiv);
		response.put("SHOW_REFRESH_SUB_DIV",showRefreshSubDiv);
	
		 response.put("PMP_COLOR",pmpColor);
		 response.put("PMP_THEME",pmpTheme);
		 response.put("TOP_BAND_STYLE", topBandStyle);
		 
		 response.put("STATUS_DIV_ADDED",request.getAttribute("STATUS_DIV_ADDED"));
		 response.put("STATUS_MESSAGE",request.getAttribute("STATUS_MESSAGE"));
		 response.put("RESPONSE_STATUS",request.getAttribute("RESPONSE_STATUS"));

		 response.put("fadeout",fadeout);
		 response.put("IS_AJAX_REQUEST",WebViewAPI.isAjaxRequest(request));
		 response.put("IS_PKI_LICENSED", PKIDataProcessor.isPKILicensed());
		 response.put("PKI_OBJECT", pkiObj);
		 response.put("IS_SSL_ONLY_LICENSED", PKIDataProcessor.isSSLOnlyLicensed());
         response.put("LICENSE_TYPE", lic_type);
         response.put("CONTEXT_PATH", contextpath);
		 response.put("BUILD_NUMBER", buildNumber);
		response.put("IS_MSP", isMSP);
		// isAMPLicenced is never changed in this method, so ISAMP is always true.
		response.put("ISAMP", isAMPLicenced);
		response.put("ORG_ID_STRING", orgIdStr);
		response.put("MSP_ORG_ID", mspOrgId);
        response.put("IS_USER_PERF", isUserPerf);
        response.put("IS_SUB_OU_ENABLED", isSubOUEnabled);
        response.put("IS_REST_API_CSV_HOST_NAME", isRestAPICSVHostName);

        response.put("IS_LINUX_PMP", isLinux_pmp);
        // JSONObject.put replaces the earlier IS_MSP_ORG_IN_THREAD entry, so the model carries the
        // value read into isMSPOrgInThread.
        response.put("IS_MSP_ORG_IN_THREAD", isMSPOrgInThread);
         response.put("USER_PRINCIPAL",  request.getUserPrincipal());
        // Computed from fresh calls rather than from the locals gathered above.
        response.put("IS_MSP_ENABLED_AND_MSP_ORG_NOT_IN_THREAD", (MSPUtil.isMSPEnabled && !MSPUtil.isMSPOrgInThread()));
        response.put("IS_NOT_SUB_REQUEST", !Boolean.valueOf(subRequest));
        response.put("CSS_PATH_TITLE", csspathTitle);

		return response;
    }

}
