package com.ti.dvt.energytrace.solution;

import com.ti.dvt.datamodel.core.Buffer;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.FilterAndSortDecorator;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.core.virtualbuffer.VirtualBufferZ;
import com.ti.dvt.datamodel.metadata.Level;
import com.ti.dvt.datamodel.metadata.StatusInfo;
import com.ti.dvt.datamodel.solution.Solution;
import com.ti.dvt.datamodel.solution.SolutionManager;
import com.ti.dvt.datamodel.ui.RtaPlugin;
import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.af.PowerActivity;
import com.ti.dvt.energytrace.core.DeviceStateRegister;
import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumMode;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumTargetConnection;
import com.ti.dvt.energytrace.core.StatModel;
import com.ti.dvt.energytrace.dp.MSPPowerAnalyzer;
import com.ti.dvt.energytrace.uia.Transport;
import com.ti.dvt.ui.views.AbstractDataProvider.ROI;
import com.ti.dvt.ui.views.IMarkerService;
import com.ti.dvt.ui.views.IPane;
import com.ti.dvt.ui.views.IViewInfo;
import com.ti.dvt.ui.views.core.AutoRange;
import com.ti.dvt.ui.views.core.AxisProp;
import com.ti.dvt.ui.views.core.ChannelProperty;
import com.ti.dvt.ui.views.core.DVTGraphProperty;
import com.ti.dvt.ui.views.core.EventPresentationProperty;
import com.ti.dvt.ui.views.core.LinePane;
import com.ti.dvt.ui.views.core.LineProp;
import com.ti.dvt.ui.views.core.Range;
import com.ti.dvt.ui.views.core.RangeChange;
import com.ti.dvt.uia.dp.UIALogSource;
import com.ti.dvt.util.install.Install;
import com.ti.uia.host.core.Session.Config;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.views.properties.IPropertySource;

public class PowerAnalysisSolution {

	public static String solutionName = "EnergyTrace_v1";

	/** Identifies the data source this MSP Solution uses. */
	public static String dataSourceName = "UIALogSource";
	/** Identifies the data filter/processor this MSP Solution uses. */
	public static String procDpName = "MSPPwrPreprocessor";

	//------- views ---------
	/** Identifies the title of the primary log db tab. */
	public static String mainLogTable = "Logs";
	/** Identifies the title of the state graph tab. */
	public static String perifStateGraph = "States";
	/** Identifies the title of the power graph tab. */
	public static String powerLineGraph = "Power";

	/** Identifies the title of the energy graph tab. */
	public static String energyLineGraph = "Energy";

	/** Identifies the title of the current graph tab when it is available. */
	public static String currentLineGraph = "Current";

	/** The Power solution. */
	public Solution solution = null;

	/** The data source DP in the Power solution. */
	public UIALogSource dpUiaSource = null;
	/** The device state analyzer DP. */
	public MSPPowerAnalyzer dpPowerAnalyzer = null;

	// buffer names
	/** Name of the buffer holding the power log. */
	private String s_buffLog = "bLogMSP";
	/** Name of the buffer holding the energy log. */
	private String s_buffEnergy = "bLogMSP2";

	//---- graphs ------
	/** How many points the power and energy graphs plot by default. */
	private int pointsPerPlot = 1024;

	/** When zoomed and post processed, how many points the power and energy graphs plot by default. */
	private int pointsPerPlotPostProc = 1024*100;

	/** How many raw data points will each output point represent for the virtual Z buffers. */
	private int zoomLevel = 1024;

	// view IDs
	/** View ID of MSP's table view. */
	String s_vidTable = "com.ti.dvt.ui.views.table";
	/** View ID of MSP's state graph view. */
	String s_vidDVTGr = "com.ti.dvt.ui.views.dvtgraph";
	/** View ID of MSP's line graph view. */
	String s_vidLine = "com.ti.dvt.ui.views.line";

	/** Information for the status banner in live power and energy plots. */
	public static String msgFreeRunInfo =
		new StringBuilder(
				"Debugger activity such as breakpoint polling \n").
					append("or device state capture amounts to additional energy \n").
					append("consumption of the target system. In order to measure \n").
					append("energy consumption without debugger activity, please \n").
					append("run ").append(EnumMode.Analog.getTradeMarkName()).append(" without debug session\n").
					append("or use Free Run option in combination with the \n").
					append(EnumMode.Analog.getTradeMarkName()).append(" mode. This combination will eliminate \n").
					append("energy consumption contributed by the debug logic. \n").
					append("Please note that in Free Run previously enabled hardware \n").
					append("breakpoints will be hit and the device will stop, but the \n").
					append("IDE will not halt automatically. The IDE will reconnect \n").
					append("with the target microcontroller when clicking on the \n").
					append("Halt button.").
						toString();

	/**
	 * Set once the state graph properties have been applied; load() clears it.
	 */
	boolean stateGrModified = false;

    public static final String VIEW_ID_SEP = ":";

	PropertyChangeListener defaultSelectionListener = null;

	/**
	 * Constructor.
	 */
	public PowerAnalysisSolution() {
		// do nothing
	}

	/**
	 * Returns "" when the DVT directory is unknown. The directory is concatenated without a
	 * separator, so it must already end with one.
	 */
	public static String getPath() {
		String path = "";

	    String dvt_area = Install.getDVTDirectory(PowerAnalysisSolution.class);
	    if(dvt_area != null) {
			path = dvt_area+"AnalysisLibrary"+File.separator+"DataProviders"+File.separator+"EnergyTrace";
	    }
		return path;
	}

	/**
	 * Loads and sets up a DVT solution for MSPPower analysis.
	 * @return true if sln was opened (false when it wasn't).
     @param defaultEndpointName - name of the target device used by target connection;
            other solutions using this data must have the same endpoint name to ensure correct view is shown.
	 */
	public boolean load(String defaultEndpointName) {
		// Any loaded solution is closed first, which also removes its selection listener.
		if(solution != null) close();

		String solutionFile = "";
		String path = getPath();

		if(path != null && !path.isEmpty()) {
			// With an empty path, an empty file name is handed to openSolution.
			solutionFile = path + File.separator + solutionName;
		}
		// Clearing this lets openViewStates() apply the state graph properties once for the new
		// solution.
		stateGrModified = false;
		solution = SolutionManager.getDefault().openSolution(solutionFile, true);
		if(solution == null) return false;

		DataModel dm = solution.getDataModel();
		dm.setTag("NoTriggerIdentifier", Boolean.toString(true));

		dpPowerAnalyzer = new MSPPowerAnalyzer();
		dpPowerAnalyzer.setName(procDpName);

		// The analyzer takes the place of the processor named procDpName and keeps that
		// processor's upstream and downstream connections. If that processor is missing, load
		// fails and solution is left null.
		if( !replaceDP(dm, procDpName, dpPowerAnalyzer) ) {
			solution.close();
			solution = null;
			return false;
		}

		// The solution must contain a UIALogSource named dataSourceName; the cast and the calls
		// below depend on it.
		dpUiaSource = (UIALogSource)dm.findProcessorByName(dataSourceName);
		// new, if empty config
		boolean run_config = ((dpUiaSource.getUiaSessionConfigFile() == null) || (dpUiaSource.getUiaSessionConfigFile().length() == 0));
		
		// A solution without a session config file gets a freshly built config. Otherwise the
		// existing session config is kept, and at most its endpoint name is adjusted.
		if(run_config) {
			Config cfg = createUiaConfig(dpUiaSource);
			dpUiaSource.setUiaSessionConfig(cfg);
		} else {
			// update the UIA endpoint name with the given device name
			if (defaultEndpointName != null) {
				// Only the part after the last '/' is used as the endpoint name, so "board/CPU_1"
				// becomes "CPU_1". A name without '/' is used as given.
				int separatorIdx = defaultEndpointName.lastIndexOf('/');
				if (separatorIdx >= 0) {
					defaultEndpointName = defaultEndpointName.substring(separatorIdx + 1);
				}
				Config cfg = dpUiaSource.getEngine().getUiaSession().getConfig();
				ArrayList<Config.Endpoint> eps = cfg.getEndpoints();
				// Renaming happens only when the session has exactly one endpoint. With none or
				// several, the config is left alone.
				if (eps != null && eps.size() == 1) {
					Config.Endpoint ep = eps.get(0);
					String _epName = ep.getName();
					// The endpoint is renamed only when the names differ ignoring case and the
					// given name does not end with the existing one. With an existing "CPU_0",
					// both "cpu_0" and "MainCPU_0" keep it, while "CPU_1" replaces it. A renamed
					// config is written back to the source.
					if (defaultEndpointName.compareToIgnoreCase(_epName) != 0 && !defaultEndpointName.endsWith(_epName)) {
						ep.setName(defaultEndpointName);
						dpUiaSource.setUiaSessionConfig(cfg);
					}
				}
			}
		}

		// Called after all config changes above.
		solution.reconfigure();
		// Auto-save is turned off, and the source engine discards data once it has been read.
		solution.setAutoSaveEnabled(false);

		// discard data once it has been read
		dpUiaSource.getEngine().setDiscardAllReadData(true);

		return true;
	}

	/**
	 * Shows the MSPPower's primary Log view.
	 */
	void openViewLog() {
		String vid = getMainLogViewID();
		this.showView(vid, null);
	}

	/**
	 * Shows MSPPower's power graph view.
	 */
	void openViewPower() {
		if(dpPowerAnalyzer == null) return;

		// The power view is skipped in exactly the cases where isCurrentGraphEnabled() returns
		// true: no debugger with an XDS110 connection, or a debugger with an RF432 state register.
		// So this method never opens both the power and the current graph.
		if (Activator.getDefault().supportCurrentGraph())
		{
			if(Activator.getDefault().getRuntimeParameter().isNoDebugger())
			{
				if ( Activator.getDefault().getRuntimeParameter().getNoDebuggerConnection() == EnumTargetConnection.XDS110 )
					return;
			} else{
				if (dpPowerAnalyzer.isDSR_RF432())
					return;
			}
		}

		String vid = getPowerLineViewID();
		this.showView(vid, null);

		setPowerGraphProperties();
	}

