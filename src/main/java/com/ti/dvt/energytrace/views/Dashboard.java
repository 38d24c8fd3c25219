/*
 * Eclipse view that runs an energy-measurement session through the shared PowerActivity object and
 * shows the results in a Profile tab and an Analysis tab, with a toolbar of actions.
 * createPartControl builds the tabs, creates the actions, registers a state listener, applies the
 * configured capture period and filter, and powers on when autoRun is set. Later toolbar clicks
 * call into PowerActivity, and its state changes come back through StateChangeListener, which
 * replays them on the display thread to refresh the toolbar, the comparison state and the table
 * input. The static instances list and the canOpen flag control whether a view may build its
 * controls, and close marks an instance as to-be-closed before it asynchronously hides the view.
 * Reference loading and two-file comparison load StatModel objects, set comparingOffllineSessions
 * and rebuild the profile columns through applyProfileStyle, which runs updateInput again.
 */
package com.ti.dvt.energytrace.views;

import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.IProgress;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.datamodel.core.ULong;
import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.actions.DashboardAction;
import com.ti.dvt.energytrace.actions.DebugSessionHandler;
import com.ti.dvt.energytrace.af.PowerActivity;
import com.ti.dvt.energytrace.af.PowerActivity.ActivityState;
import com.ti.dvt.energytrace.core.DeviceStateRegister;
import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.core.RuntimeParameter.EnumMode;
import com.ti.dvt.energytrace.core.StatModel;
import com.ti.dvt.energytrace.dp.MSPPowerAnalyzer;
import com.ti.dvt.energytrace.solution.PowerAnalysisSolution;
import com.ti.dvt.energytrace.views.ProfilePage.DisplayProperty;
import com.ti.dvt.energytrace.views.ProfilePage.DisplayType;
import com.ti.dvt.ui.views.IDataDecorator;
import com.ti.dvt.ui.views.core.Pane;
import com.ti.dvt.ui.views.core.RangeChange;
import com.ti.dvt.ui.views.core.TablePane;
import com.ti.dvt.uia.dp.SymbolTable;
import com.ti.dvt.util.install.Install;
import com.ti.util.ui.OpenFileUtility;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

import org.eclipse.cdt.dsf.debug.internal.ui.disassembly.DisassemblyView;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;

public class Dashboard extends ViewPart {
	/**
	 * When true, createPartControl powers on at once and the dispose listener powers off when the
	 * view goes away.
	 */
	private boolean autoRun = true;
	/**
	 * Controls whether makeActions creates actCapMode; when false that action stays null and is
	 * not added to the toolbar.
	 */
	private boolean allowCapModeSwitch = true;

	public static final String ID = "com.ti.dvt.energytrace.views.Dashboard";

	/**
	 * Each constructed Dashboard adds itself here and dispose removes it; the constructor and
	 * dispose assert that at most one instance is registered.
	 */
	static ArrayList<Dashboard> instances = new ArrayList<Dashboard>();
	/**
	 * Reason key passed to DashboardAction while a view exists; the constructor adds it and
	 * dispose removes it, so both must use this same string.
	 */
	static String Flag_Opened = "Dashboard opened";
	/**
	 * createPartControl closes the view without building controls unless this is true, and dispose
	 * resets it to false, so each opening needs a fresh setCanOpen(true).
	 */
	static boolean canOpen = false;

	public static void setCanOpen(boolean open) {
		canOpen = open;
	}

	/**
	 * Registers this view, disables DashboardAction while the view is open, and records the
	 * workbench page and perspective that are active now so that close can switch back to them.
	 */
	public Dashboard() {
		initIcons();

		assert (instances.isEmpty());
		instances.add(this);

		if (DashboardAction.getInstance() != null)
			DashboardAction.getInstance().addDisableReason(Flag_Opened);
		
		perspective = getCurrentPerspective();
		perspectiveID = getCurrentPerspectiveID();
		wbPage = getCurrentWorkbenchPage();
	}

	PowerActivity getPowerActivity() {
		return PowerActivity.getDefault();
	}

	PowerActivity.ActivityState getState() {
		return getPowerActivity().getState();
	}

	private Action actPowerOnOff;
	private Action actRun = null;
	private Action actStop = null;

	private Action actStyle;
	private ActionContributionItem acStyle;

	private Action actSaveRef;
	private Action actLoadRef;
	private Action actCapPeriod;
	private ActionContributionItem acCapPeriod;
	private Action actCapMode = null;

	private CTabFolder ctabFolder;
	Composite parent;

	/**
	 * Capture length in milliseconds. 10000 matches the "10 sec" menu item, and createPartControl
	 * replaces it with the configured length when that is zero or more.
	 */
	int defaultCapPeriod = 10000;
	String engDataFile = null;

	ImageDescriptor imgPowerG;
	ImageDescriptor imgPowerB;
	ImageDescriptor imgRun;
	ImageDescriptor imgSuspend;
	ImageDescriptor imgStop;
	ImageDescriptor imgStyle;
	ImageDescriptor imgLoadRef;
	ImageDescriptor imgSaveRef;
	ImageDescriptor imgTimer;
	ImageDescriptor imgCapMode;
	ImageDescriptor imgFilter;
	ImageDescriptor imgOptimizer;
	ImageDescriptor imgBreakpoint;

	DisplayStyleMenu displayStyleMenu = null;

	// reference file
	private Action actOpenRef;
	private ActionContributionItem acOpenRef;
	ReferenceMenu referenceMenu = null;
	ReferenceSelectionListener referenceSelectionListener = new ReferenceSelectionListener();
	/**
	 * True while the profile shows two compared files rather than live data; it renames the
	 * columns to "1"/"2" and makes updateInput read the model from pageProfile instead of the
	 * solution.
	 */
	boolean comparingOffllineSessions = false;

	DisplayStyleSelectionListener displayStyleSelectionListener = new DisplayStyleSelectionListener();
	PickCapPeriodMenu pickCapPeriodMenu = null;
	private Action actFilter = null;
	String defaultFilterName = null;
	private Action actOptimize = null;

	CapPeriodSelectionListener capPeriodSelectionListener = new CapPeriodSelectionListener();

	ProfilePage pageProfile = null;
	CTabItem tabItemProfile = null;
	AnalysisPage pageAnalysis = null;
	/**
	 * Appended to the mode name to form the Profile tab title, for example "<mode> Profile".
	 */
	String tabItemNameProfile = "Profile";

	ProfilePageStyle profilePageStyle = new ProfilePageStyle();

	MyRangeChangeListener myRangeChangeListener = new MyRangeChangeListener();

	StateChangeListener activityStateChangeListener = new StateChangeListener();

	OpenFileUtility openFileUtility = new OpenFileUtility();
	MyNodeSelectionListener myNodeSelectionListener = new MyNodeSelectionListener();

	StatusLine statusLine = new StatusLine();

	ProgressMonitor progressMonitor = new ProgressMonitor();

	MyDisposeListener myDisposeListener = new MyDisposeListener();
	private String perspectiveID = null;
	private IWorkbenchPage wbPage = null;
	private IPerspectiveDescriptor perspective = null;

	private boolean toBeClosed = false;

	/**
	 * The disassembly view looked up by findDisassemblyView when a function selection carries a
	 * PC.
	 */
	String DasmViewID = "org.eclipse.cdt.dsf.debug.ui.disassembly.view";
	String DasmViewIDex = DasmViewID + ":1";
		
	/**
	 * Start and stop trigger expressions for the capture, edited through the Custom capture-period
	 * item; the setters store an empty string as null.
	 */
	public class TriggerExpressions {
		private String start = null;
		private String stop = null;
		boolean enabled = false;
		
		public String getStart() {
			return start;
		}
		public void setStart(String s) {
			// Storing "" as null lets isEnabled treat a cleared field as absent.
			if (s != null && s.isEmpty()) {
				s = null;
			}
			this.start = s;
		}
		public String getStop() {
			return stop;
		}
		public void setStop(String s) {
			if (s != null && s.isEmpty()) {
				s = null;
			}
			this.stop = s;
		}
		public boolean isEnabled() {
			// With no expression set, triggering reports disabled even after setEnabled(true); for
			// example enabled=true, start=null, stop=null gives false.
			if (start == null && stop == null) {
				return false;
			}
			return enabled;
		}
		public void setEnabled(boolean v) {
			this.enabled = v;
		}
	}
	TriggerExpressions triggerExpressions = new TriggerExpressions();

	/**
	 * Map of saved trigger expressions. CapPeriodSelectionListener hands the TriggerDialog this
	 * same map object, not a copy.
	 */
	public static class TriggerFavorites {
		HashMap<String, String[]> items = new HashMap<String, String[]> ();
		public HashMap<String, String[]> getItems () {
			return items;
		}
		public void setItems (HashMap<String, String[]> items) {
			this.items = items;
		}
	}
	static TriggerFavorites triggerFavorites = new TriggerFavorites();
	
	static {
		// load trigger favorites once
	    String key = "TriggerFavorites";
		// Runs once when the class loads: it reuses the object stored under "TriggerFavorites" or,
		// if there is none, creates one and registers it under that key, so every view shares one
		// favorites object.
		Object obj = Activator.getDefault().getPersistentObj(key);
		if (obj != null) {
			triggerFavorites = (TriggerFavorites)obj;
		}
		else {
			triggerFavorites = new TriggerFavorites();
			Activator.getDefault().putPersistentObj(key, triggerFavorites);
		}
	}

	/**
	 * Bounded, duplicate-free recent list whose newest entry is at the tail. For example, with
	 * size 5 holding a,b,c,d,e, push(f) gives b,c,d,e,f and push(c) then gives b,d,e,f,c.
	 */
	public class HistoryStack<E> {
		public Vector<E> stack = new Vector<E>();
		public int size;

		public HistoryStack(int size) {
			this.size = size;
		}
		public E push(E item) {
			// Removing an equal entry first keeps duplicates out and moves a re-pushed item to the
			// tail; when nothing was removed and the list is full, the oldest entry at index 0 is
			// dropped.
			stack.remove(item);
			if (stack.size() == size)
				stack.remove(0);
			stack.add(item);
			return item;
		}

        public void clear() {
        	stack.clear();
        }

        /**
         * Out-of-range indexes return null, so peekHead and peekTail on an empty stack (index 0 or
         * -1) return null instead of throwing.
         */
        public E peek(int index) {
        	if (index >= 0 && index < stack.size())
        	return stack.get(index);
        	else return null;
        }
        
        public E peekHead() {
        	return peek(0);
        }
        
        public E peekTail() {
        	return peek(stack.size()-1);
        }
        
        public Vector<E> getStack() {
        	return stack; 
        }

        public int size() {
        	return stack.size();
        }
	}
	
	/**
	 * Recent paths for the two combo boxes of CompareTwoDialog; addCompareFiles pushes to them and
	 * the dialog lists them newest first.
	 */
	HistoryStack <String> compareFiles1 = new HistoryStack <String> (5);
	HistoryStack <String> compareFiles2 = new HistoryStack <String> (5);

