/*
 * Holds an engine state, which starts at Off, and a stat model supplied from outside; a state
 * change only stores the new value, with no check of order.
 */
package com.ti.dvt.energytrace.core;

public class Engine {

	public enum State {
		Off,
		Standby,
		Stopped,
		Running,
		Paused,
	}

	StatModel statModel;
	public StatModel getStatModel() {
		return statModel;
	}
	public void setStatModel(StatModel statModel) {
		this.statModel = statModel;
	}
	
	State state = State.Off;
	public State getState() {
		return state;
	}
	
	public void onStateChange(State newState) {
		if (state == newState) {
			return;
		}
		state = newState;
	}
	
	public void createDemo() {
	}

}