	/**
	 * Shows MSPPower's energy graph view.
	 */
	void openViewEnergy() {
		String vid = getEnergyLineViewID();
		this.showView(vid, null);
		setEnergyGraphProperties();
	}

	/**
	 * Shows MSPPower's state graph view.
	 */
	void openViewStates() {
		String vid = getPerifStateViewID();
		this.showView(vid, null);

		if(stateGrModified) return;

		setStateGraphProperties();
		stateGrModified = true;
	}

	/**
	 * Returns true only when the current graph is supported, an analyzer exists, and either no
	 * debugger is used with an XDS110 connection or a debugger is used with an RF432 state
	 * register. openViewPower() tests the same conditions the other way round.
	 */
	boolean isCurrentGraphEnabled() {
		// Only XDS110 is supported without a debugger
		if ( !Activator.getDefault().supportCurrentGraph() || dpPowerAnalyzer == null )
			return false;

		if ( Activator.getDefault().getRuntimeParameter().isNoDebugger() )
		{
			if ( Activator.getDefault().getRuntimeParameter().getNoDebuggerConnection() == EnumTargetConnection.XDS110 )
				return true;
			else
				return false;
		} else{
			if (!dpPowerAnalyzer.isDSR_RF432())
				return false;
		}

		return true;
	}

	/**
	 * Shows MSPPower's current graph view.
	 */
	void openViewCurrent() {
		if (!isCurrentGraphEnabled())
			return;

		String vid = getCurrentLineViewID();
		this.showView(vid, null);
		setCurrentGraphProperties();
	}

    /**
     * Creates UIA Config for power analysis sessions. 
     * 
     * @param ds the data source the config is created for.
     * @return the new config.
     */
	Config createUiaConfig(UIALogSource ds) {
		// Builds a single endpoint "CPU_0" whose event and message transports use the same
		// transport type. solution must be set, because the RTA and UIA files are resolved against
		// its data model.
		Config cfg = new Config();

		DataModel dm = solution.getDataModel();
		// Create the endpoint for the target.
		Config.Endpoint endpt = new Config.Endpoint();
		endpt.setName("CPU_0");
		endpt.setClockFreq(500000000);
		endpt.setOutFile(null);
		endpt.setRtaFile(DataModel.findAbsoluteFileName("energytrace.rta.xml", dm, ds.getName()));
		endpt.setUiaFile(DataModel.findAbsoluteFileName("energytrace.uia.xml", dm, ds.getName()));
		cfg.addEndpoint(endpt);

		// Create the transport to use to transfer and retrieve data
		// from the target.
		Config.Transport evtTransport = new Config.Transport();
		evtTransport.setType(Transport.getTransportName());
		cfg.setEventTransport(evtTransport);

		Config.Transport msgTransport = new Config.Transport();
		msgTransport.setType(Transport.getTransportName());
		cfg.setMsgTransport(msgTransport);

		return cfg;
	}

	/**
	 * Abandons the current solution.
	 */
	public void close() {
		if(solution != null) {

			// The listener must be removed while solution is still set, because
			// removeSelectionListener() returns early without a solution.
			if(defaultSelectionListener != null) {
				removeSelectionListener(defaultSelectionListener);
			}

			// The solution is stopped before it is closed. All processor references are then
			// dropped, so isLoaded() reports false.
			solution.stop();
			solution.close();
			solution = null;
			dpUiaSource = null;
			dpPowerAnalyzer = null;
		}
	}

	/**
	 * Tells whether a solution file is opened and ready to stream data.
	 * @return true if so (false otherwise).
	 */
	public boolean isLoaded() {
		if(solution != null) return true;
		return false;
	}

	/**
	 * Swaps the processor named oldDPname for newDP in the data model and rewires it. Returns
	 * false only when no processor of that name exists; otherwise it returns true, whether or not
	 * there were outputs to reconnect.
	 */
	private boolean replaceDP(DataModel dm, String oldDPname, IDataProcessor newDP) {
		IDataProcessor oldDP = dm.findProcessorByName(oldDPname);
		if(oldDP == null) return false;

		// input
		IDataProcessor.IOutput oldDP_input = null;
		// The upstream link is carried over only when there is exactly one parent, and then it
		// comes from that parent's first output. With no parents or several, newDP's input stays
		// unconnected.
		ArrayList<IDataProcessor> parentNodes = dm.getParents(oldDP);
		if(parentNodes != null && parentNodes.size() == 1) {
			oldDP_input = parentNodes.get(0).getOutput(0);
		}

		// output
		IDataProcessor.IInput oldDP_output[] = null;
		// Downstream inputs are collected while oldDP is still in the model. newDP must offer at
		// least as many outputs as oldDP had; output i then feeds the same input as before.
		if(oldDP.getNumOutputs() > 0) {
			oldDP_output = new IDataProcessor.IInput[oldDP.getNumOutputs()];
			for(int i = 0; i < oldDP_output.length; i++) {
				oldDP_output[i] = oldDP.getOutput(i).getInput();
			}
		}

		// replace!
		dm.removeProcessor(oldDP, false);
		dm.addProcessor(newDP);

		// input
		if(oldDP_input != null) dm.connectOutput(oldDP_input, newDP.getInput(0));

		// output
		if(oldDP_output != null && oldDP_output.length > 0) {
			for(int i = 0; i < oldDP_output.length; i++) {
				dm.connectOutput(newDP.getOutput(i), oldDP_output[i]);
			}
			return true;
		}

		return true;
	}

	/** All the colors used in this solution. */
	enum EColor {
		Red, Green, Blue, Cyan, Yellow,
		GrBackground, GrGrid, GrLimit1, GrLimit2,
		Absolute, Relative
	}

	/**
	 * Every constant has a color, so null is never returned. GrGrid and Absolute share the same
	 * green, and Relative equals Cyan.
	 */
	private RGB getRGB(EColor ecolor) {
		RGB result = null;

		switch(ecolor) {
		case Red: result = new RGB(255, 0, 0); break;
		case Green: result = new RGB(0, 255, 0); break;
		case Blue: result = new RGB(0, 0, 255); break;
		case Cyan: result = new RGB(0, 255, 255); break;
		case Yellow: result = new RGB(255, 255, 0); break;
		case GrBackground: result = new RGB(72, 72, 72); break;
		case GrGrid: result = new RGB(0, 255, 0); break;
		case Absolute: result = new RGB(0, 255, 0); break;
		case GrLimit1: result = new RGB(144, 72, 72); break;
		case GrLimit2: result = new RGB(255, 72, 72); break;
		case Relative: result = new RGB(0, 255, 255); break;
		}

		return result;
	}

	/**
	 * The span option is stored as 1 for fixed and 0 otherwise. setShowLatest uses the same 1/0
	 * form for rangeOption, and setSpan stores the span as a string.
	 */
	private void setFixedSpan(AxisProp axis, boolean flag) {
		Range range = axis.getRange();
		int value = flag ? 1 : 0;
		range.setPropertyValue("SpanOption", new Integer(value));
	}

	private void setSpan(AxisProp axis, double span) {
		Range range = axis.getRange();
		range.setPropertyValue("span", Double.toString(span));
	}

	private void setShowLatest(AxisProp axis, boolean flag) {
		Range range = axis.getRange();
		int value = flag ? 1 : 0;
		range.setPropertyValue("rangeOption", Integer.valueOf(value));
	}

	/**
	 * Sampling counts as periodic when there is no analyzer.
	 */
	private boolean isPeriodicSampling()
	{
		if ( dpPowerAnalyzer == null )
			return true;

		return dpPowerAnalyzer.isPeriodicSampling();
	}
	/**
	 * Sets the range span (in seconds) of the power plot.
	 * @param span - can be -1 for Auto, or a value greater than 0 for a specific span;
	 * 	if the value is negative, showing latest data is turned on also.
	 */
	public void setPowerGraphXRangeSpan(double span)  {
		if(solution.getViewModel() == null) return;

		IViewInfo viewInfo = solution.getViewModel().getViewInfo(getPowerLineViewID());
		if(viewInfo == null) return;

		int numPanes = viewInfo.getPaneCount();

		int totalRecs = 0;

		// for each pane
		for(int i = 0; i < numPanes; i++){
			IViewInfo.IPaneInfo paneInfo = viewInfo.getPaneInfo(i);
			if(paneInfo == null) continue;

			Object properties = paneInfo.getProperties();
			if(properties == null || !(properties instanceof IPropertySource)) continue;

			// records
			if(paneInfo.getPane() != null){
				// Records are counted across all panes. A pane without input is counted from the
				// bLogMSP buffer instead. Any record at all turns the status banner on at the end.
				Object _buff = paneInfo.getPane().getInput();
				if(_buff == null){
					DataModel dm = solution.getDataModel();
					_buff = dm.findProcessorByName(s_buffLog);
				}

				if(_buff != null && _buff instanceof IBuffer){
					IBuffer buff = (IBuffer) _buff;
					int recs = buff.count();
					totalRecs += recs;
				}
			}

			// graph properties
			IPropertySource source = (IPropertySource)properties;

			// line graph --------
			assert source instanceof LineProp;
			if(source instanceof LineProp) {
				LineProp lineGrProp = (LineProp)source;
				ROI roi = null;
				if(paneInfo.getPane() != null) {
					roi = paneInfo.getPane().getDataProvider().getROI(paneInfo.getPane().getInput());
					roi.setMaxPointPerPlot(pointsPerPlot);
				}
				// time range
				if(span == -1.0) {						//Auto
					// The span is encoded as follows. Exactly -1 means auto: no fixed span, not
					// following the latest data, and the point limit rises to
					// pointsPerPlotPostProc = 1024*100 = 102400. Any other negative value follows
					// the latest data over |span| seconds, so -5 shows the last 5 seconds. Zero or
					// a positive value gives a fixed span.
					setFixedSpan(lineGrProp.getAxesProps().get(0).getXAxis(), false);
					setShowLatest(lineGrProp.getAxesProps().get(0).getXAxis(), false);
					setSpan(lineGrProp.getAxesProps().get(0).getXAxis(), span);
					if(roi != null) roi.setMaxPointPerPlot(pointsPerPlotPostProc);

				} else if(span < 0.0){					// Show latest
					setFixedSpan(lineGrProp.getAxesProps().get(0).getXAxis(), false);
					setShowLatest(lineGrProp.getAxesProps().get(0).getXAxis(), true);
					setSpan(lineGrProp.getAxesProps().get(0).getXAxis(), Math.abs(span));

				} else {								// Range (fixed)
					setFixedSpan(lineGrProp.getAxesProps().get(0).getXAxis(), true);
					setShowLatest(lineGrProp.getAxesProps().get(0).getXAxis(), false);
					setSpan(lineGrProp.getAxesProps().get(0).getXAxis(), span);
				}

				// colors
				String title;
				RGB color;
				// Channel 0 is the power line and channel 2 is the line shown when a filter is
				// set; both get the same color. Absolute data uses green and the title "Power";
				// relative data uses cyan and "Relative Power".
				if(PowerActivity.getDefault().isDataAccurate()) { // Absolute Power
					color = getRGB(EColor.Absolute);
					title = "Power";
					lineGrProp.getChannelProps().get(0).setForegroundRGB(color);
					lineGrProp.getChannelProps().get(2).setForegroundRGB(color);

					lineGrProp.getChannelProps().get(0).setChannelName(title);
					lineGrProp.setYTitle(title);
					lineGrProp.setGridColor(color);
					lineGrProp.getAxesProps().get(0).getYAxis().setForegroundRGB(color);
					lineGrProp.getAxesProps().get(0).getXAxis().setForegroundRGB(color);

				} else {   // Relative Power
					color = getRGB(EColor.Relative);
					title = "Relative Power";

					lineGrProp.getChannelProps().get(0).setForegroundRGB(color);
					lineGrProp.getChannelProps().get(2).setForegroundRGB(color);

					lineGrProp.getChannelProps().get(0).setChannelName(title);
					lineGrProp.setYTitle(title);
					lineGrProp.setGridColor(color);
					lineGrProp.getAxesProps().get(0).getYAxis().setForegroundRGB(color);
					lineGrProp.getAxesProps().get(0).getXAxis().setForegroundRGB(color);
				}

				// reference line is visible only when ref buffer is loaded
				if(dpPowerAnalyzer != null && dpPowerAnalyzer.isRefBufferLoaded()) {
					lineGrProp.getChannelProps().get(1).setVisible(true);
				} else {
					lineGrProp.getChannelProps().get(1).setVisible(false);
				}
			}
		} // for

		// The banner is requested only when the graph panes hold data.
		showPowerGraphStatus(totalRecs > 0);
	}