	/**
	 * Order matters here: tabs first, because updateToolBarState retitles tabItemProfile; actions
	 * before the toolbar; the state listener before the first updateInput; and the capture period
	 * and filter before an optional power-on.
	 */
	public void createPartControl(Composite parent) {
		this.parent = parent;
		// Without permission the view closes itself at once, and ctabFolder, the pages and the
		// actions stay null.
		if (!canOpen) {
			close();
			return;
		}

		ctabFolder = new CTabFolder(parent, SWT.BORDER | SWT.TOP);
		ctabFolder.setSimple(false);
		createTabTree();
		ctabFolder.pack();
		ctabFolder.setSelection(0);

		// contributeToActionBars ends in updateToolBarState, which dereferences actPowerOnOff and
		// tabItemProfile, so both makeActions and createTabTree must run first.
		makeActions();
		contributeToActionBars();
		addStateChangeListener();
		updateInput(false);

		// A negative configured length keeps the 10000 ms default, and a NumberFormatException
		// from the config read is ignored, which also keeps the default.
		try {
			int capMS = Activator.getDefault().getConfig().getCaptureLen();
			if (capMS >= 0)
				defaultCapPeriod = capMS;
		} catch (NumberFormatException e) {
		}
		// setCapturePeriod also writes the value back to the configuration.
		setCapturePeriod(defaultCapPeriod);

		defaultFilterName = Activator.getDefault().getConfig().getFilterName();
		setFilter(defaultFilterName);

		if (autoRun)
			powerOn();

		// Progress callbacks from PowerActivity reach the status line through this monitor; the
		// dispose listener sets it back to null.
		getPowerActivity().setProgressMonitor(progressMonitor);
		parent.addDisposeListener(myDisposeListener);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
				Activator.getDefault().getBundle().getSymbolicName() + ".EnergyTrace");
	}

	/**
	 * Enabling powers on at once. Disabling does not power off now, but it stops the dispose
	 * listener from powering off later.
	 */
	public void setAutoRun(boolean enabled) {
		this.autoRun = enabled;
		if (enabled) {
			powerOn();
		}
	}

	/**
	 * Does nothing until makeActions has created the power action, and only turns on from the Off
	 * state; emulator capabilities are checked first so that the mode and toolbar reflect the
	 * current hardware.
	 */
	public void powerOn() {
		Activator.getDefault().getConfig().checkEmuCapabilities();

		if (actPowerOnOff != null) {
			ActivityState state = getState();
			if (state == ActivityState.Off)
				((PowerAction) actPowerOnOff).turnOn();
		}
	}

	/**
	 * Turns off from any state other than Off, so it is a no-op when already off.
	 */
	public void powerOff() {
		if (actPowerOnOff != null) {
			ActivityState state = getState();
			if (state != ActivityState.Off)
				((PowerAction) actPowerOnOff).turnOff();
		}
	}

	/**
	 * Restarts the session so that a changed mode or enable setting takes effect. turnOff may post
	 * its work to the display thread when called from another thread.
	 */
	public void togglePower() {
		powerOff();
		powerOn();
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * Falls back to the view's own toolbar manager when none is passed. Groups are power,
	 * run/stop/period, filter/optimize, save/reference, and style/mode, with separators between
	 * them; optional actions are skipped when null.
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		if (manager == null)
			manager = getViewSite().getActionBars().getToolBarManager();

		// Forcing text mode makes the power button show its label next to its icon.
		ActionContributionItem acPowerOnOff = new ActionContributionItem(actPowerOnOff);
		acPowerOnOff.setMode(ActionContributionItem.MODE_FORCE_TEXT);

		manager.add(acPowerOnOff);
		manager.add(new Separator());

		if (actRun != null) {
			manager.add(actRun);
		}

		if (actStop != null)
			manager.add(actStop);

		manager.add(acCapPeriod);
		manager.add(new Separator());

		if (actFilter != null)
			manager.add(actFilter);
		if (actOptimize != null) {
			manager.add(actOptimize);
		}
		manager.add(new Separator());

		manager.add(actSaveRef);
		manager.add(acOpenRef);
		manager.add(new Separator());

		manager.add(acStyle);
		if (actCapMode != null) {
			manager.add(actCapMode);
		}
		manager.add(new Separator());

		// Sets enablement and labels for the current activity state as soon as the toolbar is
		// filled.
		updateToolBarState();
	}

	void initIcons() {
		imgRun = Activator.getImageDescriptor("icons/run.gif");
		imgStop = Activator.getImageDescriptor("icons/stop.gif");
		imgSuspend = Activator.getImageDescriptor("icons/suspend.gif");

		imgPowerG = Activator.getImageDescriptor("icons/EnableET.png");
		imgPowerB = Activator.getImageDescriptor("icons/DisableET.png");

		imgStyle = Activator.getImageDescriptor("icons/RestoreGraphs.png");
		imgLoadRef = Activator.getImageDescriptor("icons/OpenProfile.png");
		imgSaveRef = Activator.getImageDescriptor("icons/SaveProfile.png");
		imgTimer = Activator.getImageDescriptor("icons/SetCapture.png");
		imgCapMode = Activator.getImageDescriptor("icons/SwitchModes.png");
		imgFilter = Activator.getImageDescriptor("icons/Filter.png");
		imgOptimizer = Activator.getImageDescriptor("icons/Optimizer.png");
		imgBreakpoint = Activator.getImageDescriptor("icons/new_bp.gif");
	}

	/**
	 * In the Off state every action except power is disabled and the power button offers "Start".
	 * Otherwise everything is enabled and actRun is relabeled by state: Standby or Stopped shows
	 * Run with actStop disabled, Running shows Stop with the stop icon, and Paused shows Resume.
	 */
	void updateToolBarState() {
		ActivityState state = getState();
		if (state == ActivityState.Off) {
			actPowerOnOff.setToolTipText("Start " + getCurrentMode() + " run");
			actPowerOnOff.setImageDescriptor(imgPowerB);

			if (actRun != null) {
				actRun.setText("Run");
				actRun.setToolTipText("Start trace collection");
				actRun.setImageDescriptor(imgRun);
				actRun.setEnabled(false);
			}

			if (actStop != null) {
				actStop.setText("Stop");
				actStop.setToolTipText("Stop trace collection");
				actStop.setImageDescriptor(imgStop);
				actStop.setEnabled(false);
			}

			if (actLoadRef != null)
				actLoadRef.setEnabled(false);
			if (actSaveRef != null)
				actSaveRef.setEnabled(false);
			if (actCapMode != null)
				actCapMode.setEnabled(false);
			if (actCapPeriod != null)
				actCapPeriod.setEnabled(false);
			if (actStyle != null)
				actStyle.setEnabled(false);
			if (actFilter != null)
				actFilter.setEnabled(false);
			if (actOptimize != null)
				actOptimize.setEnabled(false);
			if (actOpenRef != null)
				actOpenRef.setEnabled(false);

		} else {
			actPowerOnOff.setToolTipText("Terminate " + getCurrentMode());
			actPowerOnOff.setImageDescriptor(imgPowerG);

			if (actRun != null) {
				actRun.setEnabled(true);
			}
			if (actStop != null) {
				actStop.setText("Stop");
				actStop.setToolTipText("Stop trace collection");
				actStop.setImageDescriptor(imgStop);
				actStop.setEnabled(true);
			}

			if (actLoadRef != null)
				actLoadRef.setEnabled(true);
			if (actSaveRef != null)
				actSaveRef.setEnabled(true);
			if (actCapMode != null) {
				actCapMode.setEnabled(true);
				// The mode switch stays disabled while powered when MSPPowerAnalyzer reports no
				// EnergyTrace mode capability.
				if (!MSPPowerAnalyzer.isEnergyTraceModeCapable()) {
					actCapMode.setEnabled(false);
				}
			}
			if (actCapPeriod != null)
				actCapPeriod.setEnabled(true);
			if (actStyle != null) {
				actStyle.setEnabled(true);
			}
			if (actFilter != null) {
				actFilter.setEnabled(true);
			}
			if (actOptimize != null) {
				actOptimize.setEnabled(true);
			}
			if (actOpenRef != null)
				actOpenRef.setEnabled(true);

			switch (state) {
			case Standby:
			case Stopped:
				if (actRun != null) {
					actRun.setText("Run");
					actRun.setToolTipText("Start trace collection");
					actRun.setImageDescriptor(imgRun);
				}

				if (actStop != null) {
					actStop.setEnabled(false);
				}

				break;

			case Running:
				if (actRun != null) {
					actRun.setText("Stop");
					actRun.setToolTipText("Stop trace collection");
					actRun.setImageDescriptor(imgStop);
				}

				break;

			case Paused:
				if (actRun != null) {
					actRun.setText("Resume");
					actRun.setToolTipText("Resume trace collection");
					actRun.setImageDescriptor(imgRun);
				}

				break;

			default:
				break;
			}
		}

		// update(true) forces the toolbar widgets to pick up the changed text, icons and
		// enablement.
		getViewSite().getActionBars().getToolBarManager().update(true);

		// The tab title is refreshed because both the mode name and the "(Relative Measurement)"
		// suffix can change between states.
		if (!tabItemProfile.isDisposed())
			tabItemProfile.setText(getProfileTabName());
	}

	/**
	 * Called on every progress tick. The current enabled flag of actCapPeriod acts as a change
	 * detector, so only a real transition does work: the first tick of a capture disables the
	 * actions, and later ticks return at once until done() re-enables them.
	 */
	void updateToolBarStateWhileCollecting(boolean collecting) {
		boolean enabled = !collecting;
		boolean currentEnabled = actCapPeriod.isEnabled();
		if (currentEnabled != enabled) {
			actPowerOnOff.setEnabled(enabled);

			if (actLoadRef != null)
				actLoadRef.setEnabled(enabled);
			actSaveRef.setEnabled(enabled);

			actCapMode.setEnabled(enabled);
			actCapPeriod.setEnabled(enabled);
			actStyle.setEnabled(enabled);

			// Even when collection ends, the mode switch stays disabled on hardware without
			// EnergyTrace mode capability.
			if (!MSPPowerAnalyzer.isEnergyTraceModeCapable()) {
				actCapMode.setEnabled(false);
			}

			if (actOptimize != null) {
				actOptimize.setEnabled(enabled);
			}
			if (actOpenRef != null)
				actOpenRef.setEnabled(enabled);

			// The toolbar refresh is posted to the display thread.
			getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					getViewSite().getActionBars().getToolBarManager().update(true);
				}
			});
		}
	}

	private String getCurrentMode() {
		EnumMode eMode = Activator.getDefault().getConfig().getRuntimeMode();
		return eMode.getTradeMarkName();
	}
	
	/**
	 * Tooltip target for the mode switch. From analog (energy-only) mode it offers
	 * Analog_PC_PERIF, or Analog_PC when an analyzer exists and reports no peripheral; from any
	 * other mode it offers Analog.
	 */
	private String getSwitchToMode() {
		if (Activator.getDefault().getConfig().isModeAnalog()) {
			if ((getPowerActivity().getPpSol() != null &&
				getPowerActivity().getPpSol().dpPowerAnalyzer != null &&
				!getPowerActivity().getPpSol().dpPowerAnalyzer.hasPeripheral()))
				return RuntimeParameter.EnumMode.Analog_PC.getTradeMarkName();
			return RuntimeParameter.EnumMode.Analog_PC_PERIF.getTradeMarkName();
		}
		return RuntimeParameter.EnumMode.Analog.getTradeMarkName();
	}

	/**
	 * A value of zero or less reaches PowerActivity as 0, the same value the "On halt" item
	 * carries, but the raw value is logged and stored. For example, -5 sets the activity period to
	 * 0 and stores -5, and on the next createPartControl the negative stored value makes it fall
	 * back to 10000 ms.
	 */
	public void setCapturePeriod(int len) {
		if (len <= 0)
			getPowerActivity().setCapPeriod(0);
		else
			getPowerActivity().setCapPeriod(len);

		if (Activator.getLogger().isLoggable(Level.INFO))
			Activator.getLogger().log(Level.INFO, "Set capture period (ms): " + len);
		Activator.getDefault().getConfig().setCaptureLen(len);
	}

	/**
	 * Opens a reference profile after checking that its mode matches the switch: a checked
	 * actCapMode means full mode, so a mismatch is a reference whose energy-only flag equals the
	 * checked state. The file is read twice, first by loadModel for the check and then by
	 * loadRefDataset for use. Returns null on mismatch, on a missing file or on cancel.
	 */
	public StatModel loadRefSession() {
		FileDialog fileDialog = new FileDialog(parent.getShell(), SWT.OPEN);
		final String[] filterExtensions = new String[] { "*.profxml" };
		fileDialog.setFilterExtensions(filterExtensions);
		fileDialog.setFilterPath(getDataFilePath());
		String fileName = fileDialog.open();

		if (fileName != null) {
			try {
				StatModel refsm = getPowerActivity().loadModel(fileName);
				if(refsm.isEnergyOnlyMode() == actCapMode.isChecked()){
					MessageDialog.openError(parent.getShell(), "File", "Reference EnergyTrace mode doesn't match current dataset");
					return null;
				}
				StatModel sm = getPowerActivity().loadRefDataset(fileName);

				updateInput(false);
				return sm;
			} catch (FileNotFoundException e) {
				MessageDialog.openError(parent.getShell(), "File", "Cannot open file: " + fileName);
				return null;
			}
		} else {
			// Cancelling the file dialog also drops any current reference.
			clearRefSession();
		}
		return null;
	}

	/**
	 * Ends any offline comparison, clears the B-session selection and the reference dataset,
	 * resets the graph span with -1, hides the delta and reference columns and blanks the status
	 * text.
	 */
	private void clearRefSession() {
		comparingOffllineSessions = false;
		getPowerActivity().clearSelect();
		getPowerActivity().resetRefDataset();
		getPowerActivity().updateGraphXSpan(-1);
		showCompareColumns(false);
		statusLine.reportStatus("", null);
	}

	/**
	 * Saves the current session as .profxml, and optionally writes sibling exports whose names
	 * come from replacing that extension: run.profxml gives run.cstcmd and run.csv. The CSV export
	 * takes the activity's raw data rather than the model.
	 */
	public void saveRefSession() {
		StatModel model = getPowerActivity().getSession(getPowerActivity().getCurrentSession());
		if (model == null) {
			MessageDialog.openError(parent.getShell(), "Save", "No active session to be saved.");
			return;
		}
		FileDialog fileDialog = new FileDialog(parent.getShell(), SWT.SAVE);
		final String[] filterExtensions = new String[] { "*.profxml" };
		fileDialog.setFilterExtensions(filterExtensions);
		fileDialog.setFileName(model.getName());
		fileDialog.setFilterPath(getDataFilePath());
		String fileName = fileDialog.open();
		if (fileName != null) {
			try {
				getPowerActivity().saveRefDataset(model, fileName);
				if (Activator.getDefault().getRuntimeParameter().isSaveCSTCMD()) {
					String cstcmdFileName = fileName.replace(".profxml", ".cstcmd");
					getPowerActivity().exportFunctionProfileToCSTCMD(model, cstcmdFileName, -1);
				}
				if (Activator.getDefault().getRuntimeParameter().isSaveCSV()) {
					String csvFileName = fileName.replace(".profxml", ".csv");
					getPowerActivity().exportRawDataToCSV(csvFileName);
				}
			} catch (FileNotFoundException e) {
				MessageDialog.openError(parent.getShell(), "File", "Cannot open file: " + fileName);
			}
		}
	}

	/**
	 * Runs only when the dialog returns OK and both paths are non-empty. Both paths go into the
	 * history before the comparison runs, so paths that then fail to load still appear next time.
	 * Returns null when cancelled.
	 */
	public String compareTwoSessions() {
		String error = null;
		CompareTwoDialog dialog = new CompareTwoDialog(parent.getShell());
		int rcode = dialog.open();
		if (rcode == Dialog.OK) {
			if (dialog.file1 != null && dialog.file2 != null
					&& (!dialog.file1.isEmpty() && !dialog.file2.isEmpty())) {
				addCompareFiles(dialog.file1, dialog.file2);
				error = compareTwoRawSessionFiles(dialog.file1, dialog.file2);
				getPowerActivity().updateGraphXSpan(-1);
			}
		}
		return error;
	}

	/**
	 * Both loaded models plus an error text; either model can be null when its load failed.
	 */
	class ModelCompareResult {
		StatModel model1 = null;
		StatModel model2 = null;
		String error = null;
		public ModelCompareResult (StatModel m1, StatModel m2, String error) {
			model1 = m1;
			model2 = m2;
			this.error = error;
		}
	}

	/**
	 * Loads both files. A null model is turned into a FileNotFoundException, so if filename1
	 * yields no model the error reads "<filename1> holds no profile" and the second file is still
	 * loaded.
	 */
	public ModelCompareResult compareTwoSessionFiles(String filename1, String filename2) {
		StatModel model1 = null;
		StatModel model2 = null;
		String error = null;
		try {
			model1 = StatModel.load(filename1, null);
			model2 = StatModel.load(filename2, null);
			if (model1 == null || model2 == null)
				throw new FileNotFoundException((model1 == null ? filename1 : filename2) + " holds no profile");
			error = compareTwoSessionFiles(model1, model2);
		} catch (FileNotFoundException e) {
			error = e.getMessage();
		}
		
		return new ModelCompareResult(model1, model2, error);
	}
	
	/**
	 * Makes model1 current. If the two energy-only flags differ it returns an error naming both
	 * modes; otherwise it compares model1 against model2, aligns the mode switch, selects model2
	 * as session B, shows model1 and turns on the comparison columns and status text.
	 */
	public String compareTwoSessionFiles(StatModel model1, StatModel model2) {
		String error = null;
		getPowerActivity().getStatModelManager().setCurrentModel(model1);
		if (model1.isEnergyOnlyMode() != model2.isEnergyOnlyMode()) {
			String m1 = model1.isEnergyOnlyMode() ? EnumMode.Analog.getStrId() : EnumMode.Analog_PC_PERIF.getStrId() ;
			String m2 = model2.isEnergyOnlyMode() ? EnumMode.Analog.getStrId() : EnumMode.Analog_PC_PERIF.getStrId() ;
			error = "Cannot compare profiles from different modes: " + m1 + " vs " + m2;
		} else {
			// compare model1 against model2 as reference
			model1.compareTo(model2);
			// setChecked followed by run makes CapModeAction compare the configured mode with the
			// new state, and it restarts power only when they differ.
			actCapMode.setChecked(!model1.isEnergyOnlyMode());
			actCapMode.run();
			getPowerActivity().selectB(model2.getName());
			
			setPageProfileExpandLevel(); 					
			pageProfile.setInput(model1, model1.getRoot(), false);
			// The flag is set before showCompareColumns because that call reaches updateInput,
			// which then takes the shown model, model1, from pageProfile and not the live
			// solution.
			comparingOffllineSessions = true;
			showCompareColumns(true);
		
			statusLine.reportStatus(model1.getName() + " <-> " + model2.getName(), null);
		} 
		return error;
	}

	/**
	 * After a successful comparison, the two models also become the local and reference datasets,
	 * and the analyzer's own model is overwritten with model1 and compared against model2. A
	 * comparison error is shown in a dialog here and also returned.
	 */
	public String compareTwoRawSessionFiles(String filename1, String filename2) {
		String error = null;
		try {
			assert(getPowerActivity().getPpSol().dpPowerAnalyzer != null);
			
			ModelCompareResult result = compareTwoSessionFiles(filename1, filename2);
			if (result.error != null) {
				MessageDialog.openError(parent.getShell(), "Compare Profiles", result.error);
				return result.error;
			}
			getPowerActivity().loadLocalDataset(result.model1);
			getPowerActivity().loadRefDataset(result.model2);			
			getPowerActivity().getPpSol().dpPowerAnalyzer.getModel().copy(result.model1);
			getPowerActivity().getPpSol().dpPowerAnalyzer.getModel().compareTo(result.model2);
		} catch (FileNotFoundException e) {
			error = e.getMessage();
		}
		
		return error;
	}
	
	/**
	 * A null argument means the solution's current model. Offline comparison ends when that model
	 * is missing or does not come from a file.
	 */
	void updateCompareState(StatModel model) {
		if (model == null) {
			model = getPowerActivity().getPpSol().getStatModel();
		}
		// Offline comparison ends as soon as the shown model no longer comes from a file, for
		// example after a new live run, or when there is no model any more (turned off).
		if (comparingOffllineSessions && (model == null || !model.isFromFile())) {
			comparingOffllineSessions = false;
			clearRefSession();
		}
	}

	/**
	 * Delta (300) and then reference (200); each showColGroup call rebuilds the columns through
	 * applyProfileStyle.
	 */
	void showCompareColumns(boolean flag) {
		showColGroup(300, flag);
		showColGroup(200, flag);
	}

	/**
	 * The ids are the group ids used by DisplayStyleSelectionListener: 100 live, 200 reference,
	 * 300 delta; any other id leaves the flags unchanged but still reapplies the style.
	 */
	void showColGroup(int id, boolean show) {
		switch (id) {
		case 100: /* live */
			profilePageStyle.live.show = show;
			break;

		case 200: /* ref */
			profilePageStyle.ref.show = show;
			break;

		case 300: /* delta */
			profilePageStyle.delta.show = show;
			break;

		default:
			break;
		}

		applyProfileStyle(profilePageStyle);
	}

	public void setFilter(String name) {
		if (Activator.getLogger().isLoggable(Level.INFO))
			Activator.getLogger().log(Level.INFO, "Set filter : " + name);
		getPowerActivity().onApplyFilter(name);
	}

	/**
	 * Reads the ticked radio item; the Custom item carries no value, so choosing it sets the
	 * period to 0.
	 */
	void updateCapPeriod() {
		assert (pickCapPeriodMenu != null);
		int val = pickCapPeriodMenu.getSelectedVal();
		setCapturePeriod(val);
	}

	/**
	 * Picks the model to show, clears the page when there is none, and otherwise refreshes the
	 * measurements, sets the energy-only flag from the configuration, diffs against the selected B
	 * session for live data, updates the ULP marker flags and feeds both pages. refreshOnly is
	 * passed to the profile page.
	 */
	void updateInput(boolean refreshOnly) {
		// This method is also reached from runnables posted to the display thread, which can run
		// after the view is gone.
		if (parent.isDisposed())
			return;
		StatModel model = getPowerActivity().getPpSol().getStatModel();
		if (comparingOffllineSessions) { // ref from file
			model = pageProfile.getModel();
			assert (model.isFromFile());
		}
		if (model == null) {
			if (pageProfile != null) {
				pageProfile.setInput(null, null, false);
				pageProfile.setRefModel(null);
			}
		} else {
		
			getPowerActivity().refreshMeasurements(model);
			boolean energyOnly = Activator.getDefault().getConfig().isModeAnalog();
			model.setEnergyOnlyMode(energyOnly);

			if (pageProfile != null) {
				// Only live data is diffed against session B here; an offline comparison was
				// already computed by compareTo.
				if (!comparingOffllineSessions && getPowerActivity().getSelectB() != null) {
					getPowerActivity().diffSessions(model.getName(), getPowerActivity().getSelectB());
					pageProfile.setRefModel(getPowerActivity().getSession(getPowerActivity().getSelectB()));
				}
				refreshUlpMarkers();
				setPageProfileExpandLevel(); 					
				pageProfile.setInput(model, model.getRoot(), refreshOnly);
			}
			if (pageAnalysis != null)
				pageAnalysis.setInput(model, model.findNode(model.getRoot(), "CPU", false));
			
			model.addNodeSelectionListener(myNodeSelectionListener);
			
		}
		refreshTabView();
	}
	
	private void setPageProfileExpandLevel() {
		if (pageProfile == null) {
			return;
		}
		
		pageProfile.setExpandLevel(3); 					
	}

	/**
	 * Stops at once when the tab folder is hidden, and does no further work when it is visible.
	 */
	private void refreshTabView() {
		if (!ctabFolder.isVisible())
			return;
	}

	private void makeActions() {
		actPowerOnOff = new PowerAction();

		// A separate Run button exists only when the runtime parameters disable auto-start or
		// report no debugger.
		if (!Activator.getDefault().getRuntimeParameter().isAutoStart() || Activator.getDefault().getRuntimeParameter().isNoDebugger())
			actRun = new RunAction();

		actStyle = new StyleAction();
		actStyle.setImageDescriptor(imgStyle);
		displayStyleMenu = new DisplayStyleMenu();
		actStyle.setMenuCreator(displayStyleMenu);
		acStyle = new ActionContributionItem(actStyle);

		if (allowCapModeSwitch) {
			actCapMode = new CapModeAction();
			actCapMode.setImageDescriptor(imgCapMode);
			if (!MSPPowerAnalyzer.isEnergyTraceModeCapable()) {
				actCapMode.setEnabled(false);
			}
		}

		actCapPeriod = new CapPeriodAction();
		actCapPeriod.setImageDescriptor(imgTimer);
		pickCapPeriodMenu = new PickCapPeriodMenu();
		actCapPeriod.setMenuCreator(pickCapPeriodMenu);
		acCapPeriod = new ActionContributionItem(actCapPeriod);

		actSaveRef = new SaveRefAction();
		actSaveRef.setImageDescriptor(imgSaveRef);
		actLoadRef = new LoadRefAction();
		actLoadRef.setImageDescriptor(imgLoadRef);

		// The filter toggle is created only when a non-empty filter name other than "None" (in any
		// case) is configured.
		String filter = Activator.getDefault().getRuntimeParameter().getFilterName();
		if ((filter != null) && !filter.isEmpty() && !filter.equalsIgnoreCase("None"))
			actFilter = new FilterAction();

		if (actFilter != null) {
			actFilter.setImageDescriptor(imgFilter);
			actFilter.setText("Filter");
			actFilter.setToolTipText("Show run length averaging data");
		}

		actOpenRef = new OpenRefAction();
		actOpenRef.setImageDescriptor(imgLoadRef);
		referenceMenu = new ReferenceMenu();
		actOpenRef.setMenuCreator(referenceMenu);
		acOpenRef = new ActionContributionItem(actOpenRef);
	}

	/**
	 * For example "<mode> Profile (Relative Measurement)" when PowerActivity reports the data as
	 * not accurate.
	 */
	private String getProfileTabName() {
		String name = getCurrentMode() + " " + tabItemNameProfile;

		if (!getPowerActivity().isDataAccurate())
			name += " (Relative Measurement)";

		return name;
	}

	/**
	 * Profile is tab 0, which createPartControl selects, and Analysis is tab 1. applyProfileStyle
	 * then builds the initial columns.
	 */
	void createTabTree() {
		tabItemProfile = new CTabItem(ctabFolder, 0);
		tabItemProfile.setText(getProfileTabName());

		pageProfile = new ProfilePage();
		setPageProfileExpandLevel();
		Control ctrl = pageProfile.create(ctabFolder);
		tabItemProfile.setControl(ctrl);

		pageAnalysis = new AnalysisPage();
		CTabItem tabItemAnalysis = new CTabItem(ctabFolder, 0);
		tabItemAnalysis.setText("Analysis");
		tabItemAnalysis.setControl(pageAnalysis.create(ctabFolder, SWT.HORIZONTAL));

		applyProfileStyle(profilePageStyle);
	}

	/**
	 * Rebuilds the column list from the flags in the given style. The lock/unlock pair brackets
	 * the changes, the Name column is always first, then live, delta and reference columns, and
	 * finally the input is reapplied and the tab's control recreated.
	 */
	public void applyProfileStyle(ProfilePageStyle style) {
		if (pageProfile == null)
			return;

		// Re-derives the mode-dependent flags on every call, so the current capture mode overrides
		// earlier menu choices for the percent and General columns.
		style.checkCaptureMode();

		DisplayProperty prop = pageProfile.getDisplayProperty();
		prop.lock();
		prop.clear();
		prop.addColumn(prop.new Column("Name", "", null, null, DisplayType.Name));
		
		if (style.live.show) {
			String colNameRuntimeP = "Runtime (%)";
			String colNameRuntimeRelP = "Runtime (rel%)";
			String colNameRuntime = "Runtime";
			String colNameEnergyP = "Energy (%)";
			String colNameEnergyRelP = "Energy (rel%)";
			String colNameGeneral = "Live";

			// In an offline comparison the first file's columns are labelled "1" and the second
			// file's "2".
			if (comparingOffllineSessions) {
				colNameRuntimeP = "Runtime 1 (%)";
				colNameRuntimeRelP = "Runtime 1 (rel%)";
				colNameRuntime = "Runtime 1";
				colNameEnergyP = "Energy 1 (%)";
				colNameEnergyRelP = "Energy 1 (rel%)";
				colNameGeneral = "Energy 1";
			}

			// The (%) columns pass "CPU" as the fourth argument, where the (rel%) and plain
			// columns pass null.
			if (style.live.RuntimeP)
				prop.addColumn(prop.new Column(colNameRuntimeP, "", StatModel.FIELD_CYCLE, "CPU",
						DisplayType.ValueInPercentAndBar));

			if (style.live.RuntimeRelP)
				prop.addColumn(prop.new Column(colNameRuntimeRelP, "", StatModel.FIELD_CYCLE, null,
						DisplayType.ValueInPercentAndBar));

			if (style.live.Runtime)
				prop.addColumn(prop.new Column(colNameRuntime, "", StatModel.FIELD_CYCLE, null, DisplayType.Value));

			if (style.live.EnergyP)
				prop.addColumn(prop.new Column(colNameEnergyP, "", StatModel.FIELD_ENERGY, "CPU",
						DisplayType.ValueInPercentAndBar));

			if (style.live.EnergyRelP)
				prop.addColumn(prop.new Column(colNameEnergyRelP, "", StatModel.FIELD_ENERGY, null,
						DisplayType.ValueInPercentAndBar));

			if (style.live.General)
				prop.addColumn(prop.new Column(colNameGeneral, "", null, null, DisplayType.Value));
		}
		if (style.delta.show) {
			if (style.delta.RuntimeP)
				prop.addColumn(prop.new Column("Delta Runtime (%)", "", StatModel.FIELD_CYCLE, "CPU",
						DisplayType.ValueInPercentDiffAndBar));
			if (style.delta.RuntimeRelP)
				prop.addColumn(prop.new Column("Delta Runtime (rel%)", "", StatModel.FIELD_CYCLE, null,
						DisplayType.ValueInPercentDiffAndBar));
			if (style.delta.EnergyP)
				prop.addColumn(prop.new Column("Delta Energy (%)", "", StatModel.FIELD_ENERGY, "CPU",
						DisplayType.ValueInPercentDiffAndBar));
			if (style.delta.EnergyRelP)
				prop.addColumn(prop.new Column("Delta Energy (rel%)", "", StatModel.FIELD_ENERGY, null,
						DisplayType.ValueInPercentDiffAndBar));
			if (style.delta.General)
	 			prop.addColumn(prop.new Column("Delta (%)", "", null, null, DisplayType.ValueInPercentDiffAndBar));
		}
		if (style.ref.show) {
			String colNameRuntimeP = "Reference Runtime (%)";
			String colNameRuntimeRelP = "Reference Runtime (rel%)";
			String colNameEnergyP = "Reference Energy (%)";
			String colNameEnergyRelP = "Reference Energy (rel%)";
			String colNameGeneral = "Reference";
			if (comparingOffllineSessions) {
				colNameRuntimeP = "Runtime 2 (%)";
				colNameRuntimeRelP = "Runtime 2 (rel%)";
				colNameEnergyP = "Energy 2 (%)";
				colNameEnergyRelP = "Energy 2 (rel%)";
				colNameGeneral = "Energy 2";
			}
			if (style.ref.RuntimeP) {
				prop.addColumn(prop.new Column(colNameRuntimeP, "", StatModel.FIELD_CYCLE, "CPU",
						DisplayType.ValueInPercentRefAndBar));
			}
			if (style.ref.RuntimeRelP)
				prop.addColumn(prop.new Column(colNameRuntimeRelP, "", StatModel.FIELD_CYCLE, null,
						DisplayType.ValueInPercentRefAndBar));

			if (style.ref.EnergyP)
				prop.addColumn(prop.new Column(colNameEnergyP, "", StatModel.FIELD_ENERGY, "CPU",
						DisplayType.ValueInPercentRefAndBar));

			if (style.ref.EnergyRelP)
				prop.addColumn(prop.new Column(colNameEnergyRelP, "", StatModel.FIELD_ENERGY, null,
						DisplayType.ValueInPercentRefAndBar));
			
			if (style.ref.General) {
				prop.addColumn(prop.new Column(colNameGeneral, "", null, null, DisplayType.ValueRef));
			}
		}
		prop.unlock();

		if (pageProfile != null) {
			updateInput(false);
			// Recreating the control makes the new column set visible in the Profile tab.
			tabItemProfile.setControl(pageProfile.recreate());
		}
	}

	/**
	 * Maps the first selected log row to a power mode and a function, looking up the PM, Function
	 * and PC columns by name and skipping any that are missing (index -1). It then fires selection
	 * events for the mode and then the function.
	 */
	void handleLogSelectionChange(TablePane table) {
		StructuredSelection selection = (StructuredSelection) table.getSelectedObject();
		if (selection == null)
			return;
		Object firstSelected = selection.getFirstElement();
		if (firstSelected == null)
			return;
		PowerAnalysisSolution ppSol = getPowerActivity().getPpSol();
		// Each row is an array of IDataField values in the solution's main log format.
		IDataField[] rec = (IDataField[]) firstSelected;
		String pm = null;
		int pmField = ppSol.getMainLogFieldIndex("PM");
		if (pmField >= 0)
			pm = ((Label) rec[pmField]).toString();
		String func = null;
		int funcField = ppSol.getMainLogFieldIndex("Function");
		if (funcField >= 0)
			func = ((Label) rec[funcField]).toString();
		long lineNo = -1;
		int pcField = ppSol.getMainLogFieldIndex("PC");
		ULong pc = null;
		if (pcField >= 0) {
			pc = (ULong) rec[pcField];
			if (pc != null && pc.isValidNumber()) {
				SymbolTable symTable = getPowerActivity().getPpSol().dpPowerAnalyzer.getSymbolTable();
				if (symTable != null && func != null) {
					// The PC is converted to a BigInteger for the symbol-table lookup, and lineNo
					// stays -1 when there is no table or no function.
					BigInteger xPC = ULong.longToBigInteger(pc.longValue());
					lineNo = symTable.getFuncLineNumber(func, xPC);
				}
			}
		}

		StatModel model = getPowerActivity().getPpSol().getStatModel();
		if (model != null) {
			if (pm != null)
				model.fireSelectionEvent(table, pm);
			if (func != null) {
				// The node gets its line and PC before the event fires, so MyNodeSelectionListener
				// opens the editor at that line.
				Node node = model.findNode(model.getRoot(), func, true);
				if (node instanceof StatModel.FuncNode) {
					StatModel.FuncNode fnode = (StatModel.FuncNode) node;
					fnode.setLineNo(lineNo);
					if (pc != null && pc.isValidNumber())
						fnode.setPC(ULong.longToBigInteger(pc.longValue()));
				}

				model.fireSelectionEvent(table, func);
			}
		}
	}

	/**
	 * Binary search on a numeric field, which must be in ascending order. It returns the exact
	 * match or else the last record below the target, and null for a missing buffer, a negative
	 * field, an empty buffer, a non-numeric field or a target below the first record. For times
	 * 0,10,20: 15 gives the record at 10, 25 gives 20 and -5 gives null.
	 */
	IDataField[] findClosestRecord(IBuffer inputBuffer, int indexField, double indexValue)
			throws IllegalAccessException, InstantiationException {
		if (inputBuffer == null || indexField < 0) {
			return null;
		}
		if (inputBuffer.count() <= 0) {
			return null;
		}

		// check the field class
		Class<?> fieldType = inputBuffer.getFormat().fieldType(indexField);

		if (!Numeric.class.isAssignableFrom(fieldType))
			return null;

		// One record array is filled in place by each getRecord call and is the array returned.
		IDataField[] record = inputBuffer.getFormat().createRecord();

		// search the closest record of input buffer
		int low = 0;
		int high = inputBuffer.count() - 1;
		int mid = 0;
		double indexValueOfRecord = 0;
		while (low <= high) {
			mid = (low + high) / 2;

			// get the record
			inputBuffer.getRecord(mid, record);
			// get the index value
			indexValueOfRecord = ((Numeric) record[indexField]).doubleValue();

			// update the search boundary
			if (indexValueOfRecord < indexValue) {
				low = mid + 1;
			} else if (indexValueOfRecord > indexValue) {
				high = mid - 1;
			} else
				return record;
		}

		// check whether the last search position is the result
		if (indexValueOfRecord <= indexValue) {
			// The loop's last probe was at or below the target, so it is the closest earlier
			// record; with target 25 over 0,10,20 the last probe is 20.
			return record;
		}

		// check the last position
		if ((mid - 1) < 0)
			return null;

		// The last probe was above the target, so its predecessor is checked. With target 15 the
		// last probe is 20, and index 1, holding 10, is returned.
		mid--;
		// get the record
		inputBuffer.getRecord(mid, record);
		// get the index value
		indexValueOfRecord = ((Numeric) record[indexField]).doubleValue();
		if (indexValueOfRecord < indexValue)
			return record;
		else
			return null;
	}

	/**
	 * Maps a time marker on a graph pane to the record at or just before that time, then does the
	 * same PM, Function and PC handling as the log handler. A NaN marker is ignored.
	 */
	void handleTimeSelectionChange(PropertyChangeEvent evt) {
		Pane pane = (Pane) evt.getSource();
		RangeChange rc = (RangeChange) evt.getNewValue();
		if (rc == null)
			return;
		double mval = rc.getMarkerValue();
		if (!Double.isNaN(mval)) {
			try {
				IBuffer inputBuffer = (IBuffer) ((IDataDecorator) pane.getInput()).getInput();
				// Without a Time field, findField throws and the outer catch ends the handling.
				int timeField = inputBuffer.getFormat().findField("Time");
				IDataField[] rec = findClosestRecord(inputBuffer, timeField, mval);
				if (rec != null) {
					String pm = null;
					try {
						// Each optional field has its own catch, so a missing PM, Function or PC
						// column only skips that part.
						int pmField = inputBuffer.getFormat().findField("PM");
						pm = ((Label) rec[pmField]).toString();
					} catch (NoSuchFieldException e) {
					}
					String func = null;
					try {
						int funcField = inputBuffer.getFormat().findField("Function");
						func = ((Label) rec[funcField]).toString();
					} catch (NoSuchFieldException e) {
					}
					long lineNo = -1;
					ULong pc = null;
					try {
						int pcField = inputBuffer.getFormat().findField("PC");
						pc = (ULong) rec[pcField];
						if (pc != null && pc.isValidNumber()) {
							SymbolTable symTable = getPowerActivity().getPpSol().dpPowerAnalyzer.getSymbolTable();
							if (symTable != null && func != null) {
								BigInteger xPC = ULong.longToBigInteger(pc.longValue());
								lineNo = symTable.getFuncLineNumber(func, xPC);
							}
						}
					} catch (NoSuchFieldException e) {
					}
					StatModel model = getPowerActivity().getPpSol().getStatModel();
					if (model != null) {
						if (pm != null)
							model.fireSelectionEvent(pane, pm);
						if (func != null) {
							Node node = model.findNode(model.getRoot(), func, true);
							if (node instanceof StatModel.FuncNode) {
								StatModel.FuncNode fnode = (StatModel.FuncNode) node;
								fnode.setLineNo(lineNo);
								if (pc != null && pc.isValidNumber())
									fnode.setPC(ULong.longToBigInteger(pc.longValue()));
							}

							model.fireSelectionEvent(pane, func);
						}
					}
				}
			}
			// catch for serious exception
			catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
			}
		}
	}

	void addStateChangeListener() {
		getPowerActivity().addStateChangeListener(activityStateChangeListener);
	}

	void removeStateChangeListener() {
		getPowerActivity().removeStateChangeListener(activityStateChangeListener);
	}

	/**
	 * Opens the drop-down menu under its toolbar button by sending a synthetic arrow selection; x
	 * is the button's left edge and y its height, so the menu appears just below it.
	 */
	class CapPeriodAction extends Action {
		public CapPeriodAction() {
			super("Set measurement duration");
		}

		@Override
		public void run() {
			ToolItem widget = (ToolItem) acCapPeriod.getWidget();
			Event newEvent = new Event();
			newEvent.detail = SWT.ARROW;
			Rectangle rect = widget.getBounds();
			newEvent.x = rect.x;
			newEvent.y = rect.height;
			widget.notifyListeners(SWT.Selection, newEvent);
		}
	}

	/**
	 * Checked means full mode and unchecked means energy-only (analog) mode, which is the opposite
	 * of the configuration flag.
	 */
	class CapModeAction extends Action {
		public CapModeAction() {
			boolean bModeEnergyOnly = Activator.getDefault().getConfig().isModeAnalog();

			setChecked(!bModeEnergyOnly);
			setToolTipText(getToolTip());
		}

		@Override
		public void run() {
			// The configuration, the tooltip and the tab title change and power restarts only when
			// the new state differs from the configured mode.
			boolean bModeEnergyOnlyBefore = Activator.getDefault().getConfig().isModeAnalog();
			boolean bModeEnergyOnlyAfter = !isChecked();
			
			if (bModeEnergyOnlyBefore != bModeEnergyOnlyAfter) {
				Activator.getDefault().getConfig().setModeAnalog(bModeEnergyOnlyAfter); 
				Activator.getLogger().log(Level.INFO, "Changed \"EnergyMonitor\" mode to: " + bModeEnergyOnlyAfter);
	
				setToolTipText(getToolTip());
				tabItemProfile.setText(getProfileTabName());
				togglePower();
			}
		}

		String getToolTip() {
			return "Switch to " + getSwitchToMode();
		}
	}

	/**
	 * Applies the capture-period radio menu. The Custom item (2000) opens the trigger dialog and
	 * enables triggers even when the dialog is cancelled; any other item disables triggers. The
	 * new period is then taken from the ticked item.
	 */
	class CapPeriodSelectionListener implements org.eclipse.swt.events.SelectionListener {
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			MenuItem item = (MenuItem) e.getSource();
			// A radio menu sends a selection event to the item being unticked as well, and
			// skipping that one keeps the change from being applied twice.
			if (!item.getSelection())
				return;
			int id = item.getID();
			if (id == 2000) {
				StatModel model = getPowerActivity().getPpSol().getStatModel();
				TriggerDialog dialog = new TriggerDialog (parent.getShell(), model);
				dialog.setDvtExpStart(triggerExpressions.getStart());
				dialog.setDvtExpStop(triggerExpressions.getStop());
				dialog.favorites = triggerFavorites.getItems();
				int rcode = dialog.open();
				if (rcode == Dialog.OK) {
					triggerExpressions.setStart(dialog.getDvtExpStart());
					triggerExpressions.setStop(dialog.getDvtExpStop());
					// The expressions reach the trigger processor only when an analyzer exists;
					// otherwise they stay only in triggerExpressions.
					if (getPowerActivity().getPpSol().dpPowerAnalyzer != null) {
						getPowerActivity().getPpSol().dpPowerAnalyzer.getTriggerProcessor()
							.setStartExpression(triggerExpressions.getStart());
						getPowerActivity().getPpSol().dpPowerAnalyzer.getTriggerProcessor()
							.setStopExpression(triggerExpressions.getStop());
						getPowerActivity().getPpSol().showDefaultViews();
					}
				}
				triggerExpressions.setEnabled(true);
			}
			else {
				triggerExpressions.setEnabled(false);
			}

			updateCapPeriod();
		}
	}

	/**
	 * Dialog with two editable combo boxes of recent profile paths and a browse button for each;
	 * OK copies the combo texts into file1 and file2.
	 */
	class CompareTwoDialog extends Dialog {
		String title = Activator.ProductName;
		String path;
		String file1, file2;
		Composite mainArea;
		Button buttonFile1, buttonFile2;
		Combo comboFile1, comboFile2;

		protected CompareTwoDialog(Shell parentShell) {
			super(parentShell);
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(title);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			mainArea = (Composite) super.createDialogArea(parent);
			mainArea.setLayoutData(new GridData(500, SWT.DEFAULT));

			GridLayout layout = new GridLayout(3, false);
			Group grFiles = new Group(mainArea, SWT.NONE);
			grFiles.setLayout(layout);
			grFiles.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			grFiles.setText("Compare 2 profiles");

			org.eclipse.swt.widgets.Label labelFile1 = new org.eclipse.swt.widgets.Label(grFiles, SWT.NONE);
			labelFile1.setText("Profile 1:");
			comboFile1 = new Combo(grFiles, 781);
			comboFile1.setLayoutData(new GridData(SWT.FILL, 131072, true, false));
			buttonFile1 = new Button(grFiles, 4096);
			// Each button makes its own Image from the descriptor and disposes it with the button.
			buttonFile1.setImage(imgLoadRef.createImage());
			buttonFile1.addDisposeListener(e -> buttonFile1.getImage().dispose());
			buttonFile1.addSelectionListener(selectionListener);

			// Walking the history from tail to head lists the newest path first, and select(0)
			// picks it.
			for (int i = compareFiles1.size()-1; i >= 0; i--) {
				comboFile1.add(compareFiles1.peek(i));
			}
			comboFile1.select(0);

			org.eclipse.swt.widgets.Label labelFile2 = new org.eclipse.swt.widgets.Label(grFiles, SWT.NONE);
			labelFile2.setText("Profile 2:");
			comboFile2 = new Combo(grFiles, 777);
			comboFile2.setLayoutData(new GridData(SWT.FILL, 16384, true, false));
			buttonFile2 = new Button(grFiles, 4096);
			buttonFile2.setImage(imgLoadRef.createImage());
			buttonFile2.addDisposeListener(e -> buttonFile2.getImage().dispose());
			buttonFile2.addSelectionListener(selectionListener);

			for (int i = compareFiles2.size()-1; i >= 0; i--) {
				comboFile2.add(compareFiles2.peek(i));
			}
			comboFile2.select(0);
			
			return mainArea;
		}

		@Override
		protected void cancelPressed() {
			super.cancelPressed();
		}

		@Override
		protected void okPressed() {
			// The text is read rather than the selected index, so a typed path is accepted too.
			file1 = comboFile1.getText();
			file2 = comboFile2.getText();
			super.okPressed();
		}

		/**
		 * Browses for a .profxml file and remembers the browsed folder even when the dialog is
		 * cancelled. It then selects the chosen path in the matching combo if it is listed, or
		 * inserts it at the top.
		 */
		private String openFileDialog(int idx) {
			String fileName = null;
			FileDialog fileDialog = new FileDialog(parent.getShell(), SWT.OPEN);
			fileDialog.setText("Select EnergyTrace session file");
			final String[] filterExtensions = { "*.profxml" };
			fileDialog.setFilterExtensions(filterExtensions);
			String filePath = getDataFilePath();
			fileDialog.setFilterPath(filePath);
			fileName = fileDialog.open();
			String path = fileDialog.getFilterPath();
			getPowerActivity().setLastPath(path);
			// dialog cancelled
			if (fileName == null) {
				return null;
			}
			int sel = -1;
			Combo combo = null;
			switch (idx) {
			case 0:
				file1 = fileName;
				combo = comboFile1;
				break;

			case 1:
				file2 = fileName;
				combo = comboFile2;
				break;

			default:
				assert (false);
				break;
			}
			if (combo != null) {
				sel = combo.indexOf(fileName);
				if (sel >= 0) {
					combo.select(sel);
				} else {
					// For example, with 5 entries a new path removes index 4 and is inserted at
					// index 0, keeping at most maxItems entries.
					if (combo.getItemCount() == maxItems) {
						combo.remove(maxItems-1);
					}
					combo.add(fileName, 0);
					combo.select(0);
				}
				combo.setToolTipText(fileName);
			}

			return fileName;
		}

		/**
		 * Same limit as the HistoryStack instances behind the combo boxes.
		 */
		int maxItems = 5;
		SelectionListener selectionListener = new SelectionListener();

		/**
		 * Maps the pressed button to combo index 0 or 1; any other source gives -1, which hits the
		 * default branch of openFileDialog.
		 */
		class SelectionListener extends SelectionAdapter {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);

				Button src = (Button) e.getSource();
				int id = -1;
				if (src.equals(buttonFile1))
					id = 0;
				else if (src.equals(buttonFile2))
					id = 1;

				openFileDialog(id);
			}
		}
	}

	/**
	 * Drop-down for the Advanced button, built once on first request and shared by both getMenu
	 * forms: "Show graphs" is id 400 and "Preferences ..." is id 410.
	 */
	class DisplayStyleMenu implements IMenuCreator {
		Menu menu;

		public void dispose() {
		}

		public Menu getMenu(Control control) {
			if (menu == null) {
				menu = new Menu(parent);
				build();
			}
			return menu;
		}

		public Menu getMenu(Menu parentMenu) {
			if (menu == null) {
				menu = new Menu(parent);
				build();
			}
			return menu;
		}

		void build() {
			addItem("Show graphs", SWT.PUSH, 400);

			addItem("Preferences ...", SWT.PUSH, 410);
		}

		MenuItem addItem(String text, int style, int id) {
			MenuItem item = new MenuItem(menu, style);
			item.setText(text);
			item.setID(id);
			item.addSelectionListener(displayStyleSelectionListener);
			return item;
		}
	}

	/**
	 * Handles the Advanced menu by item id: 100-105 toggle live column flags, 200-205 reference
	 * flags, 300-305 delta flags (each followed by a column rebuild), 400 shows the default graph
	 * views and 410 opens preferences.
	 */
	class DisplayStyleSelectionListener implements org.eclipse.swt.events.SelectionListener {
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			MenuItem item = (MenuItem) e.getSource();
			int id = item.getID();

			if (id >= 100 && id <= 105) {
				if (id == 100) /* Live */
					profilePageStyle.live.show = item.getSelection();
				else if (id == 101)
					profilePageStyle.live.RuntimeP = item.getSelection();
				else if (id == 102)
					profilePageStyle.live.RuntimeRelP = item.getSelection();
				else if (id == 103)
					profilePageStyle.live.Runtime = item.getSelection();
				else if (id == 104)
					profilePageStyle.live.EnergyP = item.getSelection();
				else if (id == 105)
					profilePageStyle.live.EnergyRelP = item.getSelection();

				applyProfileStyle(profilePageStyle);
			}
			else if (id >= 200 && id <= 205) {
				if (id == 200) /* Ref */
					profilePageStyle.ref.show = item.getSelection();
				else if (id == 201)
					profilePageStyle.ref.RuntimeP = item.getSelection();
				else if (id == 202)
					profilePageStyle.ref.RuntimeRelP = item.getSelection();
				else if (id == 204)
					profilePageStyle.ref.EnergyP = item.getSelection();
				else if (id == 205)
					profilePageStyle.ref.EnergyRelP = item.getSelection();

				applyProfileStyle(profilePageStyle);
			} else if (id >= 300 && id <= 305) {
				if (id == 300) /* delta */
					profilePageStyle.delta.show = item.getSelection();
				else if (id == 301)
					profilePageStyle.delta.RuntimeP = item.getSelection();
				else if (id == 302)
					profilePageStyle.delta.RuntimeRelP = item.getSelection();
				else if (id == 304)
					profilePageStyle.delta.EnergyP = item.getSelection();
				else if (id == 305)
					profilePageStyle.delta.EnergyRelP = item.getSelection();

				applyProfileStyle(profilePageStyle);
			} else if (id == 400) {
				// The graphs are shown only when a solution object exists.
				if (getPowerActivity().getPpSol() != null)
					getPowerActivity().getPpSol().showDefaultViews();
			} else if (id == 410) {
				// Snapshots the enable and energy-only settings around the modal preference
				// dialog. An enable change takes priority: disabling closes the view and enabling
				// restarts power. Otherwise a mode change realigns the mode switch and restarts
				// power.
				Activator.getLogger().log(Level.INFO, "Open Preference dialog." );
				boolean energyOnlyBefore = Activator.getDefault().getConfig().isModeAnalog();
				boolean userEnabledBefore = Activator.getDefault().getConfig().isAutoStart();
				PreferenceDialog preferenceDialog = PreferencesUtil.createPreferenceDialogOn(null, "com.ti.dvt.energytrace.preferences.page", null, null);
				preferenceDialog.open();
				boolean energyOnlyAfter = Activator.getDefault().getConfig().isModeAnalog();
				boolean userEnabledAfter = Activator.getDefault().getConfig().isAutoStart();
				
				if (userEnabledBefore != userEnabledAfter) {
					Activator.getLogger().log(Level.INFO, "Changed \"Enable\" to: " + userEnabledAfter );
					if (!userEnabledAfter) {
						close();
					}
					else {
						togglePower();
					}
				}
				else if (energyOnlyBefore != energyOnlyAfter) {
					Activator.getLogger().log(Level.INFO, "Changed \"Energy Only\" mode to: " + energyOnlyAfter );
					if (actCapMode != null) {
						actCapMode.setChecked(!energyOnlyAfter);
						actCapMode.setToolTipText(((CapModeAction)actCapMode).getToolTip());
					}
					togglePower();
				}
			}
		}
	}
	
	/**
	 * Starts checked when a filter other than "None" is configured; toggling applies "Simple
	 * Moving Average" or no filter.
	 */
	class FilterAction extends Action {
		public FilterAction() {
			super("Set filter ID");

			String filterName = Activator.getDefault().getConfig().getFilterName();
			if (filterName == null || filterName.isEmpty() || filterName.equalsIgnoreCase("None"))
				setChecked(false);
			else
				setChecked(true);
		}

		@Override
		public void run() {
			if (isChecked())
				setFilter("Simple Moving Average");
			else
				setFilter(null);
		}
	}

	/**
	 * The reference columns and the reference name in the status line appear only when a reference
	 * actually loaded.
	 */
	class LoadRefAction extends Action {
		public LoadRefAction() {
			super("Load reference energy profile");
		}

		@Override
		public void run() {
			if (loadRefSession() != null) {
				showCompareColumns(true);
				statusLine.showRefName();
			}
		}
	}

	/**
	 * Table selections go to the log-row handler and other panes to the time-marker handler.
	 */
	class MyRangeChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getSource() instanceof TablePane) {
				TablePane table = (TablePane) evt.getSource();
				handleLogSelectionChange(table);
			} else if (evt.getSource() instanceof Pane) {
				handleTimeSelectionChange(evt);
			}
		}
	}

	/**
	 * Opens the reference drop-down under its button with the same synthetic arrow selection as
	 * CapPeriodAction.
	 */
	class OpenRefAction extends Action {
		public OpenRefAction() {
			super("Open reference menu");
		}

		@Override
		public void run() {
			ToolItem widget = (ToolItem) acOpenRef.getWidget();
			Event newEvent = new Event();
			newEvent.detail = SWT.ARROW;
			Rectangle rect = widget.getBounds();
			newEvent.x = rect.x;
			newEvent.y = rect.height;
			widget.notifyListeners(SWT.Selection, newEvent);
		}
	}

	/**
	 * Radio menu of capture lengths; each item stores its milliseconds as data and Custom stores
	 * none. "10 sec" is ticked unless defaultCapPeriod equals another item's value.
	 */
	class PickCapPeriodMenu implements IMenuCreator {
		Menu menu;

		public void dispose() {
		}

		public Menu getMenu(Menu parentMenu) {
			if (menu == null) {
				menu = new Menu(parent);
				build();
			}
			return menu;
		}

		public Menu getMenu(Control control) {
			if (menu == null) {
				menu = new Menu(parent);
				build();
			}
			return menu;
		}

		void build() {
			MenuItem itemDefault;
			MenuItem item;
			item = addItem("1 sec", SWT.RADIO, 1001);
			item.setData(Integer.valueOf(1000));

			item = addItem("5 sec", SWT.RADIO, 1005);
			item.setData(Integer.valueOf(5000));

			item = addItem("10 sec", SWT.RADIO, 1010);
			item.setData(Integer.valueOf(10000));
			itemDefault = item;

			item = addItem("30 sec", SWT.RADIO, 1030);
			item.setData(Integer.valueOf(30000));

			item = addItem("1 min", SWT.RADIO, 1060);
			item.setData(Integer.valueOf(60000));

			item = addItem("5 min", SWT.RADIO, 1300);
			item.setData(Integer.valueOf(5 * 60 * 1000));

			// "On halt" carries 0, the value setCapturePeriod uses for a zero or negative period.
			item = addItem("On halt", SWT.RADIO, 1000);
			item.setData(Integer.valueOf(0));

			item = addItem("Custom ...", SWT.RADIO, 2000);

			// For example, defaultCapPeriod 60000 unticks "10 sec" and ticks "1 min", while 12345
			// matches nothing and "10 sec" stays ticked.
			itemDefault.setSelection(true);
			try {
				int capMS = defaultCapPeriod;
				for (MenuItem xitem : menu.getItems()) {
					Object data = xitem.getData();
					if (data != null) {
						int val = (Integer) data;
						if (val == capMS) {
							itemDefault.setSelection(false);
							xitem.setSelection(true);
							break;
						}
					}
				}
			} catch (NumberFormatException e) {
			}
		}

		MenuItem addItem(String text, int style, int id) {
			MenuItem item = new MenuItem(menu, style);
			item.setText(text);
			item.setID(id);
			item.addSelectionListener(capPeriodSelectionListener);
			return item;
		}

		/**
		 * Returns the first ticked item's value, or 0 when the ticked item has no data (Custom) or
		 * nothing is ticked.
		 */
		public int getSelectedVal() {
			for (MenuItem item : menu.getItems()) {
				if (item.getSelection()) {
					Object data = item.getData();
					if (data != null) {
						return (Integer) data;
					}
				}
			}

			return 0;
		}

	}

	/**
	 * The power button: from Off it turns on, and from any active state it closes the view instead
	 * of calling turnOff.
	 */
	class PowerAction extends Action {
		public PowerAction() {
		}

		@Override
		public void run() {
			switch (getState()) {
			case Off:
				turnOn();
				break;

			case Standby:
			case Stopped:
			case Running:
			case Paused:
				close();
				break;

			default:
				assert false;
				break;
			}
		}

		/**
		 * The teardown touches widgets, so off the display thread it is posted there and runs
		 * later, while the log line is written at once. Both the delta and the reference columns
		 * are hidden.
		 */
		public void turnOff() {
			if (Display.getDefault().getThread() != Thread.currentThread()) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						getPowerActivity().getPpSol().hideAllViews();
						getPowerActivity().onTurnOff();
						showColGroup(300, false);
						showColGroup(200, false);
						statusLine.reportStatus("", null);
					}
				});
			} else {
				getPowerActivity().getPpSol().hideAllViews();
				getPowerActivity().onTurnOff();
				showColGroup(300, false);
				showColGroup(200, false);
				statusLine.reportStatus("", null);
			}

			Activator.getLogger().log(Level.INFO, "Feature stopped");
		}

		public void turnOn() {
			// The default selection listener is set before onTurnOn, so graph and table selections
			// come back to this view's handlers.
			getPowerActivity().getPpSol().setDefaultSelectionListener(myRangeChangeListener);

			getPowerActivity().onTurnOn();

			if (getPowerActivity().getPpSol() != null)
				getPowerActivity().getPpSol().showDefaultViews();

			Activator.getLogger().log(Level.INFO, "Feature started");
		}
	}

	/**
	 * Per-group column flags for the profile table, for the live, reference and delta groups;
	 * applyProfileStyle reads them, and checkCaptureMode overwrites the mode-dependent ones.
	 */
	class ProfilePageStyle {
		class Live {
			public boolean show = true;

			public boolean RuntimeP = true;
			public boolean RuntimeRelP = false;
			public boolean Runtime = false;

			public boolean EnergyP = true;
			public boolean EnergyRelP = false;
			
			public boolean General = false;
		}

		/**
		 * Field initializers, including delta declared below, run before this body, so
		 * checkCaptureMode sees all three groups.
		 */
		public ProfilePageStyle() {
			checkCaptureMode();
		}
		
		public Live live = new Live();

		class Ref {
			public boolean show = false;

			public boolean RuntimeP = true;
			public boolean RuntimeRelP = false;

			public boolean EnergyP = true;
			public boolean EnergyRelP = false;
			
			public boolean General = false;
		}

		public Ref ref = new Ref();

		class Delta {
			public boolean show = false;

			public boolean RuntimeP = true;
			public boolean RuntimeRelP = false;

			public boolean EnergyP = true;
			public boolean EnergyRelP = false;
			
			public boolean General = false;
		}
		
		/**
		 * Energy-only mode shows only the General column in each group. Full mode shows the
		 * Runtime and Energy percent columns, and digital mode then drops the Energy ones; for
		 * example digital mode gives RuntimeP=true, EnergyP=false, General=false.
		 */
		public void checkCaptureMode() {
			Activator.getDefault().getConfig().checkEmuCapabilities();

			boolean energyOnly = Activator.getDefault().getConfig().isModeAnalog();
			if(energyOnly) {
				live.RuntimeP = false;
				live.EnergyP = false;
				ref.RuntimeP = false;
				ref.EnergyP = false;
				delta.RuntimeP = false;
				delta.EnergyP = false;
				live.General = true;
				ref.General = true;
				delta.General = true;
			} 
			else {
				live.RuntimeP = true;
				live.EnergyP = true;
				ref.RuntimeP = true;
				ref.EnergyP = true;
				delta.RuntimeP = true;
				delta.EnergyP = true;
				
				live.General = false;
				ref.General = false;
				delta.General = false;
				
				if (Activator.getDefault().getConfig().isModeDigital()) {
					live.EnergyP = false;
					ref.EnergyP = false;
					delta.EnergyP = false;
				}
			}
		}
		
		public Delta delta = new Delta();
	}

	/**
	 * Runs the teardown synchronously on the display thread: power off if autoRun, then detach the
	 * status line, the progress monitor and the state listener.
	 */
	class MyDisposeListener implements DisposeListener {
		@Override
		public void widgetDisposed(DisposeEvent e) {
			Display display = getDisplay();
			display.syncExec(new Runnable() {
				public void run() {
					if (autoRun) {
						powerOff();
					}

					// With statusLine null, the progress callbacks stop touching the view.
					statusLine = null;
					getPowerActivity().setProgressMonitor(null);

					removeStateChangeListener();
				}
			});
		}
	}

	/**
	 * On a function selection, resolves its source file, opens it at the recorded line and moves
	 * the disassembly view to the PC when one is recorded. A null node is logged and ignored.
	 */
	class MyNodeSelectionListener implements StatModel.NodeSelectionListener {
		@Override
		public void nodeSelected(StatModel.NodeSelectionEvent e) {
			if (e.node == null) {
				Activator.getLogger().log(Level.WARNING, "Dashboard node selection listener: null node!");
				return;
			}

			if (e.node instanceof StatModel.FuncNode) {
				StatModel.FuncNode funcNode = (StatModel.FuncNode) e.node;
				String fileName = getFullFuncFileName(funcNode);

				// -1 means no sampled line was recorded, so the editor opens at the function's
				// start line instead.
				int lineNo = (int) funcNode.getLineNo();
				if (lineNo < 0) {
					lineNo = (int) funcNode.getStartLineNo();
				}

				if (fileName != null) {
					openFileUtility.openFile(fileName, lineNo, getViewSite().getPage());
					BigInteger pc = funcNode.getPC();
					if (pc != null)
						selectDasmAddr(pc);
				}
				
				if (Activator.getLogger().isLoggable(Level.INFO))
					Activator.getLogger().log(
							Level.INFO,
							"Open editor for " + e.node.getName() + " [" + fileName + ":" + lineNo + "]");
			}
		}

		/**
		 * Resolution order: an absolute name as is; then the name relative to the loaded program's
		 * folder when that file exists; then the bare file name inside the debug project.
		 * Otherwise it returns null.
		 */
		String getFullFuncFileName(StatModel.FuncNode funcNode) {
			if (funcNode == null)
				return null;
			String fileName = funcNode.getFileName();
			if (fileName == null)
				return null; /* no name in the function node -- cannot find the file name */

			if (isAbsolute(fileName)) {
				return fileName;
			}

			String ret = null;
			String absPath;
			// For example, program /w/app/Debug/app.out and name "../main.c" give
			// /w/app/Debug/../main.c, which is used only if it exists.
			String programFileName = DebugSessionHandler.getInstance().getLoadedProgram(null);
			if (programFileName != null) {
				File programFile = new File(programFileName);
				if (programFile.exists()) {
					absPath = programFile.getParent();
					absPath += File.separator;
					absPath += fileName;
					File srcFile = new File(absPath);
					if (srcFile.exists())
						ret = absPath;
				}
			}

			if (ret == null) {
				// The project lookup uses only the last path segment.
				fileName = extractName(fileName);
				IProject proj = DebugSessionHandler.getInstance().getProject(null);
				if (proj != null) {
					IFile cfile = proj.getFile(fileName);
					if (cfile != null) {
						absPath = cfile.getLocation().toOSString();
						ret = absPath;
					}
				}
			}

			return ret;
		}

		/**
		 * Any colon counts as absolute (a drive letter), as do names starting with "\\\\", "/" or
		 * the platform separator. "C:\src\a.c" is absolute and "src/a.c" is not.
		 */
		private boolean isAbsolute(String fileName) {
			if ((fileName.indexOf(":") != -1) || fileName.startsWith("\\\\") || fileName.startsWith("/")
					|| fileName.startsWith(File.separator))
				return true;
			return false;
		}

		/**
		 * Keeps the text after the last '/' or, if there is none, after the last '\\';
		 * "src/sub/a.c" becomes "a.c". A separator at index 0 is left in place.
		 */
		private String extractName(String fileName) {
			int idx = fileName.lastIndexOf('/');
			if (idx > 0) {
				fileName = fileName.substring(idx + 1);
			} else {
				idx = fileName.lastIndexOf('\\');
				if (idx > 0) {
					fileName = fileName.substring(idx + 1);
				}
			}

			return fileName;
		}
	}

	/**
	 * Bridges PowerActivity progress to the status line and toolbar; values are integer-divided by
	 * 1000 before display.
	 */
	class ProgressMonitor implements IProgress.ISource {
		Thread source = null;
		long _worked;
		long _total;

		public void reset() {
			source = null;
			_worked = 0;
			_total = 0;
		}

		@Override
		public boolean canContinue(long worked, long total) {
			// For example, worked 4500 and total 10000 become 4 and 10, which StatusLine shows as
			// "Timer ... 6".
			_worked = (worked / 1000);
			_total = total / 1000;

			if (statusLine != null) {
				statusLine.reportTimer(_worked, _total, false);
				updateToolBarStateWhileCollecting(true);
			}

			// Always returns true, so the source never receives a stop request from here.
			return true;
		}

		public void setThread(Thread thread) {
			source = thread;
		}

		@Override
		public void done() {
			if (statusLine != null) {
				statusLine.reportTimer(_total, _total, true);
				updateToolBarStateWhileCollecting(false);
			}
		}

		public boolean isCancelled() {
			return false;
		}
	}

	/**
	 * Drop-down for the reference button, built once: open (500), remove (501), a separator (0)
	 * and compare (510).
	 */
	class ReferenceMenu implements IMenuCreator {
		Menu menu;

		public void dispose() {
		}

		public Menu getMenu(Control control) {
			if (menu == null) {
				menu = new Menu(parent);
				build();
			}
			return menu;
		}

		public Menu getMenu(Menu parentMenu) {
			if (menu == null) {
				menu = new Menu(parent);
				build();
			}
			return menu;
		}

		void build() {
			addItem("Open reference ...", SWT.PUSH, 500);
			addItem("Remove reference", SWT.PUSH, 501);
			addItem("", SWT.SEPARATOR, 0);
			addItem("Compare profiles ...", SWT.PUSH, 510);
		}

		MenuItem addItem(String text, int style, int id) {
			MenuItem item = new MenuItem(menu, style);
			item.setText(text);
			item.setID(id);
			item.addSelectionListener(referenceSelectionListener);
			return item;
		}
	}

	/**
	 * Routes reference menu ids to load, clear or compare; the separator and unknown ids do
	 * nothing.
	 */
	class ReferenceSelectionListener implements org.eclipse.swt.events.SelectionListener {
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			MenuItem item = (MenuItem) e.getSource();
			int id = item.getID();

			switch (id) {
			case 500: /* Open Reference -- energy profile */
				actLoadRef.run();
				break;

			case 501: /* Remove Reference -- energy profile */
				clearRefSession();
				break;

			case 510: /* Compare profiles */
				compareTwoSessions();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * One button acts by state: Standby or Stopped starts, Running stops and Paused resumes; pause
	 * is not reached from run.
	 */
	class RunAction extends Action {
		public RunAction() {
		}

		@Override
		public void run() {
			switch (getState()) {
			case Standby:
			case Stopped:
				start();
				break;

			case Running:
				stop();
				break;

			case Paused:
				resume();
				break;

			default:
				break;
			}
		}

		public void start() {
			preRun();
			getPowerActivity().onRun();			
		}

		public void pause() {
			getPowerActivity().onPause();
		}

		public void resume() {
			getPowerActivity().onResume();
		}

		public void stop() {
			getPowerActivity().onStop();
			ctabFolder.setSelection(tabItemProfile);
			postRun();
		}

		public void preRun() {
		}

		/**
		 * In "On halt" mode (period 0) the status text is cleared after stopping.
		 */
		public void postRun() {
			if (getPowerActivity().getCapPeriod() == 0)
				statusLine.reportStatus("", null);
		}
	}

	/**
	 * Drops the current reference before saving, so the saved profile has no comparison, then
	 * resets the model's reference and hides the comparison columns.
	 */
	class SaveRefAction extends Action {
		public SaveRefAction() {
			super("Save current energy profile");
		}

		@Override
		public void run() {
			getPowerActivity().clearSelect();
			getPowerActivity().resetRefDataset();

			saveRefSession();

			StatModel model = getPowerActivity().getSession(getPowerActivity().getCurrentSession());

			if (model != null)
				model.resetReference();

			showCompareColumns(false);
			statusLine.reportStatus("", null);
		}
	}

	class StateChangeListener implements PowerActivity.IStateChangeListener {
		@Override
		public void stateChanged(ActivityState newState, ActivityState oldState) {

			// State changes can arrive off the UI thread. They are ignored once the view is gone
			// (also when it is gone by the time they are replayed) and are otherwise replayed on
			// the display thread.
			if (parent == null || parent.isDisposed())
				return;

			getDisplay().asyncExec(new Runnable() {

				@Override
				public void run() {
					if (parent.isDisposed())
						return;
					// Toolbar first, then the comparison check, which may end an offline
					// comparison, and then the input, so the table is reloaded after the
					// comparison state is settled.
					updateToolBarState();
					updateCompareState(null);

					updateInput(false);
				}
			});
		}
	}

	/**
	 * Sends status text to the view's content description. pending and lastUpdate are shared
	 * between callers, which are serialized by synchronized, and the posted runnable that resets
	 * them.
	 */
	class StatusLine {
		int pending = 0;
		long lastUpdate = 0;

		public void showRefName() {
			String message = getRefName();
			if (message != null && message.length() > 0)
				message = "Reference: " + message;
			showContentDescription(message, false);
		}

		public void reportStatus(String message, String originator) {
			showContentDescription(message, false);
		}

		/**
		 * A total of zero or less shows elapsed time ("Time: n"); otherwise a countdown of total
		 * minus current. When done, the reference name replaces it.
		 */
		public void reportTimer(long current, long total, boolean done) {
			String message = "";
			if (!done) {
				if (total <= 0)
					message = "Time: " + Long.toString(current);
				else
					message = "Timer ... " + Long.toString(total - current);
				showContentDescription(message, true);
			} else
				showRefName();
		}

		public synchronized void showContentDescription(String message, boolean refreshOnly) {
			final String text = message;
			final boolean refresh = refreshOnly;

			// throttle non-empty updates while one is still pending
			if (pending > 0 && message != null && message.length() != 0) {
				// Non-empty text is dropped while an update is pending unless none has ever
				// finished or the last one finished over 6000 ms ago; empty text always goes
				// through.
				long t = System.currentTimeMillis() - lastUpdate;
				if (!(lastUpdate == 0 || t > 6000))
					return;
			}

			pending++;
			getDisplay().asyncExec(new Runnable() {
				public void run() {
					setContentDescription(text);
					// Each status update also reloads the input, as a refresh only for timer
					// ticks.
					updateInput(refresh);
					pending = 0;
					lastUpdate = System.currentTimeMillis();
				}
			});
		}
	}

	/**
	 * Stops from Stopped, Running or Paused and brings the Profile tab forward.
	 */
	class StopAction extends Action {
		public StopAction() {
		}

		@Override
		public void run() {
			switch (getState()) {
			case Stopped:
			case Running:
			case Paused:
				stop();
				break;

			default:
				break;
			}
		}

		public void stop() {
			getPowerActivity().onStop();
			ctabFolder.setSelection(tabItemProfile);
		}
	}

	/**
	 * Opens the Advanced drop-down with the same synthetic arrow selection as CapPeriodAction.
	 */
	class StyleAction extends Action {
		public StyleAction() {
			super("Advanced menu");
		}

		@Override
		public void run() {
			ToolItem widget = (ToolItem) acStyle.getWidget();
			Event newEvent = new Event();
			newEvent.detail = SWT.ARROW;
			Rectangle rect = widget.getBounds();
			newEvent.x = rect.x;
			newEvent.y = rect.height;
			widget.notifyListeners(SWT.Selection, newEvent);
		}
	}

	public static String getViewID() {
		return ID;
	}

	/**
	 * Secondary-id form of the view id; close hides both forms.
	 */
	public static String getExViewID() {
		return ID + ":1";
	}

	/**
	 * True when any registered instance is not marked to be closed.
	 */
	public static boolean isOpened() {
		if (instances.isEmpty())
			return false;
		for (Dashboard instance : instances) {
			if (!instance.isToBeClosed())
				return true;
		}

		return false;
	}

	/**
	 * Returns the one instance not marked to be closed, or null; the assert expects at most one
	 * such instance.
	 */
	public static Dashboard getInstance() {
		Dashboard active = null;

		if (instances.isEmpty())
			return null;

		for (Dashboard instance : instances) {
			if (!instance.isToBeClosed()) {
				assert (active == null);
				active = instance;
			}
		}

		return active;
	}

	/**
	 * A no-op when no active instance exists.
	 */
	public static void reportError(String message) {
		Dashboard instance = getInstance();
		if (instance != null)
			instance.statusLine.reportStatus(message, null);
	}

	/**
	 * Falls back to the default display when the parent is missing or disposed, so posting work
	 * still works during teardown.
	 */
	Display getDisplay() {
		Display display = null;

		if (parent != null && !parent.isDisposed())
			display = parent.getDisplay();

		if (display == null)
			display = Display.getDefault();

		return display;
	}

	public void addDisposeListener(DisposeListener listener) {
		parent.addDisposeListener(listener);
	}

	public void removeDisposeListener(DisposeListener listener) {
		parent.removeDisposeListener(listener);
	}

	/**
	 * Marks the view, optionally switches to the perspective recorded at construction when the
	 * workaround flag is 2, and posts the hiding of both view ids. The perspective is switched
	 * back before close returns, while the hide runs later on the display thread.
	 */
	public void close() {
		setToBeClosed(true);

		IPerspectiveDescriptor original = null;
		if (Activator._workaround_PreLaunchPerspective == 2 && wbPage != null) {
			original = wbPage.getPerspective();
			wbPage.setPerspective(perspective);
		}

		Display display = getDisplay();
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				PowerAnalysisSolution.hideView(getViewID(), null);
				PowerAnalysisSolution.hideView(getExViewID(), null);
			}
		});

		if (Activator._workaround_PreLaunchPerspective == 2 && original != null)
			wbPage.setPerspective(original);
	}

	public void setFocus() {
	}

	@Override
	public void dispose() {
		super.dispose();

		// save configuration
		Activator.getDefault().getRuntimeParameter().clearRuntimeProperties();
		// Persist configuration and local state as the view closes.
		Activator.getDefault().getConfig().applyPreferences();
		Activator.getDefault().getConfig().applyLocalStates();

		// Later openings need setCanOpen(true) again.
		canOpen = false;
		instances.remove(this);
		DashboardAction.getInstance().removeDisableReason(Flag_Opened);

		assert (instances.isEmpty());

		DashboardAction.getInstance().restorePerspective();
	}

	/**
	 * Folder used by the file dialogs, tried in order: PowerActivity's last path; the project's
	 * ".energytrace" folder, created when missing and skipped if creation fails; then the
	 * workspace DVT directory. path starts as null, so the first check always passes.
	 */
	String getDataFilePath() {
		String path = null;
		if (path == null || path.length() == 0) {
			path = getPowerActivity().getLastPath();
		}
		if (path == null || path.length() == 0) {
			path = DebugSessionHandler.getInstance().getProjectPath(null);
			if (path != null) {
				path += File.separator + ".energytrace";
				File newDir = new File(path);
				if (!newDir.exists()) {
					if (!newDir.mkdir()) {
						path = null;
					}
				}
			}
		}
		if (path == null || path.length() == 0) {
			path = Install.getWorkspaceDVTDirectory();
		}
		if (Activator.getLogger().isLoggable(Level.INFO)) {
			Activator.getLogger().log(Level.INFO, "EnergyTrace file folder: " + path);
		}
		return path;
	}

	String getRefName() {
		String name = "";
		if (getPowerActivity().getSelectB() != null)
			name = getPowerActivity().getSelectB();

		return name;
	}

	private static IWorkbenchPage getCurrentWorkbenchPage() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static IPerspectiveDescriptor getCurrentPerspective() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective();
	}
	
	private static String getCurrentPerspectiveID() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
	}

	/**
	 * Instances already marked to be closed whose recorded perspective id contains the given text;
	 * a null or empty argument returns an empty list.
	 */
	public static ArrayList<Dashboard> getZombies(String perspective) {
		ArrayList<Dashboard> zombies = new ArrayList<Dashboard>();
		if (perspective == null || perspective.isEmpty())
			return zombies;

		for (Dashboard instance : instances) {
			if (instance.isToBeClosed()) {
				if (perspective != null) {
					if (instance.perspectiveID != null && instance.perspectiveID.contains(perspective)) {
						zombies.add(instance);
					}
				} else
					zombies.add(instance);
			}
		}

		return zombies;
	}

	public boolean isToBeClosed() {
		return toBeClosed;
	}

	/**
	 * Each call also clears the runtime properties and persists the configuration, whatever the
	 * value.
	 */
	public void setToBeClosed(boolean toBeClosed) {
		this.toBeClosed = toBeClosed;
		
		// save configuration
		Activator.getDefault().getRuntimeParameter().clearRuntimeProperties();
		Activator.getDefault().getConfig().applyPreferences();
		Activator.getDefault().getConfig().applyLocalStates();
	}
	
	/**
	 * Looks up the disassembly view by its primary id on the active page; the cast assumes that
	 * view is a DisassemblyView.
	 */
	private DisassemblyView findDisassemblyView() {
		IViewPart vp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.findView(DasmViewID);
		if (vp == null)
			return null;
		return (DisassemblyView)vp;
	}
	
	public void selectDasmAddr(BigInteger addr) {
		DisassemblyView dasm = findDisassemblyView();
	    if (dasm != null)
	    	dasm.gotoAddress(addr);
	}
	
	/**
	 * Collects the power-advice markers on the project file that matches an absolute path,
	 * including subtypes, for that file only. A missing file yields an empty list, and a
	 * CoreException is printed and also leaves the list empty.
	 */
	private ArrayList<IMarker> getUlpMarkers (String absFile) {
		
		ArrayList<IMarker> markers = new ArrayList<IMarker> ();
		
		if (absFile == null)
			return markers;
		
		// get IFile from abs file name
		IFile sfile = OpenFileUtility.getProjectFile(absFile);
		if (sfile == null || !sfile.exists())
			return markers;
		
		try {
			IMarker[] ulpMarkers = 
				sfile.findMarkers("com.ti.common.project.core.powerAdviceMarker", 
						true, 
						IProject.DEPTH_ZERO);
			if (ulpMarkers != null && ulpMarkers.length > 0) {
				for (IMarker ulpMarker : ulpMarkers) {
					markers.add(ulpMarker);
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		return markers;
	}

	private boolean hasUlpMarker (StatModel.FuncNode fnode) {
		boolean result = false;
		String filename = fnode.getFileName();
		ArrayList<IMarker> ulpMarkers = getUlpMarkers(filename);
		for (IMarker marker : ulpMarkers) {
			int line = marker.getAttribute(IMarker.LINE_NUMBER, -1);
			if (line > 0) {
				if (line >= fnode.getStartLineNo() && line <= fnode.getEndLineNo()) {
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Flags each function under the AM power-mode node of the current session: the marker property
	 * is set when its file has a marker inside the function's lines and removed otherwise, so
	 * stale flags clear. Functions under other nodes are not touched.
	 */
	public void refreshUlpMarkers () {
		StatModel model = getPowerActivity().getSession(getPowerActivity().getCurrentSession());
		if (model == null)
			return;
		
		Node am = model.findNode(model.getRoot(), DeviceStateRegister.PM_AM, true);
		if (am == null)
		    return;
		for (Node node : am.getChildren()) {
			if (node instanceof StatModel.FuncNode) {
				if (hasUlpMarker ((StatModel.FuncNode)node)) {
					node.getProperties().setProperty(StatModel.P_ULP_MARKER, "true");
				}
				else {
					node.getProperties().remove(StatModel.P_ULP_MARKER);
				}
			}
		}
	}
	
	public TriggerExpressions getTriggerExpressions () {
		return triggerExpressions;
	}
	
	/**
	 * Empty or null paths are not recorded; pushing an existing path moves it to the newest
	 * position.
	 */
	void addCompareFiles (String file1, String file2) {
		if (file1 != null && !file1.isEmpty()) {
			compareFiles1.push(file1);
		}
		if (file2 != null && !file2.isEmpty()) {
			compareFiles2.push(file2);
		}
	}
	
	void clearCompareFiles () {
		compareFiles1.clear();
		compareFiles2.clear();
	}
}
