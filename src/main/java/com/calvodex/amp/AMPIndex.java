/*
 * Builds the JSON models a browser client receives after sign-in. getAmpIndex gathers theme,
 * browser, organization, license and role data for the main page, and getLoginData starts from
 * that result and adds a few login fields. Both methods read and write the HTTP session through
 * PasstrixliteUtil. Both stop early with only RELOGIN set when the session has a RELOGIN
 * attribute, and call openMasterSymmetricKey after that check. In MSP mode the organization and
 * MSP-user state come from thread-local values set outside this class, and the user id is swapped
 * when the user is working on another organization.
 */
package com.calvodex.amp;

import com.adventnet.client.themes.web.ThemesAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.AgentPasswordResetHandler;
import com.adventnet.passtrix.MSPConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.PrivacySettingUtil;
import com.adventnet.passtrix.db.adapter.PMPMssqlDBAdapter;
import com.adventnet.passtrix.discovery.DiscoveryUtils;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.MessageBoardUtils;
import com.adventnet.passtrix.utils.PMPApplicationResourcesUtil;
import com.adventnet.passtrix.utils.PMPLicenseUtil;
import com.adventnet.passtrix.utils.PMPOfflineUtils;
import com.adventnet.passtrix.utils.StandAloneUtils;
import com.adventnet.passtrix.utils.UserUtils;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Has only static methods and no fields, so all per-user state lives in the request, the session
 * and the utility classes it calls.
 */
public class AMPIndex {
    
    /**
     * Returns the getAmpIndex object with status, uname, fullName, isSlave, isMSP, defaultTab and
     * SESSION_TIMEOUT added. In MSP mode it also adds orgDispName, orgFullName and isMSPAdmin.
     * These keys sit beside getAmpIndex's upper-case keys, so the same fact can appear under two
     * names, for example uname and USER_NAME. When getAmpIndex returns its RELOGIN-only object,
     * the check below returns that same object unchanged.
     */
    public static JSONObject getLoginData(HttpServletRequest request) throws Exception {
        JSONObject data = getAmpIndex(request);
        Long userId = PersistenceHandler.getUserId(request);
        String userName = PasstrixliteUtil.getUserName(request);
        String fullName = PMPUtils.getUserAuditName(userId);
        // Either kind of slave check is enough to report the server as a slave.
        Boolean isSlave = false;
        if(ClientUtil.isSlave() || ClientUtil.isMSSQLSlave)
            isSlave = true;
        
        // The login flag is reset before the relogin check, so it is FALSE on both paths.
        // getAmpIndex has already reset it and seen the same RELOGIN attribute, so this branch
        // returns the object that holds only RELOGIN.
        PasstrixliteUtil.setSessionDataTypeAttribute(request, "PMP_LOGIN_FLAG","FALSE");
        if (PasstrixliteUtil.getSessionDataTypeAttribute(request, "RELOGIN") != null) {
            data.put("RELOGIN",true);
            return data;
        }
        PMPMssqlDBAdapter.openMasterSymmetricKey();
        // An MSP user working in another organization gets the id of the account with the same
        // name in the MSP organization, and the MSP lookups below use that id.
        if(MSPUtil.isMSPUserOnOtherOrg())
            userId = MSPUtil.getUserId(userName, MSPUtil.getMSPOrgId());
        
        boolean isMSP = MSPUtil.isMSPEnabled;
        
        boolean isMSPUser = false;
        boolean isMSPAdmin = true;
    
        boolean isManagingOrg = false;
        String orgIdStr = null;
        String mspOrgId = null;
        String orgDispName = "";
        String orgFullName = "";
        boolean isMSPOrg = true;
        boolean isMSPUserOnOtherOrg = false;
        
        if(isMSP) {
            isManagingOrg = OrganizationUtil.isUserManagingAnyOrg(userId);
            mspOrgId = OrganizationUtil.getMSPOrgId();
            orgIdStr = MSPUtil.getOrgIdFromThreadLocal();
            // isMSPOrg becomes false when the thread's organization differs from the MSP
            // organization. Both ids must be non-null here because toString is called on each.
            if(!(mspOrgId.toString().equals(orgIdStr.toString())))
                isMSPOrg = false;
            
            isMSPUser = MSPUtil.isMSPUserInThreadLocal();
            if(isMSPUser) {
                isMSPUserOnOtherOrg = MSPUtil.isMSPUserOnOtherOrg();
                // If the thread-local organization id is not valid for an MSP user, the user's own
                // organization id is used instead.
                if(!MSPUtil.isValid(orgIdStr))
                    orgIdStr = OrganizationUtil.getInstance().getOrganizationIdForUser(userId).toString();
            }
            // isMSPAdmin stays true only when the request has the Administrator role and the user
            // is an MSP user. If either is missing, it drops to false.
            if(!request.isUserInRole("Administrator") || !isMSPUser)
                isMSPAdmin = false;
            
            orgDispName = OrganizationUtil.getOrgDisplayName(orgIdStr);
            // orgIdStr must parse as a long at this point, or Long.valueOf throws.
            orgFullName = OrganizationUtil.getOrganizationName(Long.valueOf(orgIdStr));
            
            data.put("orgDispName", orgDispName);
            data.put("orgFullName", orgFullName);
            
            data.put("isMSPAdmin", isMSPAdmin);
        }
        
        String mspOrgName = OrganizationUtil.getOrgDisplayName(""+MSPUtil.getMSPOrgId());
        
        boolean isUserWithAdminRoleType = PMPUserUtil.isUserWithAdminTypeRole(userId);
        
        Boolean isSuper = request.isUserInRole("Password Administrator");
        Boolean enableLang = I18NUtil.isLanguageAllowed;
                                                        
        String customLogoName = MSPUtil.getLogoFileName();
        String type = "";
        Wield wield = Wield.getInstance();
        type = wield.getUserType();
        long days = wield.getEvaluationDays();
        String isPerpetual = wield.getEvaluationExpiryDate();
        boolean isTrialLicense = false;
        boolean isFreeLicense = false;
        boolean isSubscriptionLicense = false;
        boolean isSubscriptionLicensePerpetual = false;
        
        if("T".equals(type)){
         isTrialLicense = true;
        }
        if("F".equals(type)){
         isFreeLicense = true;
        }
        if("R".equals(type)){
         isSubscriptionLicense = true;
         if("never".equals(isPerpetual))
         isSubscriptionLicensePerpetual = true;
        
         Properties userTypeProp = wield.getModuleProperties("LicenseDetails");
         if((userTypeProp != null) && (userTypeProp.getProperty("licenseusertype") != null)) {
             String licUserType = userTypeProp.getProperty("licenseusertype");
             if("Extended".equals(licUserType)) {
                 isSubscriptionLicense = false;
                 isTrialLicense = true;
             }
         }
        }
        // These keys are added after the getAmpIndex keys. A key with the same name would replace
        // the earlier value, but none of these names clash.
        data.put("status", true);
        data.put("uname", userName);
        data.put("fullName", fullName);
        data.put("isSlave", isSlave);
        data.put("isMSP", isMSP);
        data.put("defaultTab", "ConnectionsView");//default user View
        data.put("SESSION_TIMEOUT", PMPUtils.getSessionTimeOut());
        return data;
    }
    
/**
 * Collects everything the main page needs into one JSONObject. Session side effects such as
 * PERSONALIZE, css.path and the browser type happen along the way. The method returns early with
 * only RELOGIN when a relogin is pending; otherwise it adds the ConnectionUtils models and then a
 * long list of flags. Many flags are put only when true, so the client has to treat a missing key
 * as false.
 */
public static JSONObject getAmpIndex(HttpServletRequest request) throws Exception{
    JSONObject response = new JSONObject();
		ViewContext viewContext = (ViewContext) request.getAttribute("VIEW_CTX");
		String themeDir = ThemesAPI.getThemeDirForRequest(request);
		// A PERSONALIZE parameter of TRUE or FALSE is copied into the session. Any other value, or
		// no parameter, leaves the session setting as it was.
		if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE")){
			PasstrixliteUtil.setSessionDataTypeAttribute(request, "PERSONALIZE","TRUE");
		}
		if(request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE")){
			PasstrixliteUtil.setSessionDataTypeAttribute(request, "PERSONALIZE","FALSE");
		}
                // The CSS path resolves in order from the css.path system property, the request's
                // THEME_DIR attribute and the session's THEME_DIR attribute. A value counts as
                // missing when it is null, blank or the text "null". The text "null" shows up
                // because ""+null concatenation produces it.
                String csspath = PasstrixliteUtil.getSystemProperty("css.path");
                //fall back to the theme dir from the request, then from the session
				if(csspath == null || csspath.trim().equals("") || csspath.trim().equals("null")) {
					csspath  = ""+(String)request.getAttribute("THEME_DIR");
				}
				if(csspath == null || csspath.trim().equals("") || csspath.trim().equals("null")) {
					csspath  = ""+(String)PasstrixliteUtil.getSessionDataTypeAttribute(request, "THEME_DIR");
				}
				// The JVM-wide property is set only while it is unset or "null". The first path
				// resolved this way is then reused by later requests in the same JVM.
				if(PasstrixliteUtil.getSystemProperty("css.path") == null || "null".equals(PasstrixliteUtil.getSystemProperty("css.path"))){
					System.setProperty("css.path", csspath);
				}
				// Windows separators are normalized, so a path like themes\passtrix becomes
				// themes/passtrix.
				csspath = csspath.replace("\\","/");
		// themeDir is replaced by the session's THEME_DIR. Because of the ""+ concatenation it
		// becomes "null" when the attribute is absent.
		themeDir = "" +(String)PasstrixliteUtil.getSessionDataTypeAttribute(request, "THEME_DIR") ;