	/**
	 * Initializes graph properties when the power graph is first created.
	 */
	public void setPowerGraphProperties() {
		if(solution.getViewModel() == null) return;

		IViewInfo viewInfo = solution.getViewModel().getViewInfo(getPowerLineViewID());
		if(viewInfo == null) return;
		int numPanes = viewInfo.getPaneCount();

		// for each pane
		for(int i = 0; i < numPanes; i++){
			IViewInfo.IPaneInfo paneInfo = viewInfo.getPaneInfo(i);
			if(paneInfo == null) continue;

			Object properties = paneInfo.getProperties();
			if(properties == null || !(properties instanceof IPropertySource)) continue;
			
			// graph properties
			IPropertySource source = (IPropertySource)properties;

			// limit the number of points per plot
			IPane pane = paneInfo.getPane();
			// Every pane is expected to exist here. The point limit is reset to pointsPerPlot
			// (1024) each time the graph is set up.
			ROI roi = pane.getDataProvider().getROI(paneInfo.getPane().getInput());
			roi.setMaxPointPerPlot(pointsPerPlot);

			// One of channels 0 and 2 is always hidden below, so hidden channels are kept in the
			// auto y-range.
			if(pane instanceof LinePane){
				((LinePane)pane).setAutoYRangeIncludeInvisibleChannels(true);
			}

			// use VirtualBufferZ for optimized graphing for larger data buffers
			Object _input = pane.getInput();
			if(_input != null && _input instanceof FilterAndSortDecorator){
				IBuffer _buff = ((FilterAndSortDecorator)_input).getBuffer();
				if(_buff != null && _buff instanceof VirtualBufferZ){
					((VirtualBufferZ)_buff).setZoomLevel(zoomLevel);
					// The level set from zoomLevel is replaced here. It becomes 0 when sampling is
					// not periodic; otherwise it becomes 128 and a "Power" watermark is added.
					// With no analyzer, sampling counts as periodic.
					if ( !isPeriodicSampling() )
					{
						((VirtualBufferZ)_buff).setZoomLevel(0); // 0 = a level for one-to-one presentation
					} else {
						((VirtualBufferZ)_buff).setZoomLevel(128);
						((VirtualBufferZ)_buff).addWatermark("Power");
					}
				}
			}

			// line graph --------
			assert source instanceof LineProp;
			if(source instanceof LineProp) {
				LineProp lineGrProp = (LineProp)source;
				// y-axis
				String unit;
				String displayFormat;
				double ystart = 0.1;
				double yend = 360.0;
				// Analog mode shows milliwatts and starts the fixed range at 0.001 instead of 0.1.
				// Other modes have no unit and the "None" display format.
				if(Activator.getDefault().getConfig().isModeAnalog()) {
					unit = "mW";
					displayFormat = "Time ns!ns!#,##0.###";
					ystart = 0.001;
				} else {
					unit = "";
					displayFormat = "None";
				}
				lineGrProp.getAxesProps().get(0).getYAxis().setUnit(unit);
				lineGrProp.getAxesProps().get(0).getYAxis().setDisplayFormat(displayFormat);
				Range yrange = lineGrProp.getAxesProps().get(0).getYAxis().getRange();
				boolean fixedRange = true;
				if(yrange instanceof AutoRange){
					AutoRange ayrange = (AutoRange)yrange;
					if(ayrange.getAuto()) fixedRange = false;
				}
				// The fixed range is written only when the axis is not in auto mode. In analog
				// mode this gives start 0.001, end 360 and a span of 359.999.
				if(fixedRange){
					yrange.setAll(ystart, yend, yend - ystart, ystart);
				}
				// alert colors
				double volt = Activator.getDefault().getRuntimeParameter().getBattery().getVoltage();		// voltage of the battery (for power)
				double peakCont = Activator.getDefault().getRuntimeParameter().getBattery().getPeakCurrentContinuous();	// peak continuous current
				double peakPulse = Activator.getDefault().getRuntimeParameter().getBattery().getPeakCurrentPulse();		// peak pulse current
				// Peak power is peak current times battery voltage. A NaN or non-positive current
				// leaves its limit at NaN. For example, 3.0 V with a continuous current of 0.02
				// gives 0.06.
				double peakPowerCont = Double.NaN;
				double peakPowerPulse = Double.NaN;
				if(!Double.isNaN(peakCont) && peakCont > 0){
					peakPowerCont = peakCont*volt;
				}
				if(!Double.isNaN(peakPulse) && peakPulse > 0){
					peakPowerPulse = peakPulse*volt;
				}

				// The color scheme is rebuilt only when at least one limit is known; otherwise the
				// scheme already in the properties is kept. Keys are thresholds written as
				// strings. With both limits, peakPowerCont maps to the background color,
				// peakPowerPulse to GrLimit1 and "100" to GrLimit2. With a single limit, that
				// limit gets the background color and "100" gets GrLimit1.
				if(!Double.isNaN(peakPowerCont) || !Double.isNaN(peakPowerPulse)){
					HashMap<String, RGB> cscheme = lineGrProp.getColorScheme();
					cscheme.clear();
					RGB rgbColor = getRGB(EColor.GrBackground);
					if(!Double.isNaN(peakPowerCont)) {
						cscheme.put(Double.toString(peakPowerCont), rgbColor);
						rgbColor = getRGB(EColor.GrLimit1);
					}
					if(!Double.isNaN(peakPowerPulse)) {
						cscheme.put(Double.toString(peakPowerPulse), rgbColor);
						rgbColor = getRGB(EColor.GrLimit2);
					}
					cscheme.put("100", rgbColor);
				}

				// filter power
				String filterName = Activator.getDefault().getRuntimeParameter().getFilterName();

				// No filter (null, empty or "None") shows the raw channel 0; any other filter
				// shows channel 2 instead.
				if(filterName == null || filterName.isEmpty() || filterName.equalsIgnoreCase("None")) {
					lineGrProp.getChannelProps().get(0).setVisible(true);
					lineGrProp.getChannelProps().get(2).setVisible(false);
				} else {
					lineGrProp.getChannelProps().get(0).setVisible(false);
					lineGrProp.getChannelProps().get(2).setVisible(true);
				}
			}
		} // for
	}

	/**
	 * Displays a status label on power plot when capturing live data with
	 * a debugger connected to the target.
	 * @param visible - true to show the status (false to hide it).
	 */
	public void showPowerGraphStatus(boolean visible) {
		Level level = Level.WARNING;
		String msg = null;
		String msgDetail = null;

		// Message and detail stay null when visible is false, or when the target runs free or
		// without a debugger. The status is still sent in that case. An analyzer must exist when
		// this is called.
		if(visible) {
			if(!Activator.getDefault().getConfig().isFreeRunning() &&
				!Activator.getDefault().getRuntimeParameter().isNoDebugger()){
				msgDetail = msgFreeRunInfo;
				msg = "...";
			}
		}

		StatusInfo sinfo = new StatusInfo(level, msg, msgDetail, dpPowerAnalyzer.getName());
		dpPowerAnalyzer.sendMetadata(sinfo);
	}

