/*
 * Loads the prepopulated MSP data XML from the server's conf/Amp directory and inserts it as one
 * DataObject through the shared persistence handler. Any failure is logged as severe and rethrown,
 * wrapped in a new Exception.
 */
package com.calvodex.amp.utils;

import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AMPOrgUtil {
	private static Logger logger = Logger.getLogger(AMPOrgUtil.class.getName());
	
	
	public static void populateAMPTablesFromXML() throws Exception{
		try {
			String home = PasstrixliteUtil.getSystemProperty("server.dir");
			// The absolute path is built from the server.dir property, while the call below names
			// the same file by a path relative to that home.
			String dataFile = home + File.separator + "conf" + File.separator + "Amp" + File.separator + "amp-prepopulated-data-msp.xml";
			AuditUtils.clearUVHValues("/conf/Amp/amp-prepopulated-data-msp.xml");
			DataObject xmlDataDO = Xml2DoConverter.transform(dataFile);
			if(xmlDataDO != null){
				PersistenceHandler.persistence.add(xmlDataDO);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,e.getMessage(),e);
			throw new Exception(e);
		}
	}

	
}
