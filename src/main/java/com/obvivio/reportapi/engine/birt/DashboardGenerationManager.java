package com.obvivio.reportapi.engine.birt;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide tracker of dashboard and gadget generation. Dashboard keys are lower-cased; gadget
 * names are kept case-sensitive.
 */
public class DashboardGenerationManager {
	private static Logger logger = Logger
			.getLogger(DashboardGenerationManager.class.getName());

	private static DashboardGenerationManager instance = new DashboardGenerationManager();

	public static DashboardGenerationManager getInstatnce() {
		return instance;
	}

	/**
	 * This map contains the gadget generation status for each dashboard. First
	 * level keys are dashboard document names; second levels are gadget names
	 * and Integers -1: start, 0: finished 1: timeout ( ignored tracking now)
	 * otherwise error code
	 * 
	 */
	private final Map<String, Map<String, Integer>> gadgetGenerationManager = Collections
			.synchronizedMap(new HashMap<String, Map<String, Integer>>());

	/**
	 * The map contains all the engine tasks executing dashboard generation
	 */
	private final Map<String, Integer> gadgetGenerationTaskId = Collections
			.synchronizedMap(new HashMap<String, Integer>());

	/**
	 * This map contains the generation status for each dashboard. false:
	 * generating, true: finished (all the gadgets are generated)
	 */
	private final Map<String, AtomicBoolean> dashboardGenerationStatus = Collections
			.synchronizedMap(new HashMap<String, AtomicBoolean>());

	/**
	 * instance for monitoring gadget generation time out and remove state data
	 * from tracking in case of endless generation happens
	 */
	private GadgetGenerationMonitor gadgetGenerationMonitor;

	private DashboardGenerationManager() {
	}

	/**
	 * 
	 * @param dashboardName
	 * @return true if the dashboard generation finished, false otherwise or
	 *         if it was never initialized
	 */
	public Boolean checkDashboardGeneration(String dashboardName) {
		if (dashboardName == null) {
			return Boolean.FALSE;
		}

		AtomicBoolean ab = this.dashboardGenerationStatus
				.get(dashboardName.toLowerCase());
		if (ab != null) {
			return Boolean.valueOf(ab.get());
		}

		logger.finest("The dashboard generation status for: " + dashboardName
				+ " has never been initialized or notified.");

		return new Boolean(false);
	}

	/**
	 * 
	 * @param dashboardName
	 * @param gadgetName
	 * @return null if a name is null, Integer.MIN_VALUE if the dashboard was
	 *         never registered, 1 if the gadget is not tracked, otherwise the
	 *         gadget status
	 */
	public Integer checkGadgetGeneration(String dashboardName,
			String gadgetName) {
		if ((dashboardName == null) || (gadgetName == null)) {
			return null;
		}

		Integer status = null;

		Map generationStatus = this.gadgetGenerationManager
				.get(dashboardName.toLowerCase());
		// Integer.MIN_VALUE marks a dashboard that was never registered. A registered dashboard
		// with no entry for the gadget yields 1.
		if (generationStatus != null) {
			status = (Integer) generationStatus.get(gadgetName);
		} else {
			status = new Integer(Integer.MIN_VALUE);
		}

		if (status != null) {
			return status;
		}

		return 1;
	}

	public void destroyInstance() {
		// destroy the gadget generation time out checker
		stopGadgetGenerationTimeOutCheck();
		gadgetGenerationMonitor = null;
	}

	/**
	 * Reset the gadget generation status to be all "-1". Used as start of
	 * certain dashboard generation
	 * 
	 * @param gadgetNames
	 * @param dashboardName
	 * @param engineTaskId
	 */
	public void initDashboardGenerationStatus(List<String> gadgetNames,
			String dashboardName, Integer engineTaskId) {
		if (dashboardName == null) {
			return;
		}

		String lowerCaseDbName = dashboardName.toLowerCase();

		// A fresh flag replaces any earlier one. Threads already waiting hold the earlier object.
		AtomicBoolean ab = new AtomicBoolean(false);
		this.dashboardGenerationStatus.put(lowerCaseDbName, ab);

		this.gadgetGenerationTaskId.put(lowerCaseDbName, engineTaskId);

		if (gadgetGenerationMonitor != null) {
			gadgetGenerationMonitor.initMonitorForDashboardGeneration(dashboardName);
		}


		Map generationStatus = this.gadgetGenerationManager
				.get(lowerCaseDbName);
		if (generationStatus == null) {
			// The lock on the synchronized map makes the check-then-put atomic, so concurrent
			// initialisations share one gadget map.
			synchronized (gadgetGenerationManager) {
				generationStatus = this.gadgetGenerationManager
						.get(lowerCaseDbName);
				if (generationStatus == null) {
					generationStatus = Collections
							.synchronizedMap(new HashMap());
					this.gadgetGenerationManager.put(lowerCaseDbName,
							generationStatus);
				}
			}

		}

		// A non-empty list sets those gadgets to -1 but keeps entries for other gadgets. An empty
		// or null list clears all entries.
		if ((gadgetNames != null) && (!gadgetNames.isEmpty())) {
			Map currentStatus = gadgetGenerationManager.get(lowerCaseDbName);
			synchronized (currentStatus) {
				for (String gadgetName : gadgetNames) {
					currentStatus.put(gadgetName, new Integer(-1));
				}
			}

		} else {
			generationStatus.clear();
		}

	}