	/**
	 * Sets the range span (in seconds) of the energy plot.
	 * @param span - can be -1 for Auto, or a value greater than 0 for a specific span;
	 * 	if the value is negative, showing latest data is turned on also.
	 */
	public void setEnergyGraphXRangeSpan(double span)  {
		if(solution.getViewModel() == null) return;

		IViewInfo viewInfo = solution.getViewModel().getViewInfo(getEnergyLineViewID());
		if(viewInfo == null) return;

		int numPanes = viewInfo.getPaneCount();

		int totalRecs = 0;

		// for each pane
		for(int i = 0; i < numPanes; i++){
			IViewInfo.IPaneInfo paneInfo = viewInfo.getPaneInfo(i);
			if(paneInfo == null) continue;

			Object properties = paneInfo.getProperties();
			if(properties == null || !(properties instanceof IPropertySource)) continue;

			// records
			if(paneInfo.getPane() != null){
				Object _buff = paneInfo.getPane().getInput();
				if(_buff == null){
					DataModel dm = solution.getDataModel();
					_buff = dm.findProcessorByName(s_buffLog);
				}

				if(_buff != null && _buff instanceof IBuffer){
					IBuffer buff = (IBuffer) _buff;
					int recs = buff.count();
					totalRecs += recs;
				}
			}

			// graph properties
			IPropertySource source = (IPropertySource)properties;

			// line graph --------
			assert source instanceof LineProp;
			if(source instanceof LineProp) {
				LineProp lineGrProp = (LineProp)source;

				// time range
				if(span == -1.0) {						//Auto
					// Uses the same span encoding as the power graph, but the point limit is not
					// raised in auto mode.
					setFixedSpan(lineGrProp.getAxesProps().get(0).getXAxis(), false);
					setShowLatest(lineGrProp.getAxesProps().get(0).getXAxis(), false);
					setSpan(lineGrProp.getAxesProps().get(0).getXAxis(), span);

				} else if(span < 0.0){					// Show latest
					setFixedSpan(lineGrProp.getAxesProps().get(0).getXAxis(), false);
					setShowLatest(lineGrProp.getAxesProps().get(0).getXAxis(), true);
					setSpan(lineGrProp.getAxesProps().get(0).getXAxis(), Math.abs(span));

				} else {								// Range (fixed)
					setFixedSpan(lineGrProp.getAxesProps().get(0).getXAxis(), true);
					setShowLatest(lineGrProp.getAxesProps().get(0).getXAxis(), false);
					setSpan(lineGrProp.getAxesProps().get(0).getXAxis(), span);
				}

				// colors
				String title;
				RGB color;
				// Only channel 0 is colored and renamed here; channel 1 is the reference line
				// handled below.
				if(PowerActivity.getDefault().isDataAccurate()) { // Absolute Energy
					color = getRGB(EColor.Absolute);
					title = "Energy";

					lineGrProp.getChannelProps().get(0).setForegroundRGB(color);
					lineGrProp.getChannelProps().get(0).setChannelName(title);
					lineGrProp.setYTitle(title);
					lineGrProp.setGridColor(color);
					lineGrProp.getAxesProps().get(0).getYAxis().setForegroundRGB(color);
					lineGrProp.getAxesProps().get(0).getXAxis().setForegroundRGB(color);

				} else {   // Relative Energy
					color = getRGB(EColor.Relative);
					title = "Relative Energy";

					lineGrProp.getChannelProps().get(0).setForegroundRGB(color);
					lineGrProp.getChannelProps().get(0).setChannelName(title);
					lineGrProp.setYTitle(title);
					lineGrProp.setGridColor(color);
					lineGrProp.getAxesProps().get(0).getYAxis().setForegroundRGB(color);
					lineGrProp.getAxesProps().get(0).getXAxis().setForegroundRGB(color);
				}

				// reference line is visible only when ref buffer is loaded
				if(dpPowerAnalyzer != null && dpPowerAnalyzer.isRefBufferLoaded()) {
					lineGrProp.getChannelProps().get(1).setVisible(true);
				} else {
					lineGrProp.getChannelProps().get(1).setVisible(false);
				}
			}
		} // for

		showEnergyGraphStatus(totalRecs > 0);
	}

	/**
	 * Initializes graph properties when the energy graph is first created.
	 */
	public void setEnergyGraphProperties() {
		if(solution.getViewModel() == null) return;

		IViewInfo viewInfo = solution.getViewModel().getViewInfo(getEnergyLineViewID());
		if(viewInfo == null) return;
		int numPanes = viewInfo.getPaneCount();

		// for each pane
		for(int i = 0; i < numPanes; i++){
			IViewInfo.IPaneInfo paneInfo = viewInfo.getPaneInfo(i);
			if(paneInfo == null) continue;

			Object properties = paneInfo.getProperties();
			if(properties == null || !(properties instanceof IPropertySource)) continue;

			// graph properties
			IPropertySource source = (IPropertySource)properties;

			// limit the number of points per plot
			IPane pane = paneInfo.getPane();
			ROI roi = pane.getDataProvider().getROI(paneInfo.getPane().getInput());
			roi.setMaxPointPerPlot(pointsPerPlot);

			// use VirtualBufferZ for optimized graphing for larger data buffers
			Object _input = pane.getInput();
			if(_input != null && _input instanceof FilterAndSortDecorator){
				IBuffer _buff = ((FilterAndSortDecorator)_input).getBuffer();
				if(_buff != null && _buff instanceof VirtualBufferZ){
					((VirtualBufferZ)_buff).setZoomLevel(zoomLevel);
					// For periodic sampling the level stays at zoomLevel (1024) and no watermark
					// is added. Only non-periodic sampling drops to 0.
					if ( !isPeriodicSampling() )
					{
						((VirtualBufferZ)_buff).setZoomLevel(0); // 0 = a level for one-to-one presentation
					}
				}
			}
			
			// line graph --------
			assert source instanceof LineProp;
			if(source instanceof LineProp) {
				LineProp lineGrProp = (LineProp)source;
				// y-axis
				String unit;
				String displayFormat;

				// Analog mode labels the axis in microjoules. The y range is not touched for
				// energy.
				if(Activator.getDefault().getConfig().isModeAnalog()) {
					unit = "uJ";
					displayFormat = "Time ns!ns!#,##0.###";
				} else {
					unit = "";
					displayFormat = "None";
				}
				lineGrProp.getAxesProps().get(0).getYAxis().setUnit(unit);
				lineGrProp.getAxesProps().get(0).getYAxis().setDisplayFormat(displayFormat);
			}
		} // for
	}


	/**
	 * Displays a status label on energy plot when capturing live data with
	 * a debugger connected to the target.
	 * @param visible - true to show the status (false to hide it).
	 */
	public void showEnergyGraphStatus(boolean visible) {
		Level level = Level.WARNING;
		String msg = null;
		String msgDetail = null;

		if(visible) {
			if(!Activator.getDefault().getConfig().isFreeRunning() &&
			   !Activator.getDefault().getRuntimeParameter().isNoDebugger()){
				msgDetail = msgFreeRunInfo;
				msg = "...";
			}
		}

		StatusInfo sinfo = new StatusInfo(level, msg, msgDetail, dpPowerAnalyzer.getName());
		dpPowerAnalyzer.sendMetadata(sinfo);
	}

	/**
	 * Initializes graph properties when the current graph is first created.
	 */
	public void setCurrentGraphProperties() {
		// Does nothing unless isCurrentGraphEnabled() holds.
		if (!isCurrentGraphEnabled())
			return;

		if(solution.getViewModel() == null) return;

		IViewInfo viewInfo = solution.getViewModel().getViewInfo(getCurrentLineViewID());
		if(viewInfo == null) return;
		int numPanes = viewInfo.getPaneCount();

		// for each pane
		for(int i = 0; i < numPanes; i++){
			IViewInfo.IPaneInfo paneInfo = viewInfo.getPaneInfo(i);
			if(paneInfo == null) continue;

			Object properties = paneInfo.getProperties();
			if(properties == null || !(properties instanceof IPropertySource)) continue;

			// graph properties
			IPropertySource source = (IPropertySource)properties;

			// limit the number of points per plot
			IPane pane = paneInfo.getPane();
			ROI roi = pane.getDataProvider().getROI(paneInfo.getPane().getInput());
			roi.setMaxPointPerPlot(pointsPerPlot);

			if(pane instanceof LinePane){
				((LinePane)pane).setAutoYRangeIncludeInvisibleChannels(true);
			}

			// use VirtualBufferZ for optimized graphing for larger data buffers
			Object _input = pane.getInput();
			if(_input != null && _input instanceof FilterAndSortDecorator){
				IBuffer _buff = ((FilterAndSortDecorator)_input).getBuffer();
				if(_buff != null && _buff instanceof VirtualBufferZ){
					((VirtualBufferZ)_buff).setZoomLevel(zoomLevel);
					// As for power: 0 for non-periodic sampling, otherwise 128 and a "Current"
					// watermark.
					if ( !isPeriodicSampling() )
					{
						((VirtualBufferZ)_buff).setZoomLevel(0); // 0 = a level for one-to-one presentation
					} else {
						((VirtualBufferZ)_buff).setZoomLevel(128);
						((VirtualBufferZ)_buff).addWatermark("Current");
					}
				}
			}

			// line graph --------
			assert source instanceof LineProp;
			if(source instanceof LineProp) {
				LineProp lineGrProp = (LineProp)source;
				// y-axis
				String unit;
				String displayFormat;
				double ystart = 0.1;
				double yend = 360.0;
				// Analog mode labels the axis nA and uses the same 0.001 to 360 fixed range as
				// power.
				if(Activator.getDefault().getConfig().isModeAnalog()) {
					unit = "nA";
					displayFormat = "Time ns!ns!#,##0.###";
					ystart = 0.001;
				} else {
					unit = "";
					displayFormat = "None";
				}
				lineGrProp.getAxesProps().get(0).getYAxis().setUnit(unit);
				lineGrProp.getAxesProps().get(0).getYAxis().setDisplayFormat(displayFormat);
				Range yrange = lineGrProp.getAxesProps().get(0).getYAxis().getRange();
				boolean fixedRange = true;
				if(yrange instanceof AutoRange){
					AutoRange ayrange = (AutoRange)yrange;
					if(ayrange.getAuto()) fixedRange = false;
				}
				if(fixedRange){
					yrange.setAll(ystart, yend, yend - ystart, ystart);
				}

			}
		} // for
	}