		String submitType = "submit";
		String slaveTitle = "";
		String submitClass = "save_btn";
		String nextClass = "next_spl";
		if(ClientUtil.isSlave() || ClientUtil.isMSSQLSlave)
		{
			submitType = "button";
			slaveTitle = "pam-data-mouseover=\"Tip('" + I18N.getMsg("java.GeneralTransformer.Slave_is_not_permitted_to") + "',this)\" pam-data-mouseout=\"UnTip(this)\"";
			submitClass = "save_btn_disabled";
			nextClass = "nextd_spl";
		}

		// One point is counted for each of the four sharing and access-control roles the user
		// holds, and each point adds 27 pixels. Three roles give HEIGHT "81px", and none gives
		// "0px".
		int featureCount = 0;
		if(request.isUserInRole(Roles.FeatureRole.get("Resource_Share_WithUser").roleName))
			featureCount++;
		if(request.isUserInRole(Roles.FeatureRole.get("Resource_Share_WithUserGroup").roleName))
			featureCount++;
		if(request.isUserInRole(Roles.FeatureRole.get("Resource_TransferOwnership").roleName))
			featureCount++;
		if(request.isUserInRole(Roles.FeatureRole.get("AccessControl").roleName))
			featureCount++;
		String height = String.valueOf(27*featureCount)+"px";


    // The relogin check below runs after the PERSONALIZE and css.path session work above, so those
    // side effects still happen on the relogin path.
    Long userId = PersistenceHandler.getUserId(request);
    PasstrixliteUtil.setSessionDataTypeAttribute(request, "PMP_LOGIN_FLAG","FALSE");
    // On relogin the response holds only RELOGIN. None of the keys below, and none of the
    // ConnectionUtils data, are added.
    if (PasstrixliteUtil.getSessionDataTypeAttribute(request, "RELOGIN") != null) {
      response.put("RELOGIN",true);
      return response;
    }

