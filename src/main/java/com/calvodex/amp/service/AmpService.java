/*
 * Startup hook for the service: start() runs edition-dependent setup, while create, stop and
 * destroy only log. In the RAM-only case it initializes a NotificationListener, resets the default
 * policy rule, ensures a default password rule row exists and fetches audit operation types. In
 * the RAM-licensed case it installs the access utility, adds default command audits on a cold
 * start, and calls WebSessionUtils.moveUnmovedFiles through OrganizationUtil.doThisForAllOrg. The
 * two checks are separate ifs, so neither skips the other.
 */
package com.calvodex.amp.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.discovery.AMPConnector;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.amp.NotificationListener;
import com.calvodex.amp.audit.AMPAuditOperationTypes;
import com.calvodex.amp.utils.CommandControlUtils;
import com.calvodex.amp.utils.PMPAccessUtil;
import com.calvodex.amp.websessionrecording.utils.WebSessionUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AmpService implements Service {
    private static Logger out = Logger.getLogger(AmpService.class.getName());

    public void create(DataObject dob) throws Exception {
        out.log(Level.INFO, "Entering AmpService CreateService start");
        out.log(Level.INFO, "Entering AmpService CreateService end");
    }

    public void start() throws Exception {
        out.log(Level.INFO, "Entering AmpService StartService start");
        // Exceptions are printed rather than propagated. A failure in the first branch, e.g. from
        // initialize(), skips the licensed branch.
        try {

            if (FeatureEditionMapper.isRAMOnly()) {
                NotificationListener nl = new NotificationListener();
                nl.initialize();
                PMPRelatedChangesForAMP();
            }

            if (FeatureEditionMapper.isRAMLicensed()) {
                doThisForAMPAndPAM();
                warmStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        out.log(Level.INFO, "Entering AmpService StartService end");
    }

    private void warmStart() {
        try {
            // An exception escaping doThisForAllOrg is logged at INFO rather than thrown, so
            // start() goes on.
            OrganizationUtil.doThisForAllOrg(args -> {
                WebSessionUtils.moveUnmovedFiles();
                return null;
            });
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in transferring files", e);
        }
    }

    public void stop() throws Exception {
        out.log(Level.INFO, "Entering AmpService StopService start");
        out.log(Level.INFO, "Entering AmpService StopService end");
    }

    public void destroy() throws Exception {
        out.log(Level.INFO, "Entering AmpService DestroyService start");
        out.log(Level.INFO, "Entering AmpService DestroyService end");
    }

    private static void PMPRelatedChangesForAMP() throws Exception{
        // Set the default rule for AMP
        setDefaultRuleForAMP();
        updateAMPRelatedOperationTypes();
    }

    private static void doThisForAMPAndPAM() throws Exception{
        AMPConnector.ampAccess = PMPAccessUtil.getInstance();
        // Default command audits are added only on a cold start; warm starts skip this step.
        if (PersistenceInitializer.isColdStart()) {
            CommandControlUtils.addAuditForDefaultCommands(null);
        }
    }

    private static void setDefaultRuleForAMP() throws Exception{
        try {
            String defaultRule = PersistenceHandler.getDefaultRule();
            //Setting the default rule to existing predefined rule
            if(!"_PmP_GeN_Pol".equals(defaultRule)) {
                PersistenceHandler.setDefaultRule("_PmP_GeN_Pol");
            }
            Row defaultPasswordRuleRow = PersistenceHandler.getRuleDO(PersistenceHandler.getDefaultPasswordRuleId()).getRow("Ptrx_PasswordRule");
            // The default password rule is inserted only when its row is absent, with minimal
            // constraints: length 1 to 50, no special characters or numbers required, zero counts
            // and a zero validity period.
            if (defaultPasswordRuleRow == null) {
                DataObject d = PersistenceHandler.getNewDO();
                Row pass = new Row("Ptrx_PasswordRule");
                pass.set("PASSWDRULEID", PersistenceHandler.getDefaultPasswordRuleId());
                pass.set("PASSWDRULENAME", "Password with no constraints");
                pass.set("OLDPASSWDNUM", 0);
                pass.set("SPLCHAR", "false");
                pass.set("NUMBERS", "false");
                pass.set("VALIDITYPERIOD", 0);
                pass.set("NUMOFLOWERCASE", 0);
                pass.set("NUMOFUPPERCASE", 0);
                pass.set("NUMOFNUMERAL", 0);
                pass.set("MINLENGTH", 1);
                pass.set("MAXLENGTH", 50);
                d.addRow(pass);
                PersistenceHandler.update(d);
            }
        } catch (Exception e) {
            // Logged at FINEST, so under the default INFO level a failure here leaves no trace and
            // startup continues.
            out.log(Level.FINEST, "Exception in setting policy--" + e);
        }
    }

    private static void updateAMPRelatedOperationTypes() throws Exception{
        try {
            AMPAuditOperationTypes.fetchAMPOperationTypes();
        } catch (Exception e) {
            out.log(Level.FINEST, "Exception in updating AMP related operation types--" + e);
        }
    }
}
