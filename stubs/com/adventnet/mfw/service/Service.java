// Stand-in for the host's service life cycle, called by its service manager (create, start, stop, destroy).
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {
	void create(DataObject serviceDO) throws Exception;

	void start() throws Exception;

	void stop() throws Exception;

	void destroy() throws Exception;
}