	/**
	 * Sets the range span (in seconds) of the current graph.
	 * @param span - can be -1 for Auto, or a value greater than 0 for a specific span;
	 * 	if the value is negative, showing latest data is turned on also.
	 */
	public void setCurrentGraphXRangeSpan(double span)  {
		if (!isCurrentGraphEnabled())
			return;

		if(solution.getViewModel() == null) return;

		IViewInfo viewInfo = solution.getViewModel().getViewInfo(getCurrentLineViewID());
		if(viewInfo == null) return;

		int numPanes = viewInfo.getPaneCount();

		// for each pane
		for(int i = 0; i < numPanes; i++){
			IViewInfo.IPaneInfo paneInfo = viewInfo.getPaneInfo(i);
			if(paneInfo == null) continue;

			Object properties = paneInfo.getProperties();
			if(properties == null || !(properties instanceof IPropertySource)) continue;

			// records
			if(paneInfo.getPane() != null){
				Object _buff = paneInfo.getPane().getInput();
				if(_buff == null){
					DataModel dm = solution.getDataModel();
					_buff = dm.findProcessorByName(s_buffLog);
				}

				if(_buff != null && _buff instanceof IBuffer){
					IBuffer buff = (IBuffer) _buff;
					buff.count();
				}
			}

			// graph properties
			IPropertySource source = (IPropertySource)properties;

			// line graph --------
			assert source instanceof LineProp;
			// Unlike power and energy, no records are totaled, no status banner is sent and no
			// reference channel is toggled.
			if(source instanceof LineProp) {
				LineProp lineGrProp = (LineProp)source;
				ROI roi = null;
				if(paneInfo.getPane() != null) {
					roi = paneInfo.getPane().getDataProvider().getROI(paneInfo.getPane().getInput());
					roi.setMaxPointPerPlot(pointsPerPlot);
				}
				// time range
				if(span == -1.0) {						//Auto
					setFixedSpan(lineGrProp.getAxesProps().get(0).getXAxis(), false);
					setShowLatest(lineGrProp.getAxesProps().get(0).getXAxis(), false);
					setSpan(lineGrProp.getAxesProps().get(0).getXAxis(), span);
					if(roi != null) roi.setMaxPointPerPlot(pointsPerPlotPostProc);

				} else if(span < 0.0){					// Show latest
					setFixedSpan(lineGrProp.getAxesProps().get(0).getXAxis(), false);
					setShowLatest(lineGrProp.getAxesProps().get(0).getXAxis(), true);
					setSpan(lineGrProp.getAxesProps().get(0).getXAxis(), Math.abs(span));

				} else {								// Range (fixed)
					setFixedSpan(lineGrProp.getAxesProps().get(0).getXAxis(), true);
					setShowLatest(lineGrProp.getAxesProps().get(0).getXAxis(), false);
					setSpan(lineGrProp.getAxesProps().get(0).getXAxis(), span);
				}

				// colors
				String title;
				// Starts from the relative color and title. Absolute data switches to green and
				// "Current".
				RGB color = getRGB(EColor.Relative); // Relative Current
				title = "Relative Current";
				if(PowerActivity.getDefault().isDataAccurate()) { // Absolute Current
					color = getRGB(EColor.Absolute);
					title = "Current";
				}
				lineGrProp.getChannelProps().get(0).setForegroundRGB(color);
				lineGrProp.getChannelProps().get(0).setChannelName(title);
				lineGrProp.setYTitle(title);
				lineGrProp.setGridColor(color);
				lineGrProp.getAxesProps().get(0).getYAxis().setForegroundRGB(color);
				lineGrProp.getAxesProps().get(0).getXAxis().setForegroundRGB(color);
			}
		} // for
	}

	/**
	 * Sets the range span (in seconds) of the power state graph.
	 * @param span - can be -1 for Auto, or a value greater than 0 for a specific span;
	 * 	if the value is negative, showing latest data is turned on also.
	 */
	public void setStateGraphXRangeSpan(double span)  {
		if(solution.getViewModel() == null) return;

		IViewInfo viewInfo = solution.getViewModel().getViewInfo(getPerifStateViewID());
		if(viewInfo == null) return;

		int numPanes = viewInfo.getPaneCount();

		// for each pane
		for(int i = 0; i < numPanes; i++){
			IViewInfo.IPaneInfo paneInfo = viewInfo.getPaneInfo(i);
			if(paneInfo == null) continue;

			Object properties = paneInfo.getProperties();
			if(properties == null || !(properties instanceof IPropertySource)) continue;

			// graph properties
			IPropertySource source = (IPropertySource)properties;

			ROI roi = null;
			if(paneInfo.getPane() != null) {
				roi = paneInfo.getPane().getDataProvider().getROI(paneInfo.getPane().getInput());
				roi.setMaxPointPerPlot(pointsPerPlot);
			}

			// state graph --------
			if(source instanceof DVTGraphProperty) {
				DVTGraphProperty dvtGrProp = (DVTGraphProperty)source;
				// time range
				if(span == -1.0) {						//Auto
					// Uses the same span encoding as the power graph, including the 102400-point
					// limit in auto mode.
					setFixedSpan(dvtGrProp.getAxesProps().get(0).getXAxis(), false);
					setShowLatest(dvtGrProp.getAxesProps().get(0).getXAxis(), false);
					setSpan(dvtGrProp.getAxesProps().get(0).getXAxis(), span);
					if(roi != null) roi.setMaxPointPerPlot(pointsPerPlotPostProc);

				} else if(span < 0.0){					// Show latest
					setFixedSpan(dvtGrProp.getAxesProps().get(0).getXAxis(), false);
					setShowLatest(dvtGrProp.getAxesProps().get(0).getXAxis(), true);
					setSpan(dvtGrProp.getAxesProps().get(0).getXAxis(), Math.abs(span));

				} else {								// Range (fixed)
					setFixedSpan(dvtGrProp.getAxesProps().get(0).getXAxis(), true);
					setShowLatest(dvtGrProp.getAxesProps().get(0).getXAxis(), false);
					setSpan(dvtGrProp.getAxesProps().get(0).getXAxis(), span);
				}
				// active interrupts
				ArrayList<EventPresentationProperty> hwis = dvtGrProp.getStateCategory(DeviceStateRegister.XDESC_HWI);
				// The HWI category is rebuilt from the analyzer's interrupt list, keeping only
				// non-null, active entries. setStateGraphProperties() lists inactive ones too. All
				// entries share one label color. An analyzer must exist.
				if(hwis != null){
					hwis.clear();
					for(DeviceStateRegister.FieldMapElement hwi: dpPowerAnalyzer.getHWIList()){
						if(hwi == null || !hwi.active) continue;

						EventPresentationProperty p = new EventPresentationProperty();
						p.setPropertyValue("value", Integer.toString(hwi.key));
						p.setPropertyValue("label", hwi.name);
						p.setPropertyValue("rgb", new RGB(0, 128, 255)); 	//HWI events will have same label color
						hwis.add(p);
					}
				}
			}
		} // for
	}

	/**
	 * Maps a field's description to a state category name. The checks run in this order and the
	 * first match wins; null means none applies.
	 */
	private String _mapCategoryName(MSPPowerAnalyzer.FieldInfo finfo) {
		String cat = null;
		if(finfo.field.hasDescriptionEx(DeviceStateRegister.XDESC_CORTEXM_PM)) cat = "CortexMPowerMode";
		else if(finfo.field.hasDescriptionEx(DeviceStateRegister.XDESC_LPRF_PM)) cat = "LPRF_PM";
		else if(finfo.field.hasDescriptionEx(DeviceStateRegister.XDESC_ONOFF)) cat = "OnOff";
		else if(finfo.field.hasDescriptionEx(DeviceStateRegister.XDESC_HMLO)) cat = "PowerLevels4";
		else if(finfo.field.hasDescriptionEx(DeviceStateRegister.XDESC_V_DOMAIN)) cat = "VoltageDomain";

		return cat;
	}

