/*
 * Builds the per-row menu option JSON for recorded website sessions: play, delete, approve-delete
 * and reject-delete. getExtraOptions starts from the parent handler's option object and chooses an
 * icon class, tooltip text, click handler and value based on the menu item id. It then writes all
 * of these into that object. Any exception is logged, and the option is returned with whatever
 * keys were set before the failure.
 */
package com.calvodex.amp.websessionrecording.menuhandler;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.passtrix.menuhandler.PMPEmberMenuHandler;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.amp.websessionrecording.utils.WebSessionUtils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WebSessionHandler extends PMPEmberMenuHandler{


    private static Logger logger = Logger.getLogger(WebSessionHandler.class.getName());
    /**
     * Nothing needs setting up when the handler is created.
     */
    @Override
    public void initMenuHandler(ViewContext vc) {

    }

    @Override
    public JSONObject getExtraOptions(String menuItemId, ViewContext vc, TransformerContext tc) throws Exception {

        JSONObject option = super.getExtraOptions(menuItemId, vc, tc);

        try {
            String id = "";
            String valuestr = I18NUtil.getMsg("java.webSessionRecording.configuration.message");
            String cssclass = null;
            String onClick = null;
            String action = "";
            String value = null;

            // For play, the recording file name is first built with false; if no file exists under
            // that name, the name built with true is tried.
            if ("WebSessionPlayMenuItem".equals(menuItemId)) {
                long recordingId = (long) tc.getAssociatedPropertyValue("AMP_WebsiteRecordedSessionInfo.RECORDING_ID");
                String recordingFileName = WebSessionUtils.constructFileName(recordingId, false);
                File file = new File(recordingFileName);
                String encryptedfilekey = (String) tc.getAssociatedPropertyValue("FILE_KEY");
                String decryptedfilekey = PMPAPI.getInstance().getPMPED().decryptPassword(encryptedfilekey);

                if (!file.exists()) {
                    recordingFileName = WebSessionUtils.constructFileName(recordingId, true);
                }

                File f = new File(recordingFileName);
                // The play icon and click handler appear only when one of the two files exists;
                // otherwise the cell shows "-".
                if(f.exists()) {
                    cssclass = "icon-rdp-play iconlf";
                    onClick = "javascript:playWebRecordedSession(" + recordingId + ")";
                } else {
                    value = "-";
                }

                // A valid decrypted file key replaces the play settings with a copy-to-clipboard
                // icon, tooltip and click handler, and the key itself becomes the value.
                if(StringUtil.isValid(decryptedfilekey)){
                    value = decryptedfilekey;
                    cssclass = "hand icon-copy iconlf copy_password_to_clipboard";
                    valuestr = I18NUserUtil.getMsg("jsp.home.ResourceDetails.Copy_fileKye_to_clipboard");
                    onClick = "CopyUserToClipBoard('" +decryptedfilekey+"')";
                }
            } else if ("WebSessionDeletePlayMenuItem".equals(menuItemId)) {

                // On a slave instance, delete is disabled regardless of role counts.
                if (ClientUtil.isSlave) {
                    option.put("isDisable", true);
                    valuestr = I18NUserUtil.getMsg("java.GeneralTransformer.Slave_is_not_permitted_to");
                } else {
                    long roleCount = PMPUserUtil.getCountOfUsersContainingFeatureRole(Roles.FeatureRole.get("RemoteSessionRecording_Delete").roleName, false, true);
                    // Delete is enabled only when at least two users hold the delete feature role;
                    // for example, a count of 1 disables it and shows the required-admins message.
                    if (roleCount < 2) {
                        option.put("isDisable", true);
                        valuestr = I18NUserUtil.getMsg("java.session.delete.required.admins");
                    } else {
                        option.put("isDisable", false);
                    }
                }
            } else if ("WebSessionPlayDeleteApproveMenuItem".equals(menuItemId)) {
                valuestr = I18NUserUtil.getMsg("java.ListenerTransformer.Approve");
                cssclass = "hand grant";
                long recordingId = (long) tc.getAssociatedPropertyValue("AMP_WebsiteRecordedSessionInfo.RECORDING_ID");
                // Approve and reject call the same client handler with the recording id and whether it approves.
                onClick = "javascript:deleteWebsiteRecordSession(" + recordingId + ", true)";
            } else if ("WebSessionPlayDeleteRejectMenuItem".equals(menuItemId)) {
                valuestr = I18NUserUtil.getMsg("java.GeneralTransformer.PasswordRequest.Reject");
                cssclass = "hand revoke";
                long recordingId = (long) tc.getAssociatedPropertyValue("AMP_WebsiteRecordedSessionInfo.RECORDING_ID");
                onClick = "javascript:deleteWebsiteRecordSession(" + recordingId + ", false)";
            }

            // Every branch reaches these puts, so every key is always written; for an unrecognised
            // id, cssClass, onClickMethod and value are null and the tooltip keeps the default
            // configuration message.
            option.put("cssClass", cssclass);
            option.put("onMouseOverMethod", "Tip('" + valuestr + "',this);");
            option.put("onMouseOutMethod", "UnTip(this);");
            option.put("onClickMethod", onClick);
            option.put("value", value);
            option.put("id", id);
            option.put("action", action);
        } catch (Exception e) {
            // Swallowing the exception lets the menu still render with the parent's options plus
            // any keys put before the failure.
            logger.log(Level.SEVERE,"Exception occurred in getExtraOptions",e);
        }

        return option;
    }

    /**
     * No extra rendering attributes are supplied for this menu.
     */
    @Override
    public JSONObject getRenderingAttrForMenu(ViewContext vc, TransformerContext tc) throws Exception {
        return null;
    }
}
