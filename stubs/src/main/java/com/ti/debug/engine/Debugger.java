// Stand-in for the debugger's debug server: one board and one CPU, both named by the target
// configuration (.ccxml), connected only when the configuration's probe is the one attached.
package com.ti.debug.engine;

import com.ti.debug.engine.datastream.IStreamFactory;
import com.ti.debug.engine.datastream.ProbeStream;
import com.ti.debug.engine.dialogs.IBaseDialog;
import com.ti.debug.engine.events.ObjectEvent;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEventListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The target configuration is a small XML file:
 * {@code <configuration><connection name=".."/><board name=".."/><cpu name=".." family=".." subfamily=".." device=".."/></configuration>}.
 * Settings: energytrace.stub.probe (connection name of the attached probe), energytrace.stub.device
 * (device description with the JSTATE register, see {@link DeviceDescription}).
 */
public class Debugger implements IApplication {

	public static final String PROBE_PROPERTY = "energytrace.stub.probe";
	public static final String DEFAULT_PROBE = "Texas Instruments XDS110 USB Debug Probe";
	public static final String DEVICE_PROPERTY = "energytrace.stub.device";

	private static final Debugger INSTANCE = new Debugger();

	/** Told when a debugger user halts the target (the stand-in IDE reports it as a CPU event). */
	public static volatile Runnable haltListener;

	private final ObjectEvent<IBaseDialog> messageDialog = new ObjectEvent<>();
	private volatile Board board;

	public static Debugger getDefault() {
		return INSTANCE;
	}

	@Override
	public boolean isConfigured() {
		return board != null;
	}

	@Override
	public synchronized void configure(String ccxml, IObjectEventListener<InitializationException> listener) {
		List<String> warnings = null;
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(ccxml)).getDocumentElement();
			String connection = attr(root, "connection", "name");
			String probe = System.getProperty(PROBE_PROPERTY, DEFAULT_PROBE);
			if (!connection.equals(probe))
				throw new IOException("The debug probe " + connection + " was not found. Check the USB connection of the probe.");
			Element cpu = (Element) root.getElementsByTagName("cpu").item(0);
			DeviceDescription device = DeviceDescription.load(new File(System.getProperty(DEVICE_PROPERTY, "stubs/data/device.txt")));
			board = new Board(connection, attr(root, "board", "name"), cpu.getAttribute("name"),
					cpu.getAttribute("family"), cpu.getAttribute("subfamily"), device);
		} catch (Exception e) {
			board = null;
			String message = e.getMessage() != null ? e.getMessage() : e.toString();
			warnings = List.of(message);
			messageDialog.fire(new Dialog("Error connecting to the target", message));
		}
		if (listener != null)
			listener.onEvent(new InitializationException(warnings));
	}

	private static String attr(Element root, String tag, String name) throws IOException {
		Element e = (Element) root.getElementsByTagName(tag).item(0);
		if (e == null || e.getAttribute(name).isEmpty())
			throw new IOException("Invalid target configuration: no " + tag + " " + name);
		return e.getAttribute(name);
	}

	@Override
	public synchronized void deConfigure(ISimpleEventListener listener) {
		board = null;
		if (listener != null)
			listener.onEvent();
	}

	@Override
	public IDspBoards getDspBoards() {
		Board b = board;
		return new IDspBoards() {
			@Override
			public int getCount() {
				return b == null ? 0 : 1;
			}

			@Override
			public IDspBoard getItem(int index) {
				return b;
			}
		};
	}

	@Override
	public ObjectEvent<IBaseDialog> onMessageDialog() {
		return messageDialog;
	}

	/** The board of the current configuration, or null. */
	public Board getBoard() {
		return board;
	}

	private record Dialog(String getTitle, String getMessage) implements IBaseDialog {
		@Override
		public Icon getIcon() {
			return Icon.ERROR;
		}
	}

	/** The board: a connection to the probe, with its one CPU. */
	public static class Board implements IDspBoard, IDspTasks {
		private final String connection;
		private final String name;
		private final Task task;

		Board(String connection, String name, String cpu, String family, String subFamily, DeviceDescription device) {
			this.connection = connection;
			this.name = name;
			this.task = new Task(this, cpu, family, subFamily, device);
		}

		@Override
		public String getName() {
			return name;
		}

		/** Connection (probe) name of the target configuration. */
		public String getConnection() {
			return connection;
		}

		public Task getTask() {
			return task;
		}

		@Override
		public IDspTasks getDspTasks() {
			return this;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public IDspTask getItem(int index) {
			return index == 0 ? task : null;
		}
	}

	/** The CPU: execution state, registers from the device description and the probe's stream. */
	public static class Task implements IDspTask, IDspUser, ITargetState, IRegisterServer, IStreamFactory {
		private final Board board;
		private final String name;
		private final String family;
		private final String subFamily;
		private final DeviceDescription device;
		private volatile ExecutionState state = ExecutionState.RUNNING;

		Task(Board board, String name, String family, String subFamily, DeviceDescription device) {
			this.board = board;
			this.name = name;
			this.family = family;
			this.subFamily = subFamily;
			this.device = device;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getFullPathName() {
			return board.getName() + "/" + name;
		}

		public String getFamily() {
			return family;
		}

		public String getSubFamily() {
			return subFamily;
		}

		@Override
		public IDspUser createDspUser() {
			return this;
		}

		@Override
		public ITargetState getTargetState() {
			return this;
		}

		@Override
		public ExecutionState getExecutionState() {
			return state;
		}

		public void setExecutionState(ExecutionState state) {
			this.state = state;
		}

		@Override
		public void halt() {
			state = ExecutionState.HALTED;
			Runnable listener = haltListener;
			if (listener != null)
				listener.run();
		}

		@Override
		public IRegisterServer getRegisterServer() {
			return this;
		}

		@Override
		public IRegister findRegisterByName(String name) {
			return device.findRegister(name);
		}

		@Override
		public IStreamFactory getStreamFactory() {
			return this;
		}

		/**
		 * The config starts with the capture mode (little-endian int): 0 current/voltage/energy
		 * records, 1 and 2 records with the device state too; the device-state modes need a JSTATE
		 * register in the device description.
		 */
		@Override
		public InputStream getGTIInputStream(byte[] config) throws IOException {
			if (config == null || config.length < 4)
				throw new IOException("Invalid EnergyTrace stream configuration.");
			int mode = ByteBuffer.wrap(config).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
			if (mode < 0 || mode > 2)
				throw new IOException("EnergyTrace mode " + mode + " is not supported by the debug probe.");
			boolean withState = mode != 0;
			if (withState && !device.hasJState())
				throw new IOException("EnergyTrace++ (device state) is not supported by the device.");
			return ProbeStream.open(withState);
		}
	}
}