	/**
	 * Initializes graph properties when the state graph is first created.
	 */
	public void setStateGraphProperties() {
		// Rebuilds the state graph channels from the analyzer's state register groups. An analyzer
		// must exist. openViewStates() calls this only once per loaded solution.
		if(solution.getViewModel() == null) return;

		IViewInfo viewInfo = solution.getViewModel().getViewInfo(getPerifStateViewID());
		if(viewInfo == null) return;
		int numPanes = viewInfo.getPaneCount();

		// for each pane
		for(int i = 0; i < numPanes; i++){
			IViewInfo.IPaneInfo paneInfo = viewInfo.getPaneInfo(i);
			if(paneInfo == null) continue;

			Object properties = paneInfo.getProperties();
			if(properties == null || !(properties instanceof IPropertySource)) continue;

			// limit the number of points per plot
			IPane pane = paneInfo.getPane();
			ROI roi = pane.getDataProvider().getROI(paneInfo.getPane().getInput());
			roi.setMaxPointPerPlot(pointsPerPlot);

			Object _input = pane.getInput();
			if(_input != null && _input instanceof FilterAndSortDecorator){
				IBuffer _buff = ((FilterAndSortDecorator)_input).getBuffer();
				if(_buff != null && _buff instanceof VirtualBufferZ){
					((VirtualBufferZ)_buff).setZoomLevel(zoomLevel);

					if ( !isPeriodicSampling() )
					{
						((VirtualBufferZ)_buff).setZoomLevel(0); // 0 = a level for one-to-one presentation
					}
				}
			}

			// The channel descriptor comes from the pane input, or from bLogMSP when the pane has
			// none. With neither, channels are added without a field index.
			Object _buff = paneInfo.getPane().getInput();
			if(_buff == null){
				DataModel dm = solution.getDataModel();
				_buff = dm.findProcessorByName(s_buffLog);
			}
			IChannelDescriptor cd = null;
			if(_buff != null && _buff instanceof IBuffer){
				IBuffer buff = (IBuffer) _buff;
				cd = buff.getFormat();
			}

			// graph properties
			IPropertySource source = (IPropertySource)properties;

			// state graph
			if(source instanceof DVTGraphProperty) {
				DVTGraphProperty dvtGrProp = (DVTGraphProperty)source;

				// generate perip state chs
				if (dpPowerAnalyzer.isDSR_RF432())
				{
					// There are two layouts. With an RF432 state register, PM fields may get one
					// channel each and categories are mapped per field. Otherwise a single channel
					// covers the PM group.
					dvtGrProp.setHierarchical(true);
					ArrayList<ChannelProperty> channels = new ArrayList<ChannelProperty>();

					// Power state channels
					String pmLongName = dpPowerAnalyzer.getDSRGroupLongName(DeviceStateRegister.G_PM);
					ArrayList<MSPPowerAnalyzer.FieldInfo> pmInfos = dpPowerAnalyzer.getDSRFieldInfos(DeviceStateRegister.G_PM);
					// Several PM fields (or none) each get their own channel, defaulting to
					// "OnOff" unless _mapCategoryName finds a category. Exactly one field falls
					// back to a single channel on the whole PM group.
					if(pmInfos.size() != 1)
					{
						for(MSPPowerAnalyzer.FieldInfo pmInfo: pmInfos)
						{
							String pmCore = pmInfo.name;
							ChannelProperty cp = new ChannelProperty();
							cp.setPresentation(ChannelProperty.PresentationOptions.State.ordinal());
							cp.setModified(true);
							cp.setExpandable(false);
							cp.setStateCategoryName("OnOff");
							String cat = _mapCategoryName(pmInfo);
							if(cat != null){
								cp.setStateCategoryName(cat);
								cp.setExpandable(true);
								cp.setDiscrete(true);
							}
							cp.setFieldName(pmCore);

							// The hierarchy label replaces the group name with its long name
							// wherever it occurs in the field name.
							if(pmCore.contains(DeviceStateRegister.G_PM) && pmLongName != null)
							{
								String longNmae = pmCore.replace(DeviceStateRegister.G_PM, pmLongName);
								cp.setHierarchyCategory(longNmae);
							}

							// A field missing from the descriptor leaves the channel without an
							// index instead of stopping the setup.
							try{
								if(cd != null){
									int fieldIndex = cd.findField(pmCore);
									cp.setFieldIndex(fieldIndex);
								}
							}
							catch(NoSuchFieldException e){}
							channels.add(cp);
						}
					}
					else
					{
						ChannelProperty cp = new ChannelProperty();
						cp.setPresentation(ChannelProperty.PresentationOptions.State.ordinal());
						cp.setStateCategoryName("PM");
						if(dpPowerAnalyzer.getDSRGroup(DeviceStateRegister.G_PM).hasDescriptionEx(DeviceStateRegister.XDESC_CORTEXM_PM))
							cp.setStateCategoryName("CortexMPowerMode");
						cp.setModified(true);
						cp.setFieldName(DeviceStateRegister.G_PM);
						cp.setHierarchyCategory(pmLongName);
						cp.setDiscrete(true);

						try{
							if(cd != null){
								int fieldIndex = cd.findField(DeviceStateRegister.G_PM);
								cp.setFieldIndex(fieldIndex);
							}
						}
						catch(NoSuchFieldException e){}
						channels.add(cp);
					}

					// Peripheral, LEA and clock channels exist only in Analog_PC_PERIF mode.
					if(Activator.getDefault().getConfig().getRuntimeMode() == EnumMode.Analog_PC_PERIF)
					{
						// PMSM chs
						ArrayList<MSPPowerAnalyzer.FieldInfo> peripheralInfos = dpPowerAnalyzer.getDSRFieldInfos(DeviceStateRegister.G_PERIF);
						String perifGroupLongName = dpPowerAnalyzer.getDSRGroupLongName(DeviceStateRegister.G_PERIF);
						for(MSPPowerAnalyzer.FieldInfo peripheralInfo: peripheralInfos)
						{
							String peripheral = peripheralInfo.name;
							ChannelProperty cp = new ChannelProperty();
							cp.setPresentation(ChannelProperty.PresentationOptions.State.ordinal());
							cp.setStateCategoryName("OnOff");
							cp.setModified(true);
							cp.setExpandable(false);

							// A mapped category makes the channel expandable and discrete.
							// Unmapped fields wider than one bit lose the "OnOff" category, unless
							// they describe an interrupt; those get the HWI category without
							// transitions.
							String cat = _mapCategoryName(peripheralInfo);
							if(cat != null){
								cp.setStateCategoryName(cat);
								cp.setExpandable(true);
								cp.setDiscrete(true);
							}
							else if(peripheralInfo.field.getMask().getWidth() > 1)
							{
								// valid category to be displayed
								cp.setStateCategoryName(null);
								if(peripheralInfo.field.hasDescriptionEx(DeviceStateRegister.XDESC_HWI))
								{
									cp.setStateCategoryName(DeviceStateRegister.XDESC_HWI);
									cp.setExpandable(true);
									cp.setDiscrete(true);
									cp.setTransition(false);
								}
							}

							cp.setFieldName(peripheral);
							if(peripheral.contains(DeviceStateRegister.G_PERIF) && perifGroupLongName != null)
							{
								String longNmae = peripheral.replace(DeviceStateRegister.G_PERIF, perifGroupLongName);
								cp.setHierarchyCategory(longNmae);
							}

							try{
								if(cd != null){
									int fieldIndex = cd.findField(peripheral);
									cp.setFieldIndex(fieldIndex);
								}
							}
							catch(NoSuchFieldException e){}

							StatModel sm = getStatModel();
							String pname = peripheral;
							// The full field name is looked up in the state model. A channel is
							// added when its node is visible, or when there is no node and the
							// field is an interrupt, voltage domain or P domain. A field whose
							// node is hidden is left out.
							Node node = sm.findNode(sm.getRoot(), pname, true);
							if(node != null && node.isVisible())
								channels.add(cp);

							// interrupts and domains without a model node are shown as well
							if(node == null &&
								(peripheralInfo.field.hasDescriptionEx(DeviceStateRegister.XDESC_HWI) ||
								 peripheralInfo.field.hasDescriptionEx(DeviceStateRegister.XDESC_V_DOMAIN) ||
								 peripheralInfo.field.hasDescriptionEx(DeviceStateRegister.XDESC_P_DOMAIN)))
							{
								channels.add(cp);
							}
						}

						// LEA
						if (dpPowerAnalyzer.hasLEA()) {
							ChannelProperty cp = new ChannelProperty();
							cp.setPresentation(ChannelProperty.PresentationOptions.State.ordinal());
							cp.setStateCategoryName("PowerLevels4");
							cp.setModified(true);
							cp.setFieldName(DeviceStateRegister.F_LEA);
							cp.setHierarchyCategory(DeviceStateRegister.F_LEA);
							cp.setDiscrete(true);

							try{
								if(cd != null){
									int fieldIndex = cd.findField(DeviceStateRegister.F_LEA);
									cp.setFieldIndex(fieldIndex);
								}
							}
							catch(NoSuchFieldException e){}
							channels.add(cp);
						}

						// CLKG
						peripheralInfos = dpPowerAnalyzer.getDSRFieldInfos(DeviceStateRegister.G_CLK);
						String clkGroupLongName = dpPowerAnalyzer.getDSRGroupLongName(DeviceStateRegister.G_CLK);
						for(MSPPowerAnalyzer.FieldInfo peripheralInfo: peripheralInfos)
						{
							String peripheral = peripheralInfo.name;
							ChannelProperty cp = new ChannelProperty();
							cp.setPresentation(ChannelProperty.PresentationOptions.State.ordinal());
							cp.setStateCategoryName("OnOff");
							cp.setExpandable(false);
							cp.setFieldName(peripheral);
							// replaceFirst reads the group name as a regular expression, whereas
							// replace above matches it literally. Clock channels are always added,
							// without a model check.
							if(peripheral.startsWith(DeviceStateRegister.G_CLK) && clkGroupLongName != null)
							{
								String longNmae = peripheral.replaceFirst(DeviceStateRegister.G_CLK, clkGroupLongName);
								cp.setHierarchyCategory(longNmae);
							}
							try{
								if(cd != null){
									int fieldIndex = cd.findField(peripheral);
									cp.setFieldIndex(fieldIndex);
								}
							}
							catch(NoSuchFieldException e){}
							channels.add(cp);
						}
					}

					dvtGrProp.setChannelProperties(channels);

					// enable PM channel states only
					if(Activator.getDefault().getConfig().getRuntimeMode() == EnumMode.Analog_PC)
					{
						// PM
						ArrayList<EventPresentationProperty> pmStates = dvtGrProp.getStateCategory("PM");

						// In Analog_PC mode only the "AM" and "LPMx" states of the PM category
						// stay visible, compared ignoring case. The PM category must exist at this
						// point.
						for(EventPresentationProperty pmState:pmStates ) {
							if (pmState.getLabel().equalsIgnoreCase("AM") ||
								pmState.getLabel().equalsIgnoreCase("LPMx"))
								pmState.setVisible(true);
							else
								pmState.setVisible(false);
						}
					}
					// interrupts - add time line
					ArrayList<EventPresentationProperty> hwis = dvtGrProp.getStateCategory(DeviceStateRegister.XDESC_HWI);
					// The HWI category is created when missing, then refilled with every non-null
					// interrupt, active or not.
					if(hwis == null){
						hwis = new ArrayList<EventPresentationProperty>();
						dvtGrProp.addStateCategory(DeviceStateRegister.XDESC_HWI, hwis);
					}
					hwis.clear();
					for(DeviceStateRegister.FieldMapElement hwi: dpPowerAnalyzer.getHWIList()){
						if(hwi == null) continue;

						EventPresentationProperty p = new EventPresentationProperty();
						p.setPropertyValue("value", Integer.toString(hwi.key));
						p.setPropertyValue("label", hwi.name);
						p.setPropertyValue("rgb", new RGB(0, 128, 255)); 	//HWI events will have same label color
						hwis.add(p);
					}
				}
				else
				{
					dvtGrProp.setHierarchical(true);
					ArrayList<ChannelProperty> channels = new ArrayList<ChannelProperty>();

					// Power state channels
					String pmLongName = dpPowerAnalyzer.getDSRGroupLongName(DeviceStateRegister.G_PM);
					ChannelProperty cp = new ChannelProperty();
					cp.setPresentation(ChannelProperty.PresentationOptions.State.ordinal());
					cp.setStateCategoryName("PM");
					// "PM" is the default category. "CortexMPowerMode" applies when the PM group
					// is so described, and "LegoPowerMode" when its power state field is so
					// described; the last match wins.
					if(dpPowerAnalyzer.getDSRGroup(DeviceStateRegister.G_PM).hasDescriptionEx(DeviceStateRegister.XDESC_CORTEXM_PM))
						cp.setStateCategoryName("CortexMPowerMode");
					if(dpPowerAnalyzer.getDSRGroup(DeviceStateRegister.G_PM).getField(DeviceStateRegister.F_POWERSTATE) != null &&
						dpPowerAnalyzer.getDSRGroup(DeviceStateRegister.G_PM).getField(DeviceStateRegister.F_POWERSTATE).hasDescriptionEx(DeviceStateRegister.XDESC_LEGO_PM))
						cp.setStateCategoryName("LegoPowerMode");
					cp.setModified(true);
					cp.setFieldName(DeviceStateRegister.G_PM);
					cp.setHierarchyCategory(pmLongName);
					cp.setDiscrete(true);

					try{
						if(cd != null){
							int fieldIndex = cd.findField(DeviceStateRegister.G_PM);
							cp.setFieldIndex(fieldIndex);
						}
					}
					catch(NoSuchFieldException e){}
					channels.add(cp);

					if(Activator.getDefault().getConfig().getRuntimeMode() == EnumMode.Analog_PC_PERIF)
					{
						// PMSM chs
						ArrayList<MSPPowerAnalyzer.FieldInfo> peripheralInfos = dpPowerAnalyzer.getDSRFieldInfos(DeviceStateRegister.G_PERIF);
						String perifGroupLongName = dpPowerAnalyzer.getDSRGroupLongName(DeviceStateRegister.G_PERIF);
						for(MSPPowerAnalyzer.FieldInfo peripheralInfo: peripheralInfos)
						{
							String peripheral = peripheralInfo.name;
							cp = new ChannelProperty();
							cp.setPresentation(ChannelProperty.PresentationOptions.State.ordinal());
							cp.setStateCategoryName("OnOff");
							cp.setModified(true);
							cp.setExpandable(false);

							// In this layout only an HMLO description changes the category;
							// _mapCategoryName is not consulted.
							if(peripheralInfo.field.hasDescriptionEx(DeviceStateRegister.XDESC_HMLO))
							{
								cp.setStateCategoryName("PowerLevels4");
								cp.setExpandable(true);
								cp.setDiscrete(true);
							}

							cp.setFieldName(peripheral);
							if(peripheral.contains(DeviceStateRegister.G_PERIF) && perifGroupLongName != null)
							{
								String longNmae = peripheral.replace(DeviceStateRegister.G_PERIF, perifGroupLongName);
								cp.setHierarchyCategory(longNmae);
							}
							try{
								if(cd != null){
									int fieldIndex = cd.findField(peripheral);
									cp.setFieldIndex(fieldIndex);
								}
							}
							catch(NoSuchFieldException e){}

							StatModel sm = getStatModel();
							String pname = peripheral;
							// The model is searched without the prefix up to the first '.', so
							// "Grp.Timer" is looked up as "Timer". A name starting with '.' is
							// kept whole. Only fields with a visible node are added.
							int idxDot = pname.indexOf('.');
							if (idxDot > 0)
								pname = pname.substring(idxDot+1);
							Node node = sm.findNode(sm.getRoot(), pname, true);
							if(node != null && node.isVisible())
								channels.add(cp);
						}

						// LEA
						if (dpPowerAnalyzer.hasLEA()) {
							cp = new ChannelProperty();
							cp.setPresentation(ChannelProperty.PresentationOptions.State.ordinal());
							cp.setStateCategoryName("PowerLevels4");
							cp.setModified(true);
							cp.setFieldName(DeviceStateRegister.F_LEA);
							cp.setHierarchyCategory(DeviceStateRegister.F_LEA);
							cp.setDiscrete(true);

							try{
								if(cd != null){
									int fieldIndex = cd.findField(DeviceStateRegister.F_LEA);
									cp.setFieldIndex(fieldIndex);
								}
							}
							catch(NoSuchFieldException e){}
							channels.add(cp);
						}

						// CLKG
						peripheralInfos = dpPowerAnalyzer.getDSRFieldInfos(DeviceStateRegister.G_CLK);
						String clkGroupLongName = dpPowerAnalyzer.getDSRGroupLongName(DeviceStateRegister.G_CLK);
						for(MSPPowerAnalyzer.FieldInfo peripheralInfo: peripheralInfos)
						{
							String peripheral = peripheralInfo.name;
							cp = new ChannelProperty();
							cp.setPresentation(ChannelProperty.PresentationOptions.State.ordinal());
							cp.setStateCategoryName("OnOff");
							cp.setExpandable(false);
							cp.setFieldName(peripheral);
							if(peripheral.startsWith(DeviceStateRegister.G_CLK) && clkGroupLongName != null)
							{
								String longNmae = peripheral.replaceFirst(DeviceStateRegister.G_CLK, clkGroupLongName);
								cp.setHierarchyCategory(longNmae);
							}
							try{
								if(cd != null){
									int fieldIndex = cd.findField(peripheral);
									cp.setFieldIndex(fieldIndex);
								}
							}
							catch(NoSuchFieldException e){}
							channels.add(cp);
						}
					}

					dvtGrProp.setChannelProperties(channels);

					// enable PM channel states only
					if(Activator.getDefault().getConfig().getRuntimeMode() == EnumMode.Analog_PC)
					{
						// PM
						ArrayList<EventPresentationProperty> pmStates = dvtGrProp.getStateCategory("PM");

						for(EventPresentationProperty pmState:pmStates ) {
							if (pmState.getLabel().equalsIgnoreCase("AM") ||
								pmState.getLabel().equalsIgnoreCase("LPMx"))
								pmState.setVisible(true);
							else
								pmState.setVisible(false);
						}
					}
				}
			}

		} // for
	}

