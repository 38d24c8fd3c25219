package com.ti.dvt.energytrace.af;

import com.ti.dvt.energytrace.core.StatModel;

import java.util.HashMap;

/**
 * Keeps the profiles (sessions) known to the activity by name: the current one, the live or
 * offline profile shown, and the one selected as reference (B).
 */
public class StatModelManager {

	HashMap<String, StatModel> sessions = new HashMap<String, StatModel>();
	StatModel currentModel = null;
	String selectB = null;

	/**
	 * Makes the model the current session and keeps it under its name.
	 */
	public synchronized void setCurrentModel(StatModel model) {
		currentModel = model;
		addSession(model);
	}

	public synchronized StatModel getCurrentModel() {
		return currentModel;
	}

	/**
	 * Keeps a model under its name; a model without a name is not kept.
	 */
	public synchronized void addSession(StatModel model) {
		if (model != null && model.getName() != null)
			sessions.put(model.getName(), model);
	}

	public synchronized StatModel getSession(String name) {
		if (name == null)
			return null;
		return sessions.get(name);
	}

	public synchronized String getCurrentSession() {
		return currentModel != null ? currentModel.getName() : null;
	}

	public synchronized void selectB(String name) {
		selectB = name;
	}

	public synchronized String getSelectB() {
		return selectB;
	}

	/**
	 * Compares session a against session b as reference.
	 * @return the delta, or null when either is unknown or both are the same
	 */
	public synchronized StatModel diffSessions(String a, String b) {
		StatModel ma = getSession(a);
		StatModel mb = getSession(b);
		if (ma == null || mb == null || ma == mb)
			return null;
		return ma.compareTo(mb);
	}
}