    // The header may be null. In that case addonUrl stays empty, and the browser flags further
    // down fall through to IS_BROWSER_NON_IE.
    String browserName = request.getHeader("user-agent");
    String addonUrl = "";
    // Detection runs once per session, while BROWSER_TYPE is unset, and records "IE" or "FF".
    // The add-on choice and the browser flags below always read the raw user-agent header.
    if (PasstrixliteUtil.getSessionDataTypeAttribute(request, "BROWSER_TYPE") == null) {
      // Because && binds tighter than ||, this test matches any MSIE token, or Trident/7 together
      // with an rv:11-style token. That makes it the same test as the one used for the add-on
      // choice below.
      if (browserName != null &&
          (browserName.indexOf("MSIE") > -1 ||
           browserName.matches(".*Trident/7.*") &&
           browserName.matches(".*rv[ :]1?1.*"))) {
        PMPUtils.setBrowserType(request, "IE");
      } else {
        PMPUtils.setBrowserType(request, "FF");
        }
      // LOGIN_THROUGH_API is cleared only on the request that first records the browser type,
      // which is once per session.
      PasstrixliteUtil.removeSessionDataTypeAttribute(request, "LOGIN_THROUGH_API");
    }

    if (browserName != null) {
      if (browserName != null &&
          (browserName.indexOf("MSIE") > -1 ||
           (browserName.matches(".*Trident/7.*") &&
            browserName.matches(".*rv[ :]1?1.*")))) {
        // IE gets the configured IE add-on. A user agent containing Chrome gets the Chrome store
        // page. Everything else gets the Firefox add-on page.
        addonUrl = MSPConstants.IE_ADDON_URL;
      } else if (browserName.indexOf("Chrome") != -1) {
        // This branch runs only after the IE test fails, so any other user agent that contains
        // "Chrome" gets this page.
        addonUrl =
            "https://chrome.google.com/webstore/detail/password-manager-pro/hfdkpbblioghdghhkdppipefbchgpohn";
      } else {
        addonUrl =
            "https://addons.mozilla.org/en-US/firefox/addon/passwordmanagerpro/";
      }
    }

    PMPMssqlDBAdapter.openMasterSymmetricKey();

    String type = "";
    String criteria = (String)PasstrixliteUtil.getSessionDataTypeAttribute(request, "CRITERIA");
    String criteriaStr = (String)PasstrixliteUtil.getSessionDataTypeAttribute(request, "CRITERIASTR");
    String userName = PasstrixliteUtil.getUserName(request);
    // The user id is swapped before the audit name and the per-user lookups, so fullName and the
    // export, offline and mobile checks use the MSP-organization id.
    if(MSPUtil.isMSPUserOnOtherOrg())
        userId = MSPUtil.getUserId(userName, MSPUtil.getMSPOrgId());
    String fullName = PMPUtils.getUserAuditName(userId);
    // The TABLENAME session value falls back to "Search" further down when it is absent.
    String tableName = (String)PasstrixliteUtil.getSessionDataTypeAttribute(request, "TABLENAME");
    boolean isPersonalTabEnabled = PMPUtils.isSettingEnabled("PERSONALTAB");
    boolean isUserOptnEnabled = PMPUtils.isUserOptionEnabled(userId, "PERSONALTAB");
    boolean isEnableSupport = PMPUtils.isSettingEnabled("SUPPORTLINK");
    int noOfNonCompliantPasswords = PMPUtils.getNonCompliantPasswords();
    int noOfPasswordChangeTriggered = AgentPasswordResetHandler.getNoOfAgentOperation(userId,"CHANGEPASSWORD","NOT_STARTED");
    int noOfPasswordChangeCompleted = AgentPasswordResetHandler.getNoOfAgentOperation(userId,"CHANGEPASSWORD","SUCCESS");
    int noOfPasswordVerifyTriggered = AgentPasswordResetHandler.getNoOfAgentOperation(userId,"VERIFYPASSWORD","NOT_STARTED");
    int noOfPasswordVerifyCompleted = AgentPasswordResetHandler.getNoOfAgentOperation(userId,"VERIFYPASSWORD","SUCCESS");

    int noOfExpiredPasswords = ResourceUtils.getExpiredPasswords();
    int noOfOutOfSyncPasswords = PMPNotificationUtils.getOutOfsyncPass();
    int noOfPasswordRequests = AccessControlUtils.getAdminPasswordRequests(userId);
    int noOfOrgManageRequests = AccessControlUtils.getOrganizationRequestsForAdmin(userId);
    boolean isOfflineFileExported = PMPOfflineUtils.isOfflineFileExported(userId);
    // The offline status is put under OFFLINE_CONTENT. If it is null, org.json's put removes the
    // key rather than storing null.
    String offlineContent = PMPOfflineUtils.getOfflineFileStatus(userId, false);
    boolean isAutologonEnabled = PMPUtils.isSettingEnabled("AUTOLOGONHELPER");
	boolean issubOuPropEnabled = true;
	// The initial true is replaced straight away by the setting's value. That value drives the
	// IS_SUB_OU_PROP_ENABLED decision further down.
	issubOuPropEnabled = PMPUtils.isSettingEnabled("subOuEnableProperty");

	boolean isExportShown = PMPOfflineUtils.isExportToXLSEnabled( userId );
	boolean isReasonForExport = PMPOfflineUtils.isXLSReasonEnabled( userId );
	boolean isMobileAccessAllowed = PMPAPIUtil.isMobileAccessAllowed(userId);
	String bookmarkletServer = ClientUtil.getServerName() + ":" +	ClientUtil.getServerPort();
	String productCategory = PMPLicenseUtil.getProductCategory();
    boolean isShowNeedAssistance = PMPUtils.isShowNeedAssistance();
    boolean isDefaultUsersPassChangeBandShowNeed = PMPUtils.isDefaultUsersPassChangeBandShowNeed(userId);
    
