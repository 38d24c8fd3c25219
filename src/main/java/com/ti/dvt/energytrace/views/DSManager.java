/*
 * Configures a debug server for energy measurement, tears it down again, and shows the dialogs
 * that report on it. DSApp gets the engine from Transport and may first write a target voltage
 * property. It then configures from a ccxml and blocks, polling a volatile flag that the configure
 * or deconfigure listener clears, while dialog text raised meanwhile is gathered into a
 * ConfigMessage. DSAppConfig takes the connection, core and a copy of that message from a DSApp,
 * and DSDialog turns them into an error dialog that can offer detected connections to pick.
 * createETWarningDialog fills ETWarningDialog's static fields before constructing it, because its
 * constructor reads them.
 */
package com.ti.dvt.energytrace.views;

import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.cce.CCEPropertiesEngine;
import com.ti.debug.engine.dialogs.IBaseDialog;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;
import com.ti.debug.properties.IDebugProperties;
import com.ti.debug.properties.IDebugPropertiesManager;
import com.ti.debug.properties.INumericProperty;
import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.uia.Transport;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class DSManager {

	/**
	 * Line separator used throughout the dialog texts; two in a row give a blank line between
	 * paragraphs.
	 */
	static String CR = "\r\n";
	static String tab = "    ";
	/**
	 * Fallback texts that DSDialog uses when neither the config nor the caller supplies a message
	 * or a suggestion.
	 */
	static String defaultMsg = "Error communicating EnergyTrace pod.";
	static String defaultSuggestion = "Please check configuration in preferences and physical connection.";

	/** The device configuration used to launch a debug server application */
	public static class DSAppConfig {
		/**
		 * Every field starts as null until a constructor or setter assigns it.
		 */
		String ccxml = null;
		String connection = null; // MSP-FET or XDS110
		String core = null; // Core_0
		Integer voltage = null;
		/**
		 * DSDialog reads the title and messages from this when it is given a config, so it must be
		 * non-null in that case.
		 */
		ConfigMessage configMessage = null;

		public DSAppConfig(String ccxml) {
			this.ccxml = ccxml;
		}

		public DSAppConfig(String ccxml, String connection, String core, Integer voltage) {
			this.ccxml = ccxml;
			setConnection(connection);
			setCore(core);
			setVoltage(voltage);
		}

		public String getConnection() {
			return connection;
		}

		public void setConnection(String connection) {
			this.connection = connection;
		}

		public String getCore() {
			return core;
		}

		public void setCore(String core) {
			this.core = core;
		}

		public Integer getVoltage() {
			return voltage;
		}

		public void setVoltage(Integer voltage) {
			this.voltage = voltage;
		}

		public String getCcxml() {
			return ccxml;
		}

		public void setCcxml(String ccxml) {
			this.ccxml = ccxml;
		}

		public ConfigMessage getConfigMessage() {
			return configMessage;
		}

		public void setConfigMessage(ConfigMessage configMessage) {
			this.configMessage = configMessage;
		}

		/**
		 * Copies the message snapshot even when no application is held, then takes the connection
		 * and core from the first board and its first task. For example, a board named "X" with a
		 * task "Core_0" gives connection "X" and core "Core_0", which launch would join as
		 * "X/Core_0".
		 */
		public void set(DSApp ds) {
			if (ds == null) {
				return;
			}
			// Cloned because DSApp.reset() clears its message object in place; sharing it would
			// blank this config's copy on the next launch.
			configMessage = ds.configMessage.clone();
			if (ds.app == null) {
				return;
			}

			assert (ds.app.getDspBoards().getCount() == 1);
			// Keeps the indexing below from running when assertions are disabled and no board
			// exists; core and connection stay unchanged.
			if (ds.app.getDspBoards().getCount() < 1) {
				return;
			}

			core = ds.app.getDspBoards().getItem(0).getDspTasks().getItem(0).getName();
			connection = ds.app.getDspBoards().getItem(0).getName();
		}
	}

	/** The active device configuration */
	public static class DSApp {
		/**
		 * Non-null only between launch and terminate, and only if configuration succeeded; launch
		 * clears it on failure.
		 */
		IApplication app = null;
		/**
		 * The listeners are built once in the constructor, so the same instance that launch adds
		 * is the one it later removes.
		 */
		IObjectEventListener<IBaseDialog> dialogListener = null;
		IObjectEventListener<IApplication.InitializationException> configureListener = null;
		ISimpleEventListener deconfigureListener = null;

		ConfigMessage configMessage = null;
		/**
		 * Volatile so that a clear made by a listener callback on another thread is seen by the
		 * polling loop in waitConfig.
		 */
		volatile boolean configuring = false;

		public DSApp() {
			configMessage = new ConfigMessage();

			dialogListener = new IObjectEventListener<IBaseDialog>() {
				@Override
				public void onEvent(IBaseDialog dialog) {
					if(configMessage == null)
						configMessage = new ConfigMessage();
					
					configMessage.set(dialog);
				}
			};

			configureListener = new IObjectEventListener<IApplication.InitializationException>() {
				@Override
				public void onEvent(IApplication.InitializationException exception) {
					// Clearing the flag first ends the caller's wait even if building the warning
					// text below fails. Warnings ["a", "b"] become "a\n\nb"; with a null list the
					// long message is left as it was.
					configuring = false;

					List<String> warnings = exception.getWarnings();
					if (warnings != null) {
						StringBuilder message = new StringBuilder();
						Iterator<String> it = warnings.iterator();
						while (it.hasNext()) {
							message.append(it.next());
							if (it.hasNext())
								message.append("\n\n");
						}
						configMessage.setLongMessage(message.toString());
					}
				}			
			};

			deconfigureListener = new ISimpleEventListener() {
				@Override
				public void onEvent() {
					configuring = false;
				}
			};
		}

		/**
		 * Clears the existing message object rather than replacing it, so any holder of the same
		 * reference also sees empty text.
		 */
		void reset() {
			app = null;
			configuring = false;

			if (configMessage != null)
				configMessage.reset();
		}

		public boolean isConfigured() {
			if (app == null)
				return false;
			
			return app.isConfigured();
		}

		/**
		 * Polls every 200 ms until a listener clears the flag and returns false. It returns true
		 * once more than 30 000 ms have passed since timeStart, and the flag is left set in that
		 * case. Because callers take timeStart before starting the operation, the 30 s also covers
		 * the configure or deconfigure call itself.
		 */
		boolean waitConfig(long timeStart) {
			
			long timeout = 30000; // 30s
			
			while (configuring) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}

				long timeCurrent = System.currentTimeMillis();
				long elapsed = timeCurrent - timeStart;
				if (elapsed > timeout) {
					assert (false);
					return true;
				}
			}
			
			return false;	
		}

		public ConfigMessage getConfigMessage() {
			return configMessage;
		}

		/**
		 * Returns null when the engine cannot be created; the exception is not passed on.
		 */
		private IDebugPropertiesManager createDebugPropertiesManager() {
			IDebugPropertiesManager mgr = null;
			try {
				mgr = CCEPropertiesEngine.createInstance();
			} catch (Exception e) {
				assert(false);
			}
			return mgr;
		}
		
		/**
		 * Expects an engine that is not yet configured, and blocks the calling thread for up to
		 * about 30 s. Afterwards app is either a configured engine or null, and configMessage
		 * holds whatever dialogs and warnings were raised.
		 */
		public void launch(String ccxml, String connection, String core, Integer voltage) {

			reset();
			app = Transport.getDebugEngine();

			assert (app != null);
			if (app == null) {
				configMessage.setLongMessage("Debug server error.");
				return;
			}

			assert (!app.isConfigured()); // we already checked before we get here.
			
			// The voltage is only written when voltage, connection and core are all given. The
			// properties are looked up under "connection/core", for example "X/Core_0", of type
			// and part number "MSP430".
			if (voltage != null && connection != null && core != null) {
				IDebugPropertiesManager mgr = createDebugPropertiesManager();
				String target = connection + "/" + core;
				String type = "MSP430";
				HashMap<String, String> attrMap = new HashMap<String, String>();
				attrMap.put("partnum", "MSP430");
				IDebugProperties props = mgr.getDebugPropertiesWithAttribute(target , type, attrMap);
				INumericProperty prop = (INumericProperty) props.getProperty("TargetVoltage");
				assert (prop != null);
				if (prop != null)
					prop.setCurValue(voltage);
			}

			// collect the messages of dialogs raised while configuring
			app.onMessageDialog().addIObjectEventListener(dialogListener);

			// The flag is raised before configure is called. If a listener fired during that call,
			// setting the flag afterwards would overwrite its clear, and the loop would run until
			// the timeout.
			long timeStart = System.currentTimeMillis();
			configuring = true;
			app.configure(ccxml, configureListener);
			boolean timeout = waitConfig(timeStart);
			// Removed only after the wait, so dialogs raised while configuring are captured; it is
			// removed even when the wait timed out.
			app.onMessageDialog().removeIObjectEventListener(dialogListener);
			
			// A failed configuration drops the engine, so isConfigured() on this object then
			// returns false.
			if(!app.isConfigured()) {
				app = null;
			}
			assert (!timeout);
		}

		/**
		 * Mirrors launch: it raises the flag, starts deconfiguration and waits up to 30 s for the
		 * deconfigure listener. The engine reference is dropped whether or not the wait timed out.
		 */
		public void terminate() {
			
			assert(app != null);
			if(app == null)
				return;
			
			assert(app.isConfigured());
			
			 long timeStart = System.currentTimeMillis();
			 configuring = true;
			 app.deConfigure(deconfigureListener);
			 boolean timeout = waitConfig(timeStart);
				 
			assert(!app.isConfigured());
			app = null;
			assert (!timeout);
		}

	}

	/**
	 * The strings start as empty rather than null, so isEmpty can call methods on them right after
	 * construction or reset.
	 */
	public static class ConfigMessage {

		String title = "";
		String icon = "";
		String message = "";
		String longMessage = "";

		public void reset() {
			title = "";
			icon = "";
			message = "";
			longMessage = "";
		}

		/**
		 * Copies the title, message and icon name of a raised dialog. The long message is not
		 * touched; the configure listener fills it separately from warnings.
		 */
		public void set(IBaseDialog dialog) {
			if(dialog == null)
				return;
			
			title = dialog.getTitle();
			message = dialog.getMessage();
			icon = dialog.getIcon().name();
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getIcon() {
			return icon;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public String getLongMessage() {
			return longMessage;
		}

		public void setLongMessage(String msg) {
			this.longMessage = msg;
		}

		/**
		 * Counts as empty when both message and longMessage are empty; the title and icon are
		 * ignored.
		 */
		boolean isEmpty() {
			if (message.isEmpty() && longMessage.isEmpty())
				return true;

			return false;
		}

		/**
		 * Builds a new instance through copy; the strings themselves are shared, which is harmless
		 * because Java strings cannot change.
		 */
		@Override
		public ConfigMessage clone() {
			ConfigMessage newObj = new ConfigMessage();
			newObj.copy(this);
			return newObj;
		}
		
		public void copy(ConfigMessage src) {
			title = src.title;
			message = src.message;
			longMessage = src.longMessage;
			icon = src.icon;
		}

	}

	static public DSDialog createDSDialog(DSAppConfig dsAppCfg, String message, String suggestion, String[] detected) {

		return new DSDialog(dsAppCfg, message, suggestion, detected);
	}

	/**
	 * Error dialog parented to the active shell. selectedIdx stays -1 unless OK is pressed while
	 * the detected-connections combo exists.
	 */
	static public class DSDialog extends Dialog {

		DSAppConfig dsAppCfg = null;
		String message = null;
		String suggestion = null;
		String[] detected = null;
		int selectedIdx = -1;

		String reminderMsg = "(Default connection type (MSP-FET/XDS110) can be specified under"
				+ " Window > Preferences > Code Composer Studio > Advanced Tools > EnergyTrace Technology > Target Connection)";

		DSDialog(DSAppConfig dsAppCfg, String message, String suggestion, String[] detected) {
			super(PlatformUI.getWorkbench().getDisplay().getActiveShell());

			int style = getShellStyle();
			style = style ^ SWT.CLOSE;
			// Adds the resize style so the user can enlarge the fixed-size message box.
			style = style | SWT.RESIZE;
			setShellStyle(style);

			this.dsAppCfg = dsAppCfg;
			this.suggestion = suggestion;
			this.message = message;
			this.detected = detected;
		}

		@Override
		protected Button createButton(Composite parent, int id, String label,
				boolean defaultButton) {
			// With no detected connections there is nothing to choose, so Cancel is omitted and
			// only OK remains.
			if(id == IDialogConstants.CANCEL_ID) {
				if (detected == null || detected.length == 0) {
					return null;
				} 
			}
			return super.createButton(parent, id, label, defaultButton);
		}

		/**
		 * Created only when detected is non-empty; okPressed checks it for null.
		 */
		Combo comboDetected = null;

		@Override
		protected Control createDialogArea(Composite parent) {

			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(2, false);
			layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
			layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
			composite.setLayout(layout);
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));

			Label imageLabel = new Label(composite, SWT.NONE);
			Image image = getImage();

			image.setBackground(imageLabel.getBackground());
			imageLabel.setImage(image);

			imageLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

			// In the two-column grid the icon and this text box form the first row. The optional
			// rows below put an empty label in the left column, so the caption and combo line up
			// under the text.
			Text messageBox = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			GridData gd = new GridData(GridData.FILL_BOTH);

			// A fixed hint of 120 by 400 pixels gives the box the same initial size everywhere.
			gd.heightHint = 120; // different default sizes depend on OS, we show
									// the same on all OS
			gd.widthHint = 400;

			if (detected != null && detected.length > 0) {
				new Label(composite, SWT.NONE);
				Label labelDetected = new Label(composite, SWT.NONE);
				labelDetected.setText("Detected connections:");

				new Label(composite, SWT.NONE);

				comboDetected = new Combo(composite, SWT.NONE);
				comboDetected.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

				for (String ditem : detected) {
					comboDetected.add(ditem);
				}

				// Preselecting the first entry means pressing OK without touching the combo
				// returns index 0.
				comboDetected.select(0);
				// The caller's suggestion is replaced so the text points the user at the combo.
				suggestion = "Do you want to use detected connection below?";
			}

			messageBox.setLayoutData(gd);

			String title = Activator.ProductNameTM;
			String message = "";
			
			// Without a config, the title is the product name plus the runtime connection and
			// device names, for example "Product - CONN/DEV", and the body is the default error
			// text.
			if(dsAppCfg == null) {
				// we do not have an app (ds) config yet.
				title += " - ";
				title += Activator.getDefault().getRuntimeParameter().getTargetConnection().name();
				title += "/";
				title += Activator.getDefault().getRuntimeParameter().getTargetDevice().name();
				
				message += defaultMsg;
			} else {
				// we have an app (ds) config.
				String _title = dsAppCfg.configMessage.getTitle();
				if (_title != null && !_title.isEmpty()) {
					title += (" - " + _title);
				}
	
				String _msg = dsAppCfg.configMessage.getMessage();
				// Falls back to the long message, which the configure listener builds from
				// warnings.
				if (_msg == null || _msg.isEmpty()) { // this is a pretty long message
					_msg = dsAppCfg.configMessage.getLongMessage();
				}
	
				if (_msg != null && !_msg.isEmpty()) {
					String lcMsg = _msg.toLowerCase();
					int idx = lcMsg.indexOf("click");
					// The check uses idx > 0, so a message that begins with "click" is kept whole.
					// For example, "Failed. Click OK" matches at index 8 in the lower-cased copy
					// and becomes "Failed. ".
					if (idx > 0) { // drop the "click ..." instructions at the end of the message
						_msg = _msg.substring(0, idx);
					}
	
					// This pair of phrases in the message is turned into a hint that support for
					// that device family is not installed.
					if(_msg.contains("The primary document entity could not be opened") && _msg.contains("TIMSP430-USB")) {
						_msg = "MSP430 EnergyTrace support is not installed in this copy of CCS. "+CR+
									"If you are using MSP430 devices, please re-run the installer and add MSP430 support."+CR+
									"If you are using other device, change the default connection type in Preferences, see below.";
					}
					
				} else {
					// The constructor's message is only used when the config carries no text. The
					// local variable named message hides this field, hence the this. prefix.
					if (this.message != null && !this.message.isEmpty()) {
						_msg = this.message;
					} else {
						_msg = defaultMsg;
					}
				}
				message += _msg;
			}

			// Final layout: the message, a blank line, the suggestion, and then, after another
			// blank line, the reminder about preferences.
			message += CR;
			message += CR;

			if (suggestion != null && !suggestion.isEmpty()) {
				message += suggestion;
			} else {
				message += defaultSuggestion;
			}

			if (reminderMsg != null && !reminderMsg.isEmpty()) {
				message += CR;
				message += CR;
				message += reminderMsg;
			}

			getShell().setText(title);
			messageBox.setText(message);
			applyDialogFont(composite);
			return composite;
		}

		@Override
		protected void okPressed() {
			// The index must be read before super.okPressed() closes the dialog and disposes the
			// combo.
			if (comboDetected != null) {
				selectedIdx = comboDetected.getSelectionIndex();
			}
			super.okPressed();
		}

		/**
		 * Display.getCurrent() is only non-null on the UI thread, so the dialog area must be built
		 * there. System images belong to the display and are not disposed here.
		 */
		private Image getImage() {
			return Display.getCurrent().getSystemImage(SWT.ICON_ERROR);
		}

		public int getSelectedIdx() {
			return selectedIdx;
		}

		@Override
		public int open() {
			return super.open();
		}
	}

	static public Dialog createETWarningDialog() {
		
		// check the preference setting, do not show the dialog if the user chose not to see it again.
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Returns null, showing nothing, when the value stored under the toggle's preference key
		// is "always".
		String prefValue = store.getString(ETWarningDialog.prefKey);
		if("always".compareTo(prefValue) == 0)
			return null;
		
		IWorkbenchWindow wbWin = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if(wbWin == null)
			return null;
		
		// These statics must be assigned before the constructor runs, because its super() call
		// reads them; each call overwrites the previous values.
		ETWarningDialog.shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		
		ETWarningDialog.dialogTitle = Activator.ProductNameTM+" Stand-alone Measurement Mode";
		
		String message = "";
		
		message += "Acme\u0092s EnergyTrace Technology uses analog energy measurement to determine the energy ";
		message += "consumption of an application. This capability is available for all MSPxxx and most ";
		message += "CortexM based microcontrollers when using MSP-FET or XDS110 emulators in CCS. ";
		message += CR;
		message += "The Stand-alone measurement allows CCS to collect the application\u0092s energy usage, ";
		message += "without starting the debugger or downloading anything to the target. If you wish to ";
		message += "download your program or perform other debugging steps along with power profiling - ";
		message += "you should run EnergyTrace while in a CCS Debug session. ";
		message += CR;
		message += CR;
		message += "Using EnergyTrace stand-alone mode:";
		message += CR;
		message +=  "1. Invoking EnergyTrace from the CCS Edit perspective causes it to run in the stand-alone ";
		message += "mode. This can be entered by clicking the EnergyTrace\u0099 Technology toolbar icon. ";
		message += "When the EnergyTrace window appears, click the green arrow on its toolbar to start ";
		message += "measuring energy usage. ";
		message += CR;
		message += "2. After the measurement is complete, save the energy measurement data and then close the ";
		message += "EnergyTrace window. Closing the window will return you back to the Edit perspective. ";
		message += CR;
		message += CR;
		
		// The whole text is assembled before the dialog is constructed, since the constructor
		// passes this field to the superclass.
		ETWarningDialog.message = message;

		return new ETWarningDialog();
	}

	/**
	 * Information dialog with Proceed and Cancel buttons and an unchecked toggle. Default index 1
	 * makes Cancel the default button. The preference store and key passed in the constructor let
	 * the superclass save the toggle choice that createETWarningDialog checks.
	 */
	static class ETWarningDialog extends MessageDialogWithToggle {
		
		static Shell shell = null;
		static String dialogTitle = null;
		static Image image = null;
		static String message = null;
		static int dialogImageType = MessageDialog.INFORMATION;
		static String[]dialogButtonLabels = {IDialogConstants.PROCEED_LABEL, IDialogConstants.CANCEL_LABEL};
		static int defaultIndex = 1;
		static String toggleMessage = "Do not show this message again";
		static boolean toggleState = false;
		static String prefKey = "DontShowETonlyMessage";
		
		
		public ETWarningDialog() {
						
			super(shell,
					dialogTitle,
					image,
					message, 
					dialogImageType, 
					dialogButtonLabels,
					defaultIndex,
					toggleMessage,
					toggleState);

			setPrefStore(Activator.getDefault().getPreferenceStore());
			setPrefKey(prefKey);
		}
		
		@Override
		protected Control createMessageArea(Composite composite) {
			// Adds two link rows below the standard message. Each link's href arrives as
			// event.text and is opened in the external browser; any exception is dropped, so a
			// link that cannot be opened does nothing.
			Composite messageArea = (Composite) super.createMessageArea(composite);
			
			// opens the clicked link in the external browser
			Listener linkListener = new Listener() {
				public void handleEvent(Event event) {
					

					IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
					if (browserSupport != null) {
						try {
							IWebBrowser browser = browserSupport.getExternalBrowser();
							browser.openURL(new URL(event.text));
						} catch (Exception e) {
						}

					}
				}
			};
			
			// An empty label is placed in the message area before each link.
			new Label(messageArea, SWT.NONE);
			Link link = new Link(composite, SWT.NONE);
			link.setText("For further details about EnergyTrace and how to use it, please refer to\n" +
						 "<a href=\"http://www.vendor.example/lit/pdf/slau157\">CCS for MSP430</a> and " +
						 "<a href=\"http://www.vendor.example/lit/pdf/slau575\">CCS for MSP432</a> User Guides");
			link.addListener(SWT.Selection, linkListener);
			
			new Label(messageArea, SWT.NONE);
			Link link2 = new Link(composite, SWT.NONE);
			link2.setText("For a list of supported hardware tools, please refer to: " +
						  "<a href=\"http://www.vendor.example/energytrace\">MSP EnergyTrace Technology</a>");
			link2.addListener(SWT.Selection, linkListener);
		
			return messageArea;
		}
		
		@Override
		protected void buttonPressed(int buttonId) {
			// Only delegates to the superclass, which closes the dialog and saves the toggle state
			// into the preference store.
			super.buttonPressed(buttonId);
		}
		
		
	}
	
}
