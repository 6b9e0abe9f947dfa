/*
 * Walks the public fields of AMPAuditConstants by reflection and registers each static String
 * value through AuditUtils.registerOperation, logging the returned id.
 */
package com.calvodex.amp.audit;

import com.adventnet.passtrix.AuditUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes every operation of AMPAuditConstants known to the host's audit operation registry, so that
 * AuditUtils.getAuditOperationTypeId and getAuditStatus answer for them. Operations already
 * registered are left as they are.
 */
public class AMPAuditOperationTypes {
    private static Logger log = Logger.getLogger(AMPAuditOperationTypes.class.getName());

    public static void fetchAMPOperationTypes() throws Exception {
        // getFields returns public fields only, in no fixed order, so a non-public constant is
        // never registered.
        for (Field field : AMPAuditConstants.class.getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && field.getType() == String.class) {
                // get(null) works because only static fields reach this line.
                String operationName = (String) field.get(null);
                // An exception here leaves the loop, so constants after it stay unregistered until
                // the next call.
                Long operationId = AuditUtils.registerOperation(operationName);
                log.log(Level.FINEST, "AMP audit operation {0} registered with id {1}", new Object[]{operationName, operationId});
            }
        }
    }
}