	/**
	 * Retrieves the buffer holding power data (or energy data).
	 * @param energy - true if we want a handle to the buffer holding energy data.
	 * @return the buffer, or null if none was found.
	 */
	public Buffer getLogBuffer(boolean energy) {
		// energy selects bLogMSP2 instead of bLogMSP. Returns null when there is no solution or
		// data model, or when the processor is not a Buffer.
		if(solution == null || solution.getDataModel() == null) return null;

		DataModel dm = solution.getDataModel();
		Object buffLog = dm.findProcessorByName(s_buffLog);
		if(energy) {
			buffLog = dm.findProcessorByName(s_buffEnergy);
		}
		if(buffLog != null && buffLog instanceof Buffer) {
			return (Buffer)buffLog;
		}

		return null;
	}

	/**
	 * Composes a view ID string, based on a viewType and specific graph ID (*.uist will have
	 * the form "<viewType>:<graphID>").
	 * @param viewType - something like com.ti.dvt.ui.views.table.
	 * @param title - graph ID found in *.uist, like "Power".
	 * @return a compound ID string.
	 */
	String constructViewID(String viewType, String title) {
		// For example, ("com.ti.dvt.ui.views.line", "Power") gives
		// "com.ti.dvt.ui.views.line:Power".
		return new StringBuilder(viewType).append(VIEW_ID_SEP).append(title).toString();
	}

	/**
	 * Connects data to be plotted in a graph.
	 * @param viewId - a compound ID like <type>:<Graph Title> like in the *.uist file.
	 * @param buffName - a data buffer, such as bLogMSP.
	 */
	void connectView(String viewId, String buffName) {
		if(solution.getViewModel() == null) return;
		solution.getViewModel().getConnectionMgr().connect(buffName, viewId);
	}

	/**
	 * Extracts a view type identifier such as "com.ti.dvt.ui.views.table" from a compound ID
	 * (a type-identifier and specific graph ID pair composed like "<viewType>:<graphID>").
	 * @param compoundId - a pair like <type>:<Graph Title> like in the *.uist file.
	 * @return String viewType, or the original ID if no separator was found.
	 */
	public static String extractPrimaryId(String compoundId) {
		// Splits at the last separator, so "a:b:c" gives "a:b" here and "c" from
		// extractSecondaryId.
		int i = compoundId.lastIndexOf(VIEW_ID_SEP);
		if(i == -1){
			return compoundId;
		}
		return compoundId.substring(0, i);
	}

	/**
	 * Obtains a unique graph ID string from a view ID string (e.g. what follows the ':' in
	 * "com.ti.dvt.ui.views.table:Logs").
	 * @param compoundId - a pair like <type>:<Graph Title> like in the *.uist file.
	 * @return String viewId, or null if no separator was found.
	 */
	public static String extractSecondaryId(String compoundId) {
		int i = compoundId.lastIndexOf(VIEW_ID_SEP);
		if(i == -1){
			return null;
		}
		return compoundId.substring(i + 1);
	}

   /**
    * Finds a view handle for a graph title like "Power".
    *
    * @param solution the solution holding the view.
    * @param title - the title of a view, as seen on the tab.
    * @return a compound or simple ID string.
    */
   public static String findViewID(Solution solution, String title) {
      assert solution != null;
      // Returns the title itself when there is no view model or no view has that title. The first
      // matching view wins.
      if(solution.getViewModel() == null) return title;

      String[] ids = solution.getViewModel().getViewIDs();

      for(int i = 0; i < ids.length; i++){
         IViewInfo viewInfo = solution.getViewModel().getViewInfo(ids[i]);
         if(viewInfo.getTitle().equals(title)){
            return ids[i];
         }
      }
      return title;
   }

   /**
    * Shows a certain view which is part of some solution (which is likely part of the
    * solution composite view of an editor).
    * @param id a compound ID (type-graph id pair), like "com.ti.dvt.ui.views.table:Logs".
    * @param window the workbench window, if you want to use a specific, or none if you want the active window.
    */
   public static IViewPart showView(String id, IWorkbenchWindow window) {
      // Without a window, the active workbench window is used.
      if(window == null) {
         IWorkbench wb = Activator.getDefault().getWorkbench();
         window = wb.getActiveWorkbenchWindow();
      }
      IWorkbenchPage page = window.getActivePage();
      assert page != null;
      assert id != null;
      if(page == null) return null;
      // extract primary and secondary ID
      try {
         // The compound ID is split into view type and secondary ID. If the view cannot be
         // created, an error dialog is shown and null is returned.
         return page.showView(extractPrimaryId(id), extractSecondaryId(id), IWorkbenchPage.VIEW_ACTIVATE);
      } catch(PartInitException e) {
         ErrorDialog.openError(window.getShell(), "Problems Showing View", e.getMessage(), e.getStatus());
         return null;
      }
   }

