// Stand-in for the DVT data model's progress interface (com.ti.dvt.datamodel.core.IProgress).
package com.ti.dvt.datamodel.core;

/** Progress reporting of long tasks. */
public interface IProgress {
	/** Receives progress reports and decides whether the task goes on. */
	interface ISource {
		/** @return false to stop the task */
		boolean canContinue(long worked, long total);

		/** The task has ended. */
		void done();
	}
}