    Wield wield = Wield.getInstance();
    
    boolean isMSP = MSPUtil.isMSPEnabled;
    
    boolean isMSPUser = false;
    boolean isMSPAdmin = true;
    
    boolean isManagingOrg = false;
    String orgIdStr = null;
    String mspOrgId = null;
    String orgDispName = "";
    String orgFullName = "";
    boolean isMSPOrg = true;
    boolean isMSPUserOnOtherOrg = false;
    
    // This block applies the same organization rules as in getLoginData. When MSP is off, orgIdStr
    // stays null, ORG_ID_STRING is left out of the response, and both organization names stay
    // empty.
    if(isMSP) {
        isManagingOrg = OrganizationUtil.isUserManagingAnyOrg(userId);
        mspOrgId = OrganizationUtil.getMSPOrgId();
        orgIdStr = MSPUtil.getOrgIdFromThreadLocal();
        if(!(mspOrgId.toString().equals(orgIdStr.toString())))
            isMSPOrg = false;
        
        isMSPUser = MSPUtil.isMSPUserInThreadLocal();
        if(isMSPUser) {
            isMSPUserOnOtherOrg = MSPUtil.isMSPUserOnOtherOrg();
            if(!MSPUtil.isValid(orgIdStr))
                orgIdStr = OrganizationUtil.getInstance().getOrganizationIdForUser(userId).toString();
        }
        if(!request.isUserInRole("Administrator") || !isMSPUser)
            isMSPAdmin = false;
        
        orgDispName = OrganizationUtil.getOrgDisplayName(orgIdStr);
        orgFullName = OrganizationUtil.getOrganizationName(Long.valueOf(orgIdStr));
    }
    
    String mspOrgName = OrganizationUtil.getOrgDisplayName(""+MSPUtil.getMSPOrgId());

        int alert = 0;
        int agentAlert = 0;
        //Code for MessageBoard
        Properties MsgBrdProps = MessageBoardUtils.getMessageBoardDetails();
        String message = (String)MsgBrdProps.get("message");
        message = ClientUtil.encodeToHtml(ClientUtil.escapeChars(message,"\\'"));
        if(message != null && !message.trim().equals("")) {
            String mesLine[] = message.split("<br>");
            message = "";
            if(mesLine != null) {
               for(int j =0;j<mesLine.length;j++){
                   String[] mes = mesLine[j].split(" ");
                    if(mes != null){
                        for(int i=0;i<mes.length;i++){
                            if(ClientUtil.validateInput("(?i)(http://|https://|ftp://|www\\.).*",mes[i]))
                                message = message+" <a "+"href=\""+ mes[i]+"\""+" target=\"blank\" style=\"color:#046AD8;text-decoration:underline;\">"+mes[i]+"</a>";
                            else
                                message = message+" "+mes[i];
                        }
                   }
                message = message+"<br>";
               }
              }
        }
        boolean notify = (Boolean)MsgBrdProps.get("notifyAdmin");
        boolean isAlert = (Boolean)MsgBrdProps.get("isAlert");
        int postedDays = (Integer)MsgBrdProps.get("days");
        int postedHours = (Integer)MsgBrdProps.get("hours");
        String users = (String)MsgBrdProps.get("userName");
        String timeStamp = (String)MsgBrdProps.get("timeStamp");
        String html1 = "<table width=340  border=0 cellspacing=0 cellpadding=0><tr><td colspan=2 rowspan=2 align=center valign=middle class=msg_brd_bg><table  border=0 width=100% align=center cellpadding=0 cellspacing=0><tr><td height=25 align=left valign=top><span class=msg_alerts>"+I18N.getMsg("jsp.xmlhttp.AjaxResponse.Message_Alerts")+"</span> <span class=msg_info> (";
        String html2 = ")</span></td></tr><tr><td align=left valign=top><div class=msg_content>";
        String html3 = "</div></td></tr><tr><td align=right valign=bottom class=msg_info>"+I18N.getMsg("jsp.xmlhttp.AjaxResponse.Posted_by")+" <img class='icon_size_16' src=themes/passtrix/images/admin.png align=absmiddle><font class='red_link'>";
        String html4 = "</font></td></tr></table></td><td class=msg_tr_bg width=4 height=5 align=left valign=top><img src = themes/passtrix/images/spacer.gif width=4 height=5 style=float:left;></td> </tr><tr><td class=msg_rmid_bg width=4>&nbsp;</td></tr> <tr><td class=msg_lb_bg width=6 height=6><img src = themes/passtrix/images/spacer.gif width=6 height=6 style=float:left;></td><td class=msg_bmid_bg><img src = themes/passtrix/images/spacer.gif width=150 height=6></td><td class=msg_rb_bg><img src = themes/passtrix/images/spacer.gif width=4 height=6></td></tr></table><script>setNiceScroll('.msg_content','10px',true,false);</script>";
        String finalMessage = html1+timeStamp+html2+message+html3+users+html4;
        //End of message board

	  ArrayList superAdminList = null;
          boolean isSuperAdminPresent = false;
          // A null or empty list leaves the count at 0, which gives the general alert title.
          // Exactly one id switches to the singular title. Two or more keep the general title.
          superAdminList = PMPNotificationUtils.getSuperAdminUserIds(false);
          int sAdminCount = 0;
          if (superAdminList != null && !superAdminList.isEmpty()) {
            isSuperAdminPresent = true;
            sAdminCount = superAdminList.size();
          }
	  String titleText = I18N.getMsg(".index.Super_Administrator_Alert");
          if (sAdminCount == 1) {
		titleText = I18N.getMsg(".index.SuperAdmin_Number");
          }

