/*
 * Holds one shared, reassignable access instance using only default behaviour.
 */
package com.calvodex.amp.pam;

public class AMPPAMConnector {
    public static AMPPAMAccessInterface ampPamAccess = new AMPPAMAccessInterface(){};
}
