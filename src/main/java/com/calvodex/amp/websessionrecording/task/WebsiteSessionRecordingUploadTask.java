/*
 * Scheduled task that runs, for each organization, a pass that moves recording files not yet moved
 * and then uploads files whose upload failed or never happened. Failures are logged rather than
 * rethrown.
 */
package com.calvodex.amp.websessionrecording.task;

import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.tasks.PMPTask;
import com.calvodex.amp.websessionrecording.externalstorage.zmstorage.UploadUtils;
import com.calvodex.amp.websessionrecording.utils.WebSessionUtils;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WebsiteSessionRecordingUploadTask extends PMPTask {

	private static final Logger LOGGER = Logger.getLogger(WebsiteSessionRecordingUploadTask.class.getName());

	@Override
	public boolean executePMPTask(Long instanceId) {

		try {
			Long scheduleId = PasstrixAPIFactory.getSchedulerAPI().getScheduleIdByInstanceId(instanceId);
			// The task does nothing when no schedule matches the instance id.
			if (instanceId == null || scheduleId == null) {
				return false;
			}
			LOGGER.log(Level.INFO, "WebsiteSessionRecordingUploadTask Started.");
			OrganizationUtil.doThisForAllOrg(organization -> {
				callUploadTask();
				return null;
			});
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "WebsiteSessionRecordingUploadTask Stopped due to exception", ex);
		}
		// False is returned both after a full run and after an exception.
		return false;
	}

	@Override
	public String getTaskOperationType() {
		return "";
	}

	@Override
	public String getTaskName() {
		return "";
	}

	@Override
	public PMPTask.Call_Execute_Task_For getExecutionOrgMode() {
		return Call_Execute_Task_For.CURRENT_ORG_FROM_INSTANCE_ID;
	}

	@Override
	public boolean recordTaskAudit() {
		return false;
	}

	@Override
	public void stopTask() {
		LOGGER.log(Level.INFO, "WebsiteSessionRecordingUploadTask Stopped");
	}

	/**
	 * Within each organization, moving runs before the upload pass.
	 */
	private void callUploadTask() {
		WebSessionUtils.moveUnmovedFiles();
		UploadUtils.uploadFailedUploadOrUnUploadedFiles();
	}

}