        if (noOfNonCompliantPasswords != 0) {
            alert++;
            }
        if (noOfExpiredPasswords != 0) {
                alert++;
            }
        if (noOfOutOfSyncPasswords != 0) {
                alert++;
            }
        if (noOfPasswordRequests != 0) {
                alert++;
            }
        if (noOfOrgManageRequests != 0) {
                alert++;
            }
       if (noOfPasswordChangeTriggered != 0) {
                agentAlert++;
        }
       if (noOfPasswordChangeCompleted != 0) {
                agentAlert++;
        }
       if (noOfPasswordVerifyTriggered != 0) {
                agentAlert++;
        }
       if (noOfPasswordVerifyCompleted != 0) {
                agentAlert++;
        }
       // The table name falls back to "Search" so that TABLE_NAME is always present.
       if(tableName == null){
         tableName = "Search";
       }
       // This reads the type recorded in the session by setBrowserType, which may come from an
       // earlier request. The flags at the end read the current header instead.
       String browserType = PMPUtils.getBrowserType(request);

       //check whether the user has role type administrator
       boolean isUserWithAdminRoleType = PMPUserUtil.isUserWithAdminTypeRole(userId);

      Boolean isSuper = request.isUserInRole("Password Administrator");
      Boolean enable_lang = I18NUtil.isLanguageAllowed;
      String custom_logo_name = MSPUtil.getLogoFileName();

          long milliSec = System.currentTimeMillis();

          // The reference is built from edition, OS, bitness and build number. For example,
          // non-MSP on 64-bit Windows gives "version=pmp_win_64_" followed by the build number,
          // and "&expiry_days=N" may be appended later.
          String reference = "version=";
          reference+=(isMSP)?"pmp_msp_":"pmp_";
          reference+=(ClientUtil.isWindows ? "win_" : "lin_");
          reference+=("64".equals(PMPApplicationResourcesUtil.getPMPBitness())?"64_":"32_");
          reference+=StandAloneUtils.buildNumber;

       String demoReference = ((isMSP) ? "pmp_msp_demo" :"pmp_demo");

       // The user type maps to a license kind: "T" is trial, "F" is free and "R" is subscription.
       // Any other type sets none of the three flags.
       type = wield.getUserType();
       long days = wield.getEvaluationDays();
       String isPerpetual = wield.getEvaluationExpiryDate();
       boolean isTrialLicense = false;
       boolean isFreeLicense = false;
       boolean isSubscriptionLicense = false;
       boolean isSubscriptionLicensePerpetual = false;

       if("T".equals(type)){
        isTrialLicense = true;
       }
       if("F".equals(type)){
        isFreeLicense = true;
       }
       if("R".equals(type)){
        isSubscriptionLicense = true;
        // A subscription counts as perpetual only when the evaluation expiry date is the text
        // "never".
        if("never".equals(isPerpetual))
        isSubscriptionLicensePerpetual = true;
       
        // An "R" license whose LicenseDetails module has licenseusertype "Extended" is treated as
        // a trial. It then gets trial wording in the band messages below.
        Properties userTypeProp = wield.getModuleProperties("LicenseDetails");
        if((userTypeProp != null) && (userTypeProp.getProperty("licenseusertype") != null)) {
            String licUserType = userTypeProp.getProperty("licenseusertype");
            if("Extended".equals(licUserType)) {
                isSubscriptionLicense = false;
                isTrialLicense = true;
            }
        }
       }
       String arrowClassName = "selorgarrow";
       String orgSelectBoxClassName = "orgselbox";
       String defaultUsersPassNotChangedList = null;
       boolean showDefaultUsersPassNotChangedList = false;
       boolean showLicenseTrialBand = false;
       boolean showRemoteSessionRecordingExternal = false;
       boolean loadBannerBand = false;
       String value = "";
       String trialMeterValue = "";
       
       String mspURLString = "";

       // The list of default users with unchanged passwords is loaded only for holders of the
       // License role when the per-user check asks for it.
       if(request.isUserInRole(Roles.FeatureRole.get("License").roleName) && isDefaultUsersPassChangeBandShowNeed) 
           defaultUsersPassNotChangedList = PMPUtils.getDefaultUsersPasswordNotChangedList();
       