   /**
    * Hides a view.
    *
    * @param id a compound ID (type-graph id tuple), like "com.ti.dvt.ui.views.table:Logs".
    * @param window the workbench window, if you want to use a specific one, or none if you want the active window.
    */
   public static void hideView(String id, IWorkbenchWindow window) {
      if(window == null) {
         IWorkbench wb = RtaPlugin.getDefault().getWorkbench();
         window = wb.getActiveWorkbenchWindow();
      }
      // A missing window or page ends in a caught NullPointerException, so hiding an absent view
      // does nothing.
      try {
      IWorkbenchPage page = window.getActivePage();
      IViewReference ref = page.findViewReference(extractPrimaryId(id), extractSecondaryId(id));
      if(ref != null) {
         page.hideView(ref);
      }
      } catch(NullPointerException e) {
      	// suppress errors caused by page or windows being null
      }
   }


	/**
	 * Makes all views that are part of the solution visible.
	 */
	public void showAllViews() {
		if(solution.getViewModel() == null) return;

		String[] ids = solution.getViewModel().getViewIDs();
		for(int i = 0; i < ids.length; i++){
			showView(ids[i], null);
		}
	}

	/**
	 * Hides all views of the solution.
	 */
	public void hideAllViews() {
		if(solution.getViewModel() == null) return;

		String[] ids = solution.getViewModel().getViewIDs();
		for(int i = 0; i < ids.length; i++){
			hideView(ids[i], null);
		}
	}

	/**
	 * Shows the views recommended for the current runtime mode.
	 */
	public void showDefaultViews() {
		// The log table is opened only at a positive engineering level.
		if (Activator.engineeringLevel> 0)
			openViewLog();
		// Digital mode shows only the state graph, and Analog mode has no state graph.
		// openViewPower() and openViewCurrent() decide between themselves which of the two graphs
		// appears.
		switch(Activator.getDefault().getConfig().getRuntimeMode())
		{

		case Analog:
			openViewPower();
			openViewEnergy();
			openViewCurrent();
			break;
		case Analog_PC:
			openViewPower();
			openViewEnergy();
			openViewStates();
			openViewCurrent();
			break;
		case Analog_PC_PERIF:
			openViewPower();
			openViewEnergy();
			openViewStates();
			openViewCurrent();
			break;
		case Digital:
			openViewStates();
			break;
		default:
		}
		// The listener is attached after the views are opened, because panes that do not exist yet
		// are skipped when it is added.
		if(defaultSelectionListener != null) {
			addSelectionListener(defaultSelectionListener);
		}
	}

	/**
	 * Gets the ID of the view showing the data stream (a table).
	 * @return String viewID.
	 */
	public String getMainLogViewID(){
		String id = constructViewID(s_vidTable, mainLogTable);
		return getRuntimeViewID(id);
	}

	/**
	 * Obtains a zero-based field index from a field name like 'AM'.
	 * @param name a single field name (without period-separation prefix).
	 */
	public int getMainLogFieldIndex(String name) {
		// An analyzer must exist when this is called.
		return dpPowerAnalyzer.getFieldIndex(name);
	}

	/**
	 * Gets the ID of the view showing perif states (a DVT graph).
	 * @return String viewID.
	 */
	public String getPerifStateViewID(){
		String id = constructViewID(s_vidDVTGr, perifStateGraph);
		return getRuntimeViewID(id);
	}

	/**
	 * Gets the ID of the view showing the power line-graph.
	 * @return String viewID.
	 */
	public String getPowerLineViewID(){
		String id = constructViewID(s_vidLine, powerLineGraph);
		return getRuntimeViewID(id);
	}

	/**
	 * Gets the ID of the view showing the energy line-graph.
	 * @return String viewID.
	 */
	public String getEnergyLineViewID(){
		String id = constructViewID(s_vidLine, energyLineGraph);
		return getRuntimeViewID(id);
	}

	/**
	 * Gets the ID of the view showing the current line-graph.
	 * @return String viewID.
	 */
	public String getCurrentLineViewID(){
		String id = constructViewID(s_vidLine, currentLineGraph);
		return getRuntimeViewID(id);
	}

	private String getRuntimeViewID(String id){
		if(solution == null) return null;
		if(solution.getViewModel() == null) return null;

		String[] viewIDs = solution.getViewModel().getViewIDs();

		for(String viewID: viewIDs) {
			String _viewID = viewID;
			// Runtime view IDs may carry a suffix after the last '@'. The suffix is ignored for
			// matching, and the full runtime ID is returned, so "…line:Power@2" is returned for
			// "…line:Power". An '@' at index 0 is not treated as a suffix. Returns null when
			// nothing matches or no solution is loaded.
			int idx = viewID.lastIndexOf('@');
			if(idx > 0) _viewID = viewID.substring(0, idx);

			if(_viewID.compareTo(id) == 0) {
				return viewID;
			}
		}
		return null;
	}

	/**
	 * @return the state model of the power analyzer, or null if there is no analyzer.
	 */
	public StatModel getStatModel() {
		if(dpPowerAnalyzer == null) return null;
		return dpPowerAnalyzer.getModel();
	}

	/**
	 * Obtains the pane interface of a specific pane of a view.
	 * @param viewID - view identifier (like as given by getXViewID()).
	 * @param paneIndex - index of pane (starting with 0).
	 * @return null if no pane could be found
	 */
	public IPane getPane(String viewID, int paneIndex) {
		if(solution == null) return null;

		if(solution.getViewModel() == null) return null;

		IViewInfo vinfo = solution.getViewModel().getViewInfo(viewID);
		if(vinfo == null) return null;

		IViewInfo.IPaneInfo paneInfo = vinfo.getPaneInfo(paneIndex);
		if(paneInfo == null) return null;

		return paneInfo.getPane();
	}

	/**
	 * Gets a default selecton listener.
	 */
	public PropertyChangeListener getDefaultSelectionListener() {
		return defaultSelectionListener;
	}

	/**
	 * Sets a default selecton listener.
	 */
	public void setDefaultSelectionListener(PropertyChangeListener listener) {
		defaultSelectionListener = listener;
	}

	/**
	 * Adds a selection-listener to all panes of all views.
	 * @param listener an object implementing PropertyChangeListener (as the 'PropertyChangeSupport')
	 */
	public void addSelectionListener(PropertyChangeListener listener) {
		if(solution == null || listener == null) return;

		if(solution.getViewModel() == null) return;

		String[] viewIDs = solution.getViewModel().getViewIDs();
		if(viewIDs == null) return;

		for(String viewID: viewIDs) {
			addSelectionListener(viewID, listener);
		}
	}

	/**
	 * Removes a previously set selection-listener.
	 * @param listener an object implementing PropertyChangeListener.
	 */
	public void removeSelectionListener(PropertyChangeListener listener) {
		if(solution == null || listener == null) return;

		if(solution.getViewModel() == null) return;

		String[] viewIDs = solution.getViewModel().getViewIDs();
		if(viewIDs == null) return;

		for(String viewID: viewIDs) {
			removeSelectionListener(viewID, listener);
		}
	}

	/**
	 * Adds a selection-listener to all panes of a view.
	 * @param viewID specific view identified like "com.ti.dvt.ui.views.table:Logs".
	 * @param listener an object implementing PropertyChangeListener.
	 */
	public void addSelectionListener(String viewID, PropertyChangeListener listener) {
		if(viewID == null) return;
		if(solution.getViewModel() == null) return;

		IViewInfo vinfo = solution.getViewModel().getViewInfo(viewID);
		if(vinfo == null) return;

		// Panes that do not exist yet are skipped; the listener is registered for range changes.
		for(int paneIdx = 0; paneIdx < vinfo.getPaneCount(); paneIdx++) {
			IViewInfo.IPaneInfo paneInfo = vinfo.getPaneInfo(paneIdx);
			if(paneInfo.getPane() != null) {
				paneInfo.getPane().addRangeChangeListener(listener);
			}
		}
	}

	/**
	 * Removes a previously set selection-listener.
	 * @param listener an object implementing PropertyChangeListener.
	 */
	public void removeSelectionListener(String viewID, PropertyChangeListener listener) {
		if(viewID == null) return;
		if(solution.getViewModel() == null) return;

		IViewInfo vinfo = solution.getViewModel().getViewInfo(viewID);
		if(vinfo == null) return;

		for(int paneIdx = 0; paneIdx < vinfo.getPaneCount(); paneIdx++) {
			IViewInfo.IPaneInfo paneInfo = vinfo.getPaneInfo(paneIdx);
			if(paneInfo.getPane() != null) {
				paneInfo.getPane().removeRangeChangeListener(listener);
			}
		}
	}

	/**
	 * Sets up a temporal marker to be displayed on time plots.
	 * @param time x-position (time value) where the marker is to be shown on the plot.
	 */
	public void onTimeSelection(double time) {
		if(solution.getViewModel() == null) return;

		// The marker is placed through the log table view. Without that view or its first pane,
		// nothing happens.
		IViewInfo vinfo = solution.getViewModel().getViewInfo(getMainLogViewID());
		if(vinfo == null) return;
		if(vinfo.getPaneCount() == 0) return;

		IPane pane = vinfo.getPaneInfo(0).getPane();
		if(pane == null) return;
		IMarkerService markerService = pane.getMarkerService();
		if(markerService == null) return;

		// The RangeChange carries only the selected time; the other two values are NaN.
		// notifyRangeChange and rangeChangeNotified are called on the pane in that order.
		PropertyChangeEvent e = new PropertyChangeEvent(markerService, "rangeChange", null,
			new RangeChange(Double.NaN, Double.NaN, time));
		pane.notifyRangeChange(e);
		pane.rangeChangeNotified(e);
	}

	/**
	 * @return the MSPPowerAnalyzer data processor.
	 */
	public MSPPowerAnalyzer getAnalyzerDP() {
		return dpPowerAnalyzer;
	}

}
