// Stand-in for the host's scheduled task base: the scheduler runs executePMPTask on each schedule.
package com.adventnet.passtrix.tasks;

public abstract class PMPTask {
	/** Which organisation a run works in. */
	public enum Call_Execute_Task_For {
		CURRENT_ORG_FROM_INSTANCE_ID
	}

	/** One run; instanceId identifies the run to the scheduler. */
	public abstract boolean executePMPTask(Long instanceId);

	public abstract String getTaskOperationType();

	public abstract String getTaskName();

	public abstract Call_Execute_Task_For getExecutionOrgMode();

	/** Whether the scheduler records each run in the task audit. */
	public abstract boolean recordTaskAudit();

	public abstract void stopTask();
}