       // A non-null default-user list takes priority: it switches to the band CSS classes and
       // skips the whole license-band branch.
       if(defaultUsersPassNotChangedList != null) {
           arrowClassName = "selorgarrowband";
           orgSelectBoxClassName = "orgselboxband";
           showDefaultUsersPassNotChangedList = true;
       }
       else if((isUserWithAdminRoleType) && (!isSubscriptionLicensePerpetual) && (request.isUserInRole(Roles.FeatureRole.get("License").roleName))){
            // Only 29 or fewer days left, including negative values, trigger the band. With 30
            // days there is no band and no expiry_days in the reference.
            if(days <= 29) {
                reference = reference + "&expiry_days="+days;
                if(PMPLicenseUtil.isMSPEdition())
                    mspURLString = "msp/";
                arrowClassName = "selorgarrowband";
           
                orgSelectBoxClassName = "orgselboxband";
                // A free license still shows the band, but with an empty VALUE and an empty
                // TRIAL_METER_VALUE.
                if(!isFreeLicense){
                    // After expiry only VALUE is set, and TRIAL_METER_VALUE stays empty. For
                    // example, days -3 gives the expired message.
                    if (days < 0)
                    {
                        value = I18N.getMsg(".index.License_expired_Restart_as_free");
                    }
                    else if (days == 0)
                    {
                        if (isTrialLicense) {
                            value = I18N.getMsg(".index.Trial_period_expires", new Object[]{I18N.getMsg(".index.today")});
                        }
                        else if (isSubscriptionLicense) {
                            value = I18N.getMsg(".index.Subscription_period_expires", new Object[]{I18N.getMsg(".index.today")});
                        }
                        trialMeterValue = value;
                    }
                    else if (days == 1)
                    {
                        if (isTrialLicense) {
                            value = I18N.getMsg(".index.Trial_period_expires", new Object[]{I18N.getMsg(".index.tomorrow")});
                        }
                        else if (isSubscriptionLicense) {
                            value = I18N.getMsg(".index.Subscription_period_expires", new Object[]{I18N.getMsg(".index.tomorrow")});
                        }
                        trialMeterValue = value;
                    }
                    else
                    {
                        // Calendar field 6 is DAY_OF_YEAR, so the date shown is today plus days.
                        // It is formatted with the pattern "MMM d, yyyy", and the remaining count
                        // is shown next to it.
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(6, (int)days);

                        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
                        if (isTrialLicense) {
                            value = I18N.getMsg(".index.Trial_period_valid_till", new Object[]{sdf.format(calendar.getTime())});
                            trialMeterValue = I18N.getMsg(".index.Trial_period_expires_in", new Object[]{days});
                        }
                        else if (isSubscriptionLicense) {
                            value = I18N.getMsg(".index.Subscription_period_valid_till", new Object[]{sdf.format(calendar.getTime())});
                            trialMeterValue = I18N.getMsg(".index.Subscription_period_expires_in", new Object[]{days});
                        }
                    }
                }
                // showLicenseTrialBand is true whenever the 29-day branch is taken, even when no
                // message was set.
                showLicenseTrialBand = true;
            }
       }
       
       // The external recording notice needs a non-trial license, an unchanged external location,
       // the MSP (or only) organization and the RemoteSessionRecording role.
       if(!isTrialLicense && !PMPUtils.isExternalLocationChanged() && isMSPOrg && request.isUserInRole(Roles.FeatureRole.get("RemoteSessionRecording").roleName))
            showRemoteSessionRecordingExternal = true;
       // Banner messages are loaded for non-trial admin-type users unless they are turned off
       // globally or for this user.
       if(!isTrialLicense && isUserWithAdminRoleType && !PMPUtils.isBannerMsgDisabledGlobally() && !PMPUtils.isBannerMsgDisabledForUser(userId))
           loadBannerBand = true;
           
	// IS_SUB_OU_PROP_ENABLED is put as true when the subOuEnableProperty setting is off and the
	// user has the ActiveDirectory role. In every other case the key is absent.
	if(!issubOuPropEnabled && request.isUserInRole(Roles.FeatureRole.get("ActiveDirectory").roleName)){
		response.put("IS_SUB_OU_PROP_ENABLED", true);
	}
       // A Password Administrator needs the SUPPORTLINK setting, while any other user needs the
       // Support role.
       if((isSuper && isEnableSupport) || (!isSuper && request.isUserInRole(Roles.FeatureRole.get("Support").roleName)))
            response.put("setQckLksIfNotInCurrView", true);
        // The meter colour is chosen from days whether or not the band is shown. For example, 25
        // days gives green, 12 gives orange, and 5 or any negative value gives red.
        String expMeterClass = "";
        if(days > 19)
            expMeterClass = "expmeter_green";
        else if(days > 9)
            expMeterClass = "expmeter_orange";
        else
            expMeterClass = "expmeter_red";

