// Stand-in for the DVT data model's solution manager (com.ti.dvt.datamodel.solution.SolutionManager).
package com.ti.dvt.datamodel.solution;

import com.ti.dvt.datamodel.core.Buffer;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.ui.views.core.AxesProp;
import com.ti.dvt.ui.views.core.ChannelProperty;
import com.ti.dvt.ui.views.core.DVTGraphProperty;
import com.ti.dvt.ui.views.core.EventPresentationProperty;
import com.ti.dvt.ui.views.core.LineProp;
import com.ti.dvt.uia.dp.UIALogSource;
import com.ti.uia.host.core.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.graphics.RGB;

/**
 * Opens solutions. The energy trace solution ("EnergyTrace_v1") is built in code: the UIA log
 * source feeds a placeholder processor "MSPPwrPreprocessor" (output 0 master records, output 1
 * energy records) whose outputs fill the buffers "bLogMSP" and "bLogMSP2"; the Logs table and the
 * States graph show bLogMSP, the Power, Energy and Current line graphs show bLogMSP2.
 */
public class SolutionManager {
	public static final String ENERGY_TRACE = "EnergyTrace_v1";
	static final String TABLE = "com.ti.dvt.ui.views.table";
	static final String DVTGRAPH = "com.ti.dvt.ui.views.dvtgraph";
	static final String LINE = "com.ti.dvt.ui.views.line";

	private static final SolutionManager instance = new SolutionManager();

	final List<Solution> solutions = new CopyOnWriteArrayList<Solution>();

	public static SolutionManager getDefault() {
		return instance;
	}

	/**
	 * Opens a solution.
	 * @param file the solution file (its folder is where the solution's files are looked up)
	 * @param reuseOpen true to return the solution of that file when it is already open
	 * @return the solution, or null when the file names no known solution
	 */
	public Solution openSolution(String file, boolean reuseOpen) {
		if (file == null || !new File(file).getName().equals(ENERGY_TRACE))
			return null;
		if (reuseOpen)
			for (Solution s : solutions)
				if (s.getFile().equals(file))
					return s;
		Solution s = buildEnergyTrace(file);
		solutions.add(s);
		return s;
	}


	/** @return the open solution that has a view of that id, or null. */
	public Solution findSolutionOfView(String viewId) {
		for (Solution s : solutions)
			if (s.getViewModel().getViewInfo(viewId) != null)
				return s;
		return null;
	}

	void closed(Solution s) {
		solutions.remove(s);
	}

	private Solution buildEnergyTrace(String file) {
		DataModel dm = new DataModel(new File(file).getParent());
		UIALogSource source = new UIALogSource();
		source.setName("UIALogSource");
		source.setUiaSessionConfig(sessionConfig(), file);
		DataProcessor pre = new DataProcessor("MSPPwrPreprocessor", 2);
		Buffer log = new Buffer("bLogMSP");
		Buffer energy = new Buffer("bLogMSP2");
		dm.addProcessor(source);
		dm.addProcessor(pre);
		dm.addProcessor(log);
		dm.addProcessor(energy);
		dm.connectOutput(source.getOutput(0), pre.getInput(0));
		dm.connectOutput(pre.getOutput(0), log.getInput(0));
		dm.connectOutput(pre.getOutput(1), energy.getInput(0));

		ViewModel vm = new ViewModel();
		vm.addView(TABLE, "Logs", (Object) null);
		vm.addView(DVTGRAPH, "States", stateGraph());
		vm.addView(LINE, "Power", lineGraph("Power", "Reference", "PowerV"));
		vm.addView(LINE, "Energy", lineGraph("Energy", "EnergyRef"));
		vm.addView(LINE, "Current", lineGraph("Current"));
		vm.getConnectionMgr().connect("bLogMSP", TABLE + ":Logs");
		vm.getConnectionMgr().connect("bLogMSP", DVTGRAPH + ":States");
		vm.getConnectionMgr().connect("bLogMSP2", LINE + ":Power");
		vm.getConnectionMgr().connect("bLogMSP2", LINE + ":Energy");
		vm.getConnectionMgr().connect("bLogMSP2", LINE + ":Current");
		return new Solution(file, dm, vm);
	}

	/** The solution's UIA session: one endpoint, events and messages over the ENERGY_TRACE transport. */
	private static Session.Config sessionConfig() {
		Session.Config cfg = new Session.Config();
		Session.Config.Endpoint endpoint = new Session.Config.Endpoint();
		endpoint.setName("CPU_0");
		cfg.addEndpoint(endpoint);
		Session.Config.Transport transport = new Session.Config.Transport();
		transport.setType("ENERGY_TRACE");
		cfg.setEventTransport(transport);
		cfg.setMsgTransport(transport);
		return cfg;
	}

	/** A line graph with one channel per field; only the first is visible at first. */
	private static LineProp lineGraph(String... fields) {
		LineProp p = new LineProp();
		p.getAxesProps().add(new AxesProp());
		for (int i = 0; i < fields.length; i++) {
			ChannelProperty c = new ChannelProperty();
			c.setPresentation(ChannelProperty.PresentationOptions.Line.ordinal());
			c.setFieldName(fields[i]);
			c.setChannelName(fields[i]);
			c.setVisible(i == 0);
			p.getChannelProps().add(c);
		}
		p.setYTitle(fields[0]);
		return p;
	}

	/** The state graph with the state categories its channels name. */
	private static DVTGraphProperty stateGraph() {
		DVTGraphProperty p = new DVTGraphProperty();
		p.getAxesProps().add(new AxesProp());
		p.addStateCategory("PM", states(new RGB(255, 0, 0), "AM", "LPM0", "LPM1", "LPM2", "LPM3", "LPM4", "LPM3.5",
				"LPM4.5", "LPMx", "<Protected>", "<Undetermined>"));
		p.addStateCategory("CortexMPowerMode", states(new RGB(255, 128, 0), "Active", "Sleep", "DeepSleep", "Stop", "Standby"));
		p.addStateCategory("OnOff", states(new RGB(0, 200, 0), "On", "Off"));
		p.addStateCategory("PowerLevels4", numberedStates(new RGB(0, 128, 255), "Off", "Low", "Medium", "High"));
		return p;
	}

	private static ArrayList<EventPresentationProperty> states(RGB rgb, String... labels) {
		ArrayList<EventPresentationProperty> list = new ArrayList<EventPresentationProperty>();
		for (String l : labels)
			list.add(state(l, l, rgb));
		return list;
	}

	private static ArrayList<EventPresentationProperty> numberedStates(RGB rgb, String... labels) {
		ArrayList<EventPresentationProperty> list = new ArrayList<EventPresentationProperty>();
		for (int i = 0; i < labels.length; i++)
			list.add(state(Integer.toString(i), labels[i], rgb));
		return list;
	}

	private static EventPresentationProperty state(String value, String label, RGB rgb) {
		EventPresentationProperty s = new EventPresentationProperty();
		s.setPropertyValue("value", value);
		s.setPropertyValue("label", label);
		s.setPropertyValue("rgb", rgb);
		return s;
	}
}