	/**
	 * Marks the generation of certain dashboard as finished and wakes up the
	 * waiting threads.
	 * 
	 * @param dashboardName
	 */
	public void notifyDashboardGeneration(String dashboardName) {
		if (dashboardName == null) {
			return;
		}

		String lowerCaseDbName = dashboardName.toLowerCase();

		Map generationStatus = this.gadgetGenerationManager
				.get(lowerCaseDbName);

		if (generationStatus != null) {
			synchronized (generationStatus) {
				// Waiters are expected to lock the exact Integer object held in the map, so each
				// stored status acts as its own monitor. Entries with status 1 are skipped.
				// Clearing the map afterwards makes every later gadget check return 1.
				for (Integer it : (Collection<Integer>) generationStatus.values()) {
					if ((it == null) || (it.intValue() == 1)) {
						continue;
					}

					synchronized (it) {
						it.notifyAll();
					}
				}
				generationStatus.clear();
			}
		}

		AtomicBoolean ab = this.dashboardGenerationStatus
				.get(lowerCaseDbName);
		if (ab != null) {
			synchronized (ab) {
				ab.set(true);
				ab.notifyAll();
			}
		}
	}

	/**
	 * This method gets called when certain gadget status changed.
	 * 
	 * @param dashboardName
	 * @param gadgetName
	 * @param status
	 */
	public void notifyGadgetGeneration(String dashboardName,
			String gadgetName, int status) {
		if ((dashboardName == null) || (gadgetName == null)) {
			return;
		}

		String lowerCaseDbName = dashboardName.toLowerCase();

		Map generationStatus = this.gadgetGenerationManager
				.get(lowerCaseDbName);
		if (generationStatus == null) {
			// never initialized or reset meanwhile: not tracked
			return;
		}

		synchronized (generationStatus) {
			Integer oldStatus = (Integer) generationStatus.get(gadgetName);

			// new Integer gives every stored status a distinct object. Cached Integer.valueOf
			// instances would be shared monitors across gadgets and dashboards.
			generationStatus.put(gadgetName, new Integer(status));

			if (oldStatus != null) {
				synchronized (oldStatus) {
					oldStatus.notifyAll();
				}

			}

		}
		if (gadgetGenerationMonitor != null) {
			// Status 0 puts the gadget under timeout monitoring with the dashboard's engine task
			// ID; status 1 removes it. Other codes leave the monitor unchanged.
			if (status == 0) {
				Integer engineTaskId = this.gadgetGenerationTaskId
						.get(lowerCaseDbName);
				gadgetGenerationMonitor.addGadget(lowerCaseDbName, gadgetName,
						engineTaskId);
			} else if (status == 1) {
				gadgetGenerationMonitor.removeGadgetFromMonitor(
						lowerCaseDbName, gadgetName);
			}
		}
	}

	/**
	 * Reset the dashboard generation status. Removes the gadget status, the
	 * dashboard status and the engine task ID of the dashboard.
	 * 
	 * @param dashboardName
	 */
	public void resetDashboardGenerationStatus(String dashboardName) {
		if (dashboardName == null) {
			return;
		}

		this.gadgetGenerationManager.remove(dashboardName.toLowerCase());
		this.dashboardGenerationStatus.remove(dashboardName.toLowerCase());
		this.gadgetGenerationTaskId.remove(dashboardName.toLowerCase());

		// Remove any existing state data before starting over
		if (gadgetGenerationMonitor != null) {
			gadgetGenerationMonitor
					.initMonitorForDashboardGeneration(dashboardName);
		}
	}

	/**
	 * Only the first call starts a monitor. Later calls ignore their timeout until destroyInstance
	 * clears it.
	 */
	public void startGadgetGenerationTimeOutCheck(int timeoutInSeconds) {
		if (gadgetGenerationMonitor == null) {
			gadgetGenerationMonitor = new GadgetGenerationMonitor(
					timeoutInSeconds);
			gadgetGenerationMonitor.start();
		}
	}

	private void stopGadgetGenerationTimeOutCheck() {
		if (gadgetGenerationMonitor != null) {
			gadgetGenerationMonitor.stopMonitoringGadgetGeneration();
		}
	}

	/**
	 * dashboardName must not be null. The call returns at once for unregistered or finished
	 * dashboards. Otherwise it waits once, for at most timeoutInMS, where 0 means no limit, and
	 * does not recheck after waking.
	 */
	public void waitForDashbordGeneration(String dashboardName, int timeoutInMS) {
		String lowerCaseDbName = dashboardName.toLowerCase();

		AtomicBoolean ab = this.dashboardGenerationStatus
				.get(lowerCaseDbName);

		if ((ab != null) && (!ab.get())) {
			synchronized (ab) {
				// Rechecking under the same lock that notifyDashboardGeneration uses to set the
				// flag ensures a notification between the first check and wait is not lost.
				if (!ab.get()) {
					try {
						ab.wait(timeoutInMS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						logger
								.log(
										Level.WARNING,
										"Waiting for dashboard generation is interrupted!",
										e);
					}
				}
			}
		}
	}

}