        String serverName = request.getServerName();
			    // response is reassigned from each ConnectionUtils call. Every put after this
			    // point goes to whatever object those calls return.
			    response = ConnectionUtils.getTroubleShootModel(response, serverName);
response = ConnectionUtils.getUserBasedAMPConnectionTypesInit(response, userId);



response.put("USER_ID", userId);			
response.put("IS_MSP_ORG", isMSPOrg);
response.put("IS_MSP", isMSP);			
response.put("IS_MSP_USER", isMSPUser);
response.put("IS_DEMO", ClientUtil.isDemo);			
response.put("ADD_ON_URL", addonUrl);			
response.put("ORG_DISPLAY_NAME", orgDispName);			
response.put("IS_MOBILE_ACCESS_ALLOWED", isMobileAccessAllowed);			
response.put("FULL_NAME", fullName);			
response.put("USER_NAME", userName);			
// The user name is also sent HTML-attribute-encoded, so the client can place it in markup without
// encoding it again.
response.put("HTML_ENCODED_USER_NAME", PasstrixliteUtil.encodeHTMLAttribute(userName));			
response.put("HAS_ROLE_PMP_SETTINGS", request.isUserInRole(Roles.FeatureRole.get("PMPSettings").roleName));			
response.put("HAS_ROLE_LICENSE", request.isUserInRole(Roles.FeatureRole.get("License").roleName));			
response.put("HAS_ROLE_ADMIN_TITLE_TAB", request.isUserInRole(Roles.FeatureRole.get("Admin_Title_Tab").roleName));			
response.put("HAS_ROLE_SUPPORT", request.isUserInRole(Roles.FeatureRole.get("Support").roleName));			
response.put("HAS_ROLE_RESOURCE_ADD", request.isUserInRole(Roles.FeatureRole.get("Resource_Add").roleName));			
response.put("HAS_ROLE_RESOURCE_GROUP_ADD", request.isUserInRole(Roles.FeatureRole.get("ResourceGroup_Add").roleName));			
response.put("HAS_ROLE_USER_ADD", request.isUserInRole(Roles.FeatureRole.get("User_Add").roleName));			
response.put("HAS_ROLE_USER_GROUP_ADD", request.isUserInRole(Roles.FeatureRole.get("UserGroup_Add").roleName));			
response.put("HAS_ROLE_RESOURCE_IMPORT", request.isUserInRole(Roles.FeatureRole.get("Resource_Import").roleName));			
response.put("HAS_ROLE_USER", request.isUserInRole (Roles.FeatureRole.get("User").roleName));			
response.put("HAS_ROLE_PASSWORD_POLICY", request.isUserInRole (Roles.FeatureRole.get("PasswordPolicy").roleName));			
response.put("HAS_ROLE_AUDIT", request.isUserInRole (Roles.FeatureRole.get("Audit").roleName));			
response.put("HAS_ROLE_CUSTOM_REPORT", request.isUserInRole (Roles.FeatureRole.get("CustomReport").roleName));			
response.put("HAS_ROLE_USER_GROUP", request.isUserInRole (Roles.FeatureRole.get("UserGroup").roleName));			
response.put("HAS_ROLE_SHARE_WITH_USER_GROUP", request.isUserInRole (Roles.FeatureRole.get("Share_WithUserGroup").roleName));			
response.put("HAS_ROLE_RESOURCE_GROUP", request.isUserInRole (Roles.FeatureRole.get("ResourceGroup").roleName));			
response.put("HAS_ROLE_ACTIVE_DIRECTORY", request.isUserInRole (Roles.FeatureRole.get("ActiveDirectory").roleName));			
response.put("HAS_ROLE_LDAP_SERVER", request.isUserInRole (Roles.FeatureRole.get("LDAPServer").roleName));			
response.put("HAS_ROLE_SMART_CARD", request.isUserInRole (Roles.FeatureRole.get("SmartCard").roleName));
// This key is added only when the user has the ExportPassword role and an admin-type role.
// Otherwise it is absent rather than false.
if(request.isUserInRole(Roles.FeatureRole.get("ExportPassword").roleName) && isUserWithAdminRoleType ){
	response.put("IS_EXPORT_PASSWORD_ALLOWED", true);
}
// Both imported-user keys call isImportedUser separately, which is two lookups per request.
response.put("IS_IMPORTED_USER", UserUtils.isImportedUser(userId));			
response.put("IS_NOT_IMPORTED_USER", !(UserUtils.isImportedUser(userId)));
response.put("IS_MSP_USER_ON_OTHER_ORG", isMSPUserOnOtherOrg);			
response.put("IS_ENCRYPT_EXPORT_ENABLED", PrivacySettingUtil.isEncryptExportEnabled());
// The current header decides the flags. An IE match sets IS_BROWSER_IE, while Edge, Chrome with
// "op" anywhere in the lower-cased agent, or Safari without Chrome set neither flag. Everything
// else, including a null header, sets IS_BROWSER_NON_IE.
if(browserName != null && (
          browserName.indexOf("MSIE") > -1 ||
          (browserName.matches(".*Trident/7.*") && browserName.matches(".*rv[ :]1?1.*"))))
{
	  response.put("IS_BROWSER_IE", true);
}
else if((browserName != null) && ((browserName.indexOf("Edge") > -1) || ((browserName.indexOf("Chrome") > -1) && ((browserName.toLowerCase().indexOf("op")) > -1))||((browserName.indexOf("Chrome") == -1) && browserName.indexOf("Safari") !=  -1)))
{
	 // display nothing
}
else
{
	  response.put("IS_BROWSER_NON_IE", true);		
}
// fullName must be non-null here, or equals throws.
response.put("IS_FULL_NAME_NOT_EQUALS_USER_NAME", !(fullName.equals(userName)));	
// The part before the last '@' is sent, so "alice@corp" gives "alice" and "a@b@c" gives "a@b".
if(userName.lastIndexOf("@") != -1) {
	response.put("USER_NAME_CONTAIN_AT", true);		
	response.put("USER_NAME_CONCAT_BEFORE_AT", userName.substring(0,userName.lastIndexOf("@")));		
}			
// This condition is repeated for IS_SUPER_ADMIN_ALERT_DIV, so the two keys are always present or
// absent together.
if(request.isUserInRole(Roles.FeatureRole.get("User").roleName) || request.isUserInRole(Roles.FeatureRole.get("ResourceGroup").roleName) || request.isUserInRole(Roles.FeatureRole.get("Report_Utils").roleName) || request.isUserInRole(Roles.FeatureRole.get("Audit").roleName) || request.isUserInRole(Roles.FeatureRole.get("Resource").roleName)) {
	response.put("IS_SUPER_ADMIN_DIV", true);		
}			
if(request.isUserInRole(Roles.FeatureRole.get("RemoteSessionJoin").roleName) || request.isUserInRole(Roles.FeatureRole.get("MSPOrg_Approve").roleName) || request.isUserInRole(Roles.FeatureRole.get("AccessControl_Authorize").roleName) || request.isUserInRole(Roles.FeatureRole.get("HelpDeskIntegration").roleName) || request.isUserInRole(Roles.FeatureRole.get("Report_Utils").roleName) || request.isUserInRole(Roles.FeatureRole.get("RoleCustomization").roleName)) {
	response.put("IS_ALARM_DIV", true);		
}
if(request.isUserInRole(Roles.FeatureRole.get("User").roleName) || request.isUserInRole(Roles.FeatureRole.get("ResourceGroup").roleName) || request.isUserInRole(Roles.FeatureRole.get("Report_Utils").roleName) || request.isUserInRole(Roles.FeatureRole.get("Audit").roleName) || request.isUserInRole(Roles.FeatureRole.get("Resource").roleName)) {
	response.put("IS_SUPER_ADMIN_ALERT_DIV", true);		
}
// This value is replaced by the IS_MANAGING_ORG put further down. The client ends up with
// isManagingOrg without the isMSPUser condition.
response.put("IS_MANAGING_ORG", (isMSPUser && isManagingOrg));
response.put("OFFLINE_CONTENT", offlineContent);
if(isShowNeedAssistance) {
    String senderEmailId = PersistenceHandler.getEmail(userId);
	// A missing, "Not Available" or known placeholder address is replaced by the configured sender
	// address.
	if(senderEmailId == null || senderEmailId.equals("") || senderEmailId.equals(I18N.getMsg("java.ReportUtil.Not_Available")) || senderEmailId.equals("localhost@localdomain.com") || senderEmailId.equals("admin@vendor.example") ){
		senderEmailId = PMPNotificationUtils.getSenderMailId();
    }
    response.put("SENDER_EMAIL_ID", senderEmailId);			
}
response.put("IS_FREE_LICENSE", isFreeLicense);
response.put("IS_NOT_FREE_LICENSE", !isFreeLicense);			
response.put("IS_TRIAL_LICENSE", isTrialLicense);
response.put("IS_FREE_LICENSE_OR_TRIAL_LICENSE", (isFreeLicense || isTrialLicense));
response.put("VALUE", value);
response.put("DAYS", days);
response.put("IS_TRIAL_OR_FREE_LICENSE", (isTrialLicense || isFreeLicense));
// When the list is null, org.json's put removes the key, so the client sees it as absent rather
// than null.
response.put("DEFAULT_USERS_PASSWORD_NOT_CHANGED_LIST", defaultUsersPassNotChangedList);
response.put("SHOW_DEFAULT_USERS_PASSWORD_NOT_CHANGED", showDefaultUsersPassNotChangedList);
response.put("SHOW_REMOTE_SESSION_RECORDING_EXTERNAL", showRemoteSessionRecordingExternal);
response.put("SHOW_LICENSE_TRIAL_BAND", showLicenseTrialBand);
response.put("LOAD_BANNER_BAND", loadBannerBand);
response.put("TITLE_TEXT", titleText);
response.put("ORG_FULL_NAME", orgFullName);
response.put("HTML_ENCODE_ORG_FULL_NAME", PasstrixliteUtil.encodeHTMLAttribute(orgFullName));
response.put("TABLE_NAME", tableName);
response.put("IS_BROWSER_TYPE_IE", "IE".equals(browserType));
response.put("IS_OFFLINE_FILE_EXPORTED", isOfflineFileExported);
response.put("IS_SLAVE", ClientUtil.isSlave());		
response.put("IS_SLAVE_SERVER", ClientUtil.isSlaveServer);
response.put("IS_MSSQL_SLAVE", ClientUtil.isMSSQLSlave());
response.put("IS_PGSQL_SLAVE", ClientUtil.isPGSQLSlave());

// Discovery needs the Resource_Discover role plus one of three conditions: MSP off, the MSP
// organization in the thread, or discovery allowed in client organizations. Exactly one of the two
// discover keys is put.
if(request.isUserInRole(Roles.FeatureRole.get("Resource_Discover").roleName) && (!MSPUtil.isMSPEnabled || MSPUtil.isMSPOrgInThread() || DiscoveryUtils.isDiscoveryInClientOrgAllowed())) {
	response.put("IS_RESOURCE_DISCOVER_ALLOWED", true);
} else {
	response.put("IS_RESOURCE_DISCOVER_NOT_ALLOWED", true);
}
			
response.put("IS_EXPORT_SHOWN", isExportShown);
response.put("IS_REASON_FOR_EXPORT", isReasonForExport);
response.put("IS_WINDOWS", ClientUtil.isWindows);			
// This put replaces the earlier IS_MANAGING_ORG value.
response.put("IS_MANAGING_ORG", isManagingOrg);			
response.put("ORG_ID_STRING", orgIdStr);			
response.put("ARROW_CLASS_NAME", arrowClassName);			
response.put("ORG_SELECT_BOX_CLASS_NAME", orgSelectBoxClassName);			
response.put("IS_SHOW_NEED_ASSISTANCE", isShowNeedAssistance);
response.put("PRODUCT_CATEGORY", productCategory);
response.put("TRIAL_METER_VALUE", trialMeterValue);
// This flag is false once the license has expired, which is when days is negative.
response.put("IF_DAYS_GE_ZERO", (days >= 0));
// Each remaining day adds 3.2 percent after adding one. For example, 14 days gives (15 × 3.2) =
// "48.0%", and days -1 gives "0.0%".
response.put("EXP_METER_CONTENT_STYLE", (((days+1)*3.2)+"%"));
response.put("EXP_METER_CLASS", expMeterClass);			
response.put("USER_PREF", ClientUtil.getUserPerf());			
response.put("CSS_PATH", csspath);			
response.put("HEIGHT", height);			
response.put("IS_STANDARD_EDITION", FeatureEditionMapper.isStandardEdition());
response.put("IS_STANDARD_N_G_EDITION", FeatureEditionMapper.isStandardNGEdition());
response.put("CONTEXT_PATH", request.getContextPath());
response.put("MSP_URL_STRING", mspURLString);
response.put("REFERENCE", reference);
response.put("IS_STANDARD_OR_STANDARD_N_G_EDITION", (FeatureEditionMapper.isStandardEdition() || FeatureEditionMapper.isStandardNGEdition()));
response.put("IS_WINDOWS_OR_IS_DEMO", (ClientUtil.isWindows || ClientUtil.isDemo));
response.put("IS_NOT_SLAVE_SERVER", !ClientUtil.isSlaveServer);
// This replaces the earlier USER_NAME value with the name looked up for userId, which may be the
// swapped MSP-organization id.
response.put("USER_NAME", PMPUtils.getUserName(userId));			
response.put("USER_ROLE_NAME", PMPUserUtil.getUserRoleDisplayName(userId));			


			return response;
			}
}
