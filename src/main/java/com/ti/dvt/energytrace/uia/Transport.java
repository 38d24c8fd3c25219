/*
 * Bridges a UIA host session to the EnergyTrace data stream of a debugger task. The factory builds
 * Transport instances, and they all share one static TransferAgent that holds the capture
 * settings, the registered transports, the open streams and the single reader thread. Control
 * messages written to a transport go to TransferAgent.newMessage: START_TX starts or resumes a
 * ReaderThread, STOP_TX pauses it, and each parsed message gets an ACK when a receiver is
 * registered. The reader pulls whole records from the DataOnly transport's ETStream, puts an event
 * header and a packet header in front of each block, and writes it to the receivers registered
 * under the source address and under -1. While no reader runs, a stream kept open in the
 * background is watched by a timer task that throws away bytes nobody reads, and the static
 * onStarting, onStarted and onHalt hooks tell that task when a run begins and ends.
 */
package com.ti.dvt.energytrace.uia;

import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.IDspBoard;
import com.ti.debug.engine.IDspBoards;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspTasks;
import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.IRegister;
import com.ti.debug.engine.ITargetState;
import com.ti.debug.engine.datastream.IStreamFactory;
import com.ti.dvt.ccstudioideadapter.CCStudioIDEAdapter;
import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.uia.host.config.SessionManager;
import com.ti.uia.host.core.AbstractMessage;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EvtRecHeader;
import com.ti.uia.host.core.IFactory;
import com.ti.uia.host.core.ITransportAdaptor;
import com.ti.uia.host.core.ITransportAdaptorFactory;
import com.ti.uia.host.core.Session;
import com.ti.uia.host.core.UAMsgHeader;
import com.ti.uia.host.decoder.TargetDecoder;
import com.ti.uia.host.decoder.TargetEncoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * Each instance is one endpoint's view of the shared static agent. Its own state is its receivers,
 * its sequence counter and, for a DataOnly port, the stream it owns.
 */
public class Transport implements ITransportAdaptor{
	
	/**
	 * Set as a side effect of TransferAgent.setCallbackMode. When true, a DataOnly transport opens
	 * its stream at construction, and the reader leaves the stream open at shutdown so the
	 * watchdog can drain it between runs.
	 */
	public static boolean opBackgroundStream = false;

    /**
     * One agent for the whole process: every Transport, every static hook and every reader thread
     * reads and changes this same object.
     */
    static TransferAgent transferAgent = new TransferAgent();

    /**
     * Name of the transport.
     */
    String name;

    /**
     * Name of the debugger-IDSPtask (in CCS core) to connect with
     */
    String debuggerTask;

    /**
     * IDspTask of debugger-task
     */
    IDspTask dspTask = null;

    /**
     * Created from dspTask in the constructor and used only to halt the target; it stays null when
     * no debugger task matched, and haltTarget then does nothing.
     */
    IDspUser dspUser = null;

    /**
     * portType defines the nature of the connection that this instance is made under.
     */
    PortType portType = PortType.Default;

    /**
     * List of receivers who want to hear when this transport receives something.
     */
    TreeMap<Integer, ArrayList<TransportOutputStream>> receivers = new TreeMap<Integer, ArrayList<TransportOutputStream>>();

    /**
     * static name for this transport
     */
    static String TRANSPORT_POWERTRACE = "ENERGY_TRACE";

    /**
     * Built lazily by getFactory, so registerFactory and any later caller get the same instance.
     */
    static TransportFactory transportFactory = null;

    /**
     * Stored by setTargetCodec; no other code shown here reads dec or enc.
     */
    TargetDecoder dec = null;
    TargetEncoder enc = null;

    /**
     * Sequence number of the event packets. The reader thread stamps it into each packet header
     * and then adds one, so it counts the blocks this transport has delivered.
     */
    int seqNum = 0;

    /**
     * Cached by getDebugEngine. It stays null, and the lookup is retried on the next call, while
     * the IDE adapter throws.
     */
    static IApplication debugEngine = null;


    /**
     * returns the current mode. 
     * @return
     */

    public static ETMode getMode() {
        // Delegates to the shared agent, so all transports see one capture mode.
        return transferAgent.getMode();
    }


    public static void setMode(ETMode mode) {
        transferAgent.setMode(mode);
    }

    /**
     * Holds the hard capture period in microseconds; 0 means the reader runs without a time limit.
     */
    static EngConfig engConfig = new EngConfig();

    public static void onStarting() {
        // The current period is read as the argument before the overload resets it, so a period
        // set earlier through getEngConfig survives: 5000 is passed in, reset to 0, then set back
        // to 5000.
        onStarting(engConfig.hardCapturePerioduS);
    }

    /**
     * notify before data transfer thread is created.
     *
     * @param (optional) max capture period in micro sec, 0 for no limit.
     */
    public static void onStarting(long capPerioduS) {
        // Reset first so a period of 0 or less clears any limit left from an earlier run instead
        // of keeping it.
        engConfig.resetHardCapturePeriod();

        if (capPerioduS > 0) {
            engConfig.setHardCapturePeriod(capPerioduS);
        }

        if (transferAgent == null)
            return;

        // Marks each watchdog as "starting" so it stops discarding bytes in the gap before the
        // reader thread is actually running.
        for (ETStream stream : transferAgent.etStreams) {
            if (stream.watchDogTask != null) {
                stream.watchDogTask.onDataThreadStarting();
            }
        }
    }

    /**
     * notifty after data transfer thread has started.
     */
    public static void onStarted() {

        if (transferAgent == null)
            return;

        // Clears the starting flag once the reader is up; from then on the watchdog holds off only
        // while isDataThreadRunning is true.
        for (ETStream stream : transferAgent.etStreams) {
            if (stream.watchDogTask != null) {
                stream.watchDogTask.onDataThreadStarted();
            }
        }
    }

    /**
     * Notify called after the data transfer thread has halted.
     */
    public static void onHalt() {
        // Each watchdog's flush drops whatever sits unread in its stream, but only if the reader
        // thread is no longer running.
        if (transferAgent != null) {
            for (ETStream stream : transferAgent.etStreams) {
                if (stream.watchDogTask != null) {
                    stream.watchDogTask.flush();
                }
            }
        }

        // The hard period therefore lasts one run: onHalt clears it, and the next onStarting sets
        // it again only if asked.
        engConfig.resetHardCapturePeriod();
    }


    /**
     * Get the recorded stream errors
     *
     * @return stack of recorded exception message in the reverse chronological order
     */
    public static Stack<String> getStreamErrors() {
        // Returns the agent's live stack rather than a copy, so openETstream and the reader thread
        // can clear or push entries while the caller holds it.
        return transferAgent.streamErrors;
    }

    /**
     * manage the callback function for binary data
     *
     * @param mode
     * @see ETCallbackMode
     */
    public static void setcallbackMode(ETCallbackMode mode) {
        // Changing the callback mode also switches opBackgroundStream, which decides whether
        // streams stay open between runs.
        transferAgent.setCallbackMode(mode);
    }

    /**
     * force range in HDR mode.
     */
    public static void setHdrRange(ETRangeHDR range) {
        transferAgent.setHDRRange(range);
    }


    /**
     * set JState extraction format version
     *
     * @param version (3, 5 : MSP432, 4 : LPRF)
     */
    public static void setJStateVer(int ver) {
        // The version number is mapped to an ETJStateFormat by TransferAgent.setJStateVer; an
        // unknown number becomes ET_JSTATE_UNKNOWN.
        transferAgent.setJStateVer(ver);
    }

    /**
     * query this transport name.
     *
     * @return
     */
    static public String getTransportName() {
        return TRANSPORT_POWERTRACE;
    }


    /**
     * returns the factory for creating ET Transport instances, created on first use.
     *
     * @return transport factory
     */
    public static TransportFactory getFactory() {
        // Not synchronized: two threads making their first call at the same moment could each
        // build a factory.
        if (transportFactory == null) {
            transportFactory = new TransportFactory();
        }
        return transportFactory;
    }


    /**
     * static method, registers this transport with a session.
     */
    public static void registerFactory() {
        // Registers under the name ENERGY_TRACE so that a session configured with that transport
        // name asks this factory for its adaptors.
        SessionManager.getDefault().registerTransportAdaptorFactory(getTransportName(), getFactory());
    }


    /**
     * constructor, used by transportFactory
     */
    public Transport(String name, String debuggerTask, PortType portType) {

        this.name = name;
        this.debuggerTask = debuggerTask;
        this.portType = portType;

        // Called for its side effect of caching the engine before findDspTask uses it.
        getDebugEngine();
        // A null debuggerTask picks the first task of the first board; otherwise the first task
        // whose name contains the string is used.
        dspTask = transferAgent.findDspTask(debuggerTask);
        dspUser = dspTask != null ? dspTask.createDspUser() : null;

        // Only a DataOnly port owns an ETStream. Building it registers the stream with the agent
        // so the static hooks reach its watchdog; it is opened now only in background mode, and
        // otherwise the reader's startup opens it.
        if (portType == PortType.DataOnly) {
            etStreamObj = new ETStream(dspTask);
            if (opBackgroundStream)
                etStreamObj.open();
        }

    }


    /**
     * register a receiver of events from this transport.
     */

    public void registerReceiver(int id, TransportOutputStream receiver) {
        // Receivers are grouped by endpoint id. The reader sends to the group under srcAddr and
        // the group under -1, and newMessage expects exactly one id to be present when it sends an
        // ACK.
        ArrayList<TransportOutputStream> endptReceivers = receivers.get(id);
        // First receiver for this id creates the list; adding the same receiver twice is ignored,
        // so it is never written to twice.
        if (endptReceivers == null) {
            endptReceivers = new ArrayList<TransportOutputStream>();
            receivers.put(id, endptReceivers);
        }
        if (endptReceivers.contains(receiver) == false)
            endptReceivers.add(receiver);
    }


    /**
     * unregister
     */
    public void unregisterReceiver(int id, TransportOutputStream receiver) {
        ArrayList<TransportOutputStream> endptReceivers = receivers.get(id);
        if (endptReceivers == null)
            return;
        // An emptied list leaves the map, so it no longer counts as a receiver.
        endptReceivers.remove(receiver);
        if (endptReceivers.isEmpty())
            receivers.remove(id);
    }


    public void write(byte[] buffer) throws IOException {
        // Every buffer is treated as a control message for the shared agent; no data goes to the
        // target from here.
        transferAgent.newMessage(this, buffer);
        return;
    }


    /**
     * Only stores the codec pair.
     */
    public void setTargetCodec(TargetDecoder dec, TargetEncoder enc) {
        this.dec = dec;
        this.enc = enc;
    }


    public void connect() {

        Activator.getLogger().entering(this.getClass().getName(), "connect");

        // Registration is idempotent; the agent ignores a transport that is already in its list.
        transferAgent.registerTransport(this);

        Activator.getLogger().exiting(this.getClass().getName(), "connect");
    }


    public void disconnect() {
        Activator.getLogger().entering(this.getClass().getName(), "disconnect");

        // For a DataOnly transport this also cancels the reader thread and, in background mode,
        // closes the stream.
        transferAgent.unregisterTransport(this);

        Activator.getLogger().exiting(this.getClass().getName(), "disconnect");
    }


    /**
     * Left empty: transfer starts and stops through the START_TX and STOP_TX commands sent to
     * write.
     */
    public void startTransfer() {
    }


    public void stopTransfer() {
    }


    public static IApplication getDebugEngine() {

        // Any exception from the adapter is swallowed, and callers must handle a null engine.
        if (debugEngine == null) {
            try {
                debugEngine = CCStudioIDEAdapter.getCCStudioApplication();
            } catch (Exception e) {
                debugEngine = null;
            }
        }

        return debugEngine;
    }


    /**
     * returns true if the transport reader thread has stopped.
     *
     * @return
     */
    public boolean isDone() {
        // True both before any START_TX has created a reader and after the reader's loop has ended
        // or been cancelled.
        return transferAgent.readerThread == null || transferAgent.readerThread.isStopped();
    }


    /**
     * returns the engineering data file that was used last.
     *
     * @return Engineering data file or null
     */
    public String getEngDataFile() {
        return transferAgent.engDataFile;
    }


    ITargetState.ExecutionState getTargetExecState() {
        if (dspTask == null)
            return null;
        // Null when the constructor found no debugger task, which isTargetHalted treats as not
        // halted.
        return dspTask.getTargetState().getExecutionState();
    }


    boolean isTargetHalted() {
        // Only an explicit HALTED state counts; null and every other state give false.
        ITargetState.ExecutionState state = getTargetExecState();
        if (state != null)
            if (state == ITargetState.ExecutionState.HALTED)
                return true;
        return false;
    }


    /**
     * Has DspTask been availble, i.e. connected true or false.
     */
    public static boolean hasDspTask() {
        // Asks for the first board's first task, so it reports whether any task is configured, not
        // whether a particular named one is.
        IDspTask dspTask = transferAgent.findDspTask(null);
        if (dspTask != null)
            return true;
        return false;
    }


    /**
     * Is the capture mode of hardware currently setting to analog and digital capture
     *
     * @return true if in analog + digital mode otherwise false
     */
    public static boolean isCapAnalogAndDState() {
        // Reflects the mode chosen by the last testConnection(String), not the mode set through
        // setMode.
        return transferAgent.isCapAnalogAndDState();
    }


    /**
     * return IRegister server for the given name for the current target is available
     *
     * @param name name of the register
     * @return access to IRegister service.
     */
    public static IRegister getJStateRegister(String name) {
        IRegister reg = null;
        // Always looks on the first task of the first board, whatever debugger task the transports
        // were made for.
        IDspTask dspTask = transferAgent.findDspTask(null);
        if (dspTask != null) {
            // A null name falls back to the register named JSTATE.
            if (name == null)
                name = "JSTATE";
            reg = dspTask.getRegisterServer().findRegisterByName(name);
        }
        return reg;
    }

    public static EngConfig getEngConfig() {
        return engConfig;
    }

    /**
     * A single shared instance is read by the reader thread on every block and changed by the
     * static hooks on other threads; the field is not volatile.
     */
    public static class EngConfig {
        long hardCapturePerioduS = 0;

        public void setHardCapturePeriod(long microSec) {
            // Zero or negative values turn the limit off rather than being stored.
            if (microSec <= 0) {
                resetHardCapturePeriod();
            } else {
                this.hardCapturePerioduS = microSec;
            }
        }

        public void resetHardCapturePeriod() {
            this.hardCapturePerioduS = 0;
        }
    }


    public static ETMode testConnection(String debuggerTask) {
        // Modes are tried from the richest capture down, and the first that opens a stream wins;
        // capETMode is cleared first so that a failed search leaves it null.
        ETMode[] testModes = {ETMode.ET_PROFILING_ANALOG_DSTATE, ETMode.ET_PROFILING_ANALOG, ETMode.ET_PROFILING_DSTATE,};

        // clear
        transferAgent.capETMode = null;

        // try in order
        for (ETMode mode : testModes) {
            // Each probe really opens and closes a stream on the target; a null result means that
            // mode works.
            String error = testConnection(debuggerTask, mode);
            if (error == null) {
                transferAgent.capETMode = mode;
                return mode; // pick first
            }
        }

        // failed to find suitable mode
        return null;
    }

    /**
     * Serves to verify that the target and the stream reader can support the given EnergyTrace mode.
     *
     * @param debuggerTask name which will map to a CCS Debugger task and a usable stream
     * @param mode         EnergyTrace mode to be tested
     * @return String describe failure reason or when null indicating that test for said mode has passed
     */
    public static String testConnection(String debuggerTask, ETMode mode) {
        String error = null;

        //
        // save current state
        //
        ETMode originalMode = transferAgent.getMode();
        // The mode is swapped in because getConfig builds the stream parameters from the agent's
        // current settings.
        transferAgent.setMode(mode);
        ETCallbackMode originalCallbackMode = transferAgent.getCallbackMode();
        // setCallbackMode also sets opBackgroundStream to true here. Restoring the callback mode
        // below sets it again from the original mode, except for ET_CALLBACKS_DURING_HW_TRIGGER,
        // which leaves the true from this line in place.
        transferAgent.setCallbackMode(ETCallbackMode.ET_CALLBACKS_ONLY_DURING_RUN); // trigger non-blocking stream

        // do test
        InputStream _in = transferAgent.openETstream(debuggerTask);

        // Restored before the result is examined, so the agent's settings are the same whether the
        // probe passed or failed.
        transferAgent.setMode(originalMode);
        transferAgent.setCallbackMode(originalCallbackMode);

        // Success is judged by the open alone; the stream is closed at once, and only an
        // IOException from close turns it into a failure.
        if (_in != null) {
            try {
                _in.close();
            } catch (IOException e) {
                error = e.getMessage();
            }
        } else {
            // openETstream clears the error stack each time it starts, so any entry here comes
            // from this probe. The newest entry is popped and older ones stay on the stack.
            error = transferAgent.hasStreamError() ? transferAgent.popStreamError() : null;
            if (error == null) {
                // build default error dialog message
                RuntimeParameter.EnumMode userMode;
                // The mode is turned into the user-facing mode name for the message; every mode
                // except the two listed cases is reported as Analog.
                switch (mode) {
                    case ET_PROFILING_DSTATE:
                        userMode = RuntimeParameter.EnumMode.Digital;
                        break;
                    case ET_PROFILING_ANALOG_DSTATE:
                        userMode = RuntimeParameter.EnumMode.Analog_PC_PERIF;
                        break;
                    default:
                        userMode = RuntimeParameter.EnumMode.Analog;
                        break;
                }
                error = userMode.getStrId() + " mode is not supported by the device.";
            }
        }
        return error;
    }


    /**
     * get the user friendly name of the connected hardware cpu.
     *
     * @param fullpath (true = "cortexM0/cortex", false="cortex")
     * @return
     */
    public String getCpuName(boolean fullpath) {
        // Uses this transport's dspTask directly, with no check for null.
        String name = null;
        if (fullpath == true)
            name = dspTask.getFullPathName();
        else
            name = dspTask.getName();
        return name;
    }


    public void haltTarget() {
        if (dspUser == null)
            return;

        // Avoids sending a halt to a target that is already halted; a null state counts as not
        // halted, so halt is still sent.
        if (isTargetHalted() == false) {
            dspUser.halt();
        }
    }


    /**
     * ETMode: Capture modes
     */
    public enum ETMode {
        /**
         * The ordinal of each constant goes into the stream configuration as the first word, so
         * the order of these constants must not change.
         */
        ET_PROFILING_ANALOG,
        ET_PROFILING_DSTATE,
        ET_PROFILING_ANALOG_DSTATE,
        ET_EVENT_ANALOG,
        ET_EVENT_DSTATE,
        ET_EVENT_ANALOG_DSTATE
    }

    public enum ETProfilingSamplingFreq {
        /**
         * getConfig always sends the ordinal of ET_PROFILING_10K, which is 4 in this order.
         */
        ET_PROFILING_OFF,
        ET_PROFILING_100,
        ET_PROFILING_1K,
        ET_PROFILING_5K,
        ET_PROFILING_10K,
        ET_PROFILING_50K,
        ET_PROFILING_100K
    }

    public enum ETProfilingDStateRecFormat {
        ET_POWER_MODE_ONLY,
        ET_POWER_MODE_CODE_PROFILING,
        ET_ALL
    }

    public enum ETJStateFormat {
        /**
         * Ordinals go into the third word of the stream configuration; setJStateVer maps version
         * numbers onto these constants.
         */
        ET_JSTATE_UNKNOWN,
        ET_JSTATE_RESERVED1,    // format 1 (kept in reserve)
        ET_JSTATE_RESERVED2,    // format 2 (kept in reserve)
        ET_JSTATE_MSP432,
        ET_JSTATE_LPRF,
    }

    public enum ETCallbackMode {
        /**
         * The ordinal is the fifth configuration word, and the choice also sets opBackgroundStream
         * in TransferAgent.setCallbackMode.
         */
        ET_CALLBACKS_CONTINUOUS,
        ET_CALLBACKS_ONLY_DURING_RUN,
        ET_CALLBACKS_DURING_HW_TRIGGER
    }

    public enum ETFilterMode {
        /**
         * Only one filter exists, and postReadBlock passes data through unchanged for it.
         */
        ET_FILTER_NONE,
    }

    public enum ETRangeHDR {
        /**
         * The ordinal is the fourth configuration word; the agent's default is
         * ET_CURRENT_RANGE_HI.
         */
        ET_CURRENT_RANGE_LO,
        ET_CURRENT_RANGE_HI,
    }

    /**
     * Use to communicate with the ET hardware
     */
    class ETStream {
        /**
         * Non-null means the stream is open: isOpened, flush and the watchdog all test this field.
         */
        BufferedInputStream etInStream = null;
        WatchDogTask watchDogTask = null;


        /**
         * The ETStream uses the enclosing Transport's dspTask in open and resetStream. Adding it
         * to the agent's list lets the static start, started and halt hooks reach its watchdog.
         */
        public ETStream(IDspTask dspTask) {
            transferAgent.addStream(this);
        }


        void open() {

            UIALogger.getLogger().entering(this.getClass().getName(), "open");

            // With no debugger task there is no stream to open, and the ETStream stays closed.
            if (dspTask == null)
                return;

            // Reopening closes the old stream and stops its watchdog first, so two watchdogs never
            // drain one stream.
            if (etInStream != null)
                close();

            // The lock is the enclosing Transport's, shared with close, so the watchdog timer
            // thread closing the stream cannot interleave with an open.
            lock.lock();
            try {
                // Opened with the agent's current mode and callback settings, and the open clears
                // the agent's error stack first.
                InputStream _in = transferAgent.openETstream(dspTask);
                etInStream = new BufferedInputStream(_in);

                // resume watchdog task
                watchDogTask = new WatchDogTask();
                // A TimerTask can be scheduled only once, so each open builds a fresh WatchDogTask
                // instead of restarting the old one.
                watchDogTask.start();

            } catch (RuntimeException expcom) {
                // Only RuntimeException is caught; the message is pushed on the error stack and
                // the stream stays as it was.
                transferAgent.setLastStreamError(expcom);
            }

            UIALogger.getLogger().exiting(this.getClass().getName(), "open");
            lock.unlock();
        }


        void close() {
            // Stops the watchdog before closing the stream, so its timer does not fire against a
            // stream that is going away.
            lock.lock();

            UIALogger.getLogger().entering(this.getClass().getName(), "close");

            // remove the watchdog task
            if (watchDogTask != null) {
                watchDogTask.stop();
                watchDogTask = null;
            }

            // With no stream there is nothing more to do; the lock must still be released on this
            // early exit.
            if (etInStream == null) {
                lock.unlock();
                return;
            }

            // etInStream is set to null in finally, so after close the ETStream reads as closed
            // even when closing threw.
            try {
                etInStream.close();
                etInStream = null;
            } catch (RuntimeException e) {
                // don't care
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                etInStream = null;
            }

            UIALogger.getLogger().exiting(this.getClass().getName(), "close");
            lock.unlock();
        }


        /**
         * Synchronized on the ETStream rather than the Transport lock. The watchdog is paused so
         * it does not measure or skip bytes while the stream is swapped for a fresh one.
         */
        synchronized void resetStream() {
            UIALogger.getLogger().entering(this.getClass().getName(), "resetStream");

            if (!isOpened()) {
                return;
            }

            // pause the watchdog task
            if (watchDogTask != null)
                watchDogTask.setPause(true);

            try {
                // The old stream is closed before the new one is opened from the same task with
                // the current settings.
                etInStream.close();

                InputStream _in = transferAgent.openETstream(dspTask);
                etInStream = new BufferedInputStream(_in);

            } catch (IOException e) {
                assert false;
                // this should never happen since this should be called with a stream that is already opened ok
            }

            // resume the watchdog task
            if (watchDogTask != null)
                watchDogTask.setPause(false);

            UIALogger.getLogger().exiting(this.getClass().getName(), "resetStream");
        }

        /**
         * True whenever etInStream is non-null.
         */
        boolean isOpened() {
            if (etInStream != null)
                return true;
            return false;
        }


        /**
         * Runs on its own Timer thread once per period. While no reader thread is running it skips
         * bytes that have waited a whole period, so the next run starts on fresh data instead of
         * stale buffered samples.
         */
        class WatchDogTask extends TimerTask {

            Timer timer;
            long startTime;
            /**
             * Milliseconds, used both as the first delay and as the repeat interval.
             */
            long period = 1000; // default 1 sec
            boolean pause = false;

            public WatchDogTask() {
                super();
            }


            public WatchDogTask(long period) {
                super();
                this.period = period;
            }


            public void start() {
                UIALogger.getLogger().entering(this.getClass().getName(), "start");

                // Each task gets its own Timer and thread, which stop cancels.
                timer = new Timer("EnergyTrace Transport watchdog");
                startTime = System.currentTimeMillis();
                // The first check comes one period after start, and later checks follow at a fixed
                // delay of one period.
                timer.schedule(this, period, period);
            }


            public void stop() {
                // Pausing first makes a run that is already pending return at once, before the
                // timer is cancelled.
                setPause(true);

                UIALogger.getLogger().entering(this.getClass().getName(), "stop");
                if (timer == null)
                    return;
                timer.cancel();
                timer = null;
            }


            public void setPause(boolean pause) {
                this.pause = pause;
            }


            public boolean isPause() {
                return pause;
            }


            /**
             * False both before any reader exists and after the current reader has ended or been
             * cancelled.
             */
            boolean isDataThreadRunning() {
                if (transferAgent.readerThread == null)
                    return false;
                else if (transferAgent.readerThread.isStopped())
                    return false;
                return true;
            }


            /**
             * Set between onStarting and onStarted so the watchdog leaves the stream alone while a
             * reader is about to take it over.
             */
            boolean dataThreadStarting = false;

            void onDataThreadStarting() {
                dataThreadStarting = true;
            }


            void onDataThreadStarted() {
                dataThreadStarting = false;
            }


            /* flush the buffer of stale data. (i.e. call of stop/halt)
             *
             */
            public void flush() {
                // Called from onHalt: everything available now is skipped, not just what has
                // waited a full period.
                if (etInStream == null)
                    return;

                // A running reader owns the stream's data, so nothing is dropped while it runs.
                if (isDataThreadRunning())
                    return;

                try {
                    // available gives what can be read without blocking, so the skip drops only
                    // what is already buffered.
                    int len = etInStream.available();

                    etInStream.skip(len);

                    UIALogger.getLogger().fine("Watchdag: OnHalt discard : " + len);

                } catch (RuntimeException | IOException expcom) {
                    close();
                }
            }


            /**
             * Each tick either returns early or compares the bytes available now with the count
             * from the previous tick.
             */
            public void run() {
                if (isPause())
                    return;

                // Read before the stream check so that one answer is used for the whole tick.
                boolean dataThreadRunning = isDataThreadRunning();

                //
                // If no stream opened, nothing to discard
                //
                if (etInStream == null)
                    return;

                //
                // If data thread is running or about to start, nothing to discard
                //
                if (dataThreadRunning || dataThreadStarting) {
                    // Just reset last available means no stale data in etInStream
                    lastAvailable = 0;
                    return;
                }
                //
                // if the background data thread is not runing, but the etInStream is opened
                // There must be a stream of stale bytes that we can never get except
                // by some indirect operation.
                //
                // It is assumed that if the CPU is halt, the above running state will be false.
                //
                try {
                    // Example: tick 1 sees 500 bytes and, because lastAvailable is 0, skips
                    // nothing and stores 500. Tick 2 sees 700, which is not fewer than 500, so the
                    // 500 bytes seen one period earlier are skipped and 700 is stored.
                    int available = etInStream.available();

                    //
                    // If not more new samples have arrived, we enter stale-data-discard mode.
                    //
                    if (available >= lastAvailable && lastAvailable > 0) {
                        // discard
                        if (Activator.engineeringLevel > 0) {
                            System.out.println("Watchdog: discard : " + lastAvailable + " from total available : " + available);
                        }

                        UIALogger.getLogger().fine("Watchdog: discard : " + lastAvailable);

                        // Skips only the count seen on the previous tick, so bytes that arrived
                        // since then survive until the next tick.
                        etInStream.skip(lastAvailable);
                    }

                    // The pre-skip count is stored; if the next tick sees fewer bytes than this,
                    // nothing is skipped that time.
                    lastAvailable = available;

                } catch (RuntimeException expcom) {
                    // Any failure to query or skip is recorded on the agent and closes the stream,
                    // which also stops this watchdog.
                    transferAgent.setLastStreamError(expcom);
                    close();
                } catch (IOException ioe) {
                    transferAgent.setLastStreamError(ioe);
                    close();
                }
            }

            // state
            int lastAvailable = 0;

        }
    }

    /**
     * Builds adaptors for the session manager. Every instance shares the static agent, so the
     * factory keeps no state.
     */
    public static class TransportFactory implements ITransportAdaptorFactory {


        public ITransportAdaptor createInstance(
                Session session,
                Endpoint endpoint,
                PortType portType) throws IFactory.FactoryException {

            // A session is required even though the new transport does not keep it.
            if (session == null) {
                throw new IFactory.FactoryException("Cannot create com.ti.dvt.energytrace.uia.Transport with NULL session.");
            }

            // Combined data-and-control ports are refused; DataOnly ports carry events, and the
            // other types shown carry control messages through write.
            if (portType == PortType.DatAndControl) {
                throw new IFactory.UnsupportedTypeException("Cannot create com.ti.dvt.energytrace.uia.Transport for portType = " + portType.toString());
            }

            // create the transport for the endpoint's debugger task.
            //
            String debuggerTask = null;
            // A null endpoint leaves the task name null, which later selects the first task of the
            // first board.
            if (endpoint != null)
                debuggerTask = endpoint.getName();

            return new Transport("EnergyTrace Transport", debuggerTask, portType);
        }
    }

    /**
     * Contract the reader thread relies on: startup once, readBlock repeatedly with a return of 0
     * or less meaning no data yet, then shutdown once.
     */
    interface IStreamReader {

        public void startup() throws IOException;

        public int readBlock(byte[] blk, int offset) throws IOException;

        public void shutdown() throws IOException;
    }

    /**
     * Transport agent. This only know ET detail.
     */
    public static class TransferAgent {

        /**
         * Command ids compared with the header's cmd id in newMessage; only START_TX (7) and
         * STOP_TX (8) change anything, and every parsed command is acknowledged.
         */
        final static int CMD_READ_MASK = 0;
        final static int CMD_WRITE_MASK = CMD_READ_MASK + 1;
        final static int CMD_LOGGER_OFF = CMD_READ_MASK + 2;
        final static int CMD_LOGGER_ON = CMD_READ_MASK + 3;
        final static int CMD_GET_CPU_SPEED = CMD_READ_MASK + 4;
        final static int CMD_LOGGER_RESET = CMD_READ_MASK + 5;
        final static int CMD_CHANGE_PERIOD = CMD_READ_MASK + 6;
        final static int CMD_START_TX = CMD_READ_MASK + 7;
        final static int CMD_STOP_TX = CMD_READ_MASK + 8;
        final static int CMD_LOGGER_OFF_ALL = CMD_READ_MASK + 9;
        final static int CMD_LOGGER_ON_ALL = CMD_READ_MASK + 10;
        final static int CMD_LOGGER_RESET_ALL = CMD_READ_MASK + 11;
        final static int CMD_SNAPSHOT_ALL = CMD_READ_MASK + 12;

        /**
         * Every connected transport, in connection order; getEventTransport picks the event source
         * from this list.
         */
        ArrayList<Transport> transports = new ArrayList<Transport>();
        ReaderThread readerThread = null;                    // ReaderThread instance.
        public long totalReceived = 0;

        /**
         * Source address stamped as the packet sender, and the receiver id the reader delivers to
         * besides -1.
         */
        int srcAddr = 0;

        public String engDataFile = null;    // from engineering mode

        /**
         * Upper bound on samples in one block buffer.
         */
        int maxSamplePerTransfer = 500 * 1000;
        /**
         * Starting value for the worst-case 26-byte record: 500000 * 26 + 128 = 13000128 bytes.
         * initBlock recomputes it for the current mode.
         */
        int maxBlockSize = maxSamplePerTransfer * 26 + 128;

        /**
         * The mode used to build stream parameters and record sizes. Setting it to null through
         * setMode closes every stream.
         */
        ETMode etMode = ETMode.ET_PROFILING_ANALOG_DSTATE;
        /**
         * The mode last found by testConnection(String), kept apart from etMode so later setMode
         * calls do not change it.
         */
        ETMode capETMode = null;

        ETCallbackMode callbackMode = ETCallbackMode.ET_CALLBACKS_ONLY_DURING_RUN;
        ETFilterMode filterMode = ETFilterMode.ET_FILTER_NONE;
        ETRangeHDR hdrRange = ETRangeHDR.ET_CURRENT_RANGE_HI;
        ETJStateFormat jstateFormat = ETJStateFormat.ET_JSTATE_UNKNOWN;
        /**
         * Error messages with the newest on top; each stream open clears it first, and the reader
         * clears it when its loop starts.
         */
        Stack<String> streamErrors = new Stack<String>();

        /**
         * Streams reached by the static hooks and by closeAllStreams; addStream keeps entries
         * unique.
         */
        ArrayList<ETStream> etStreams = new ArrayList<ETStream>();


        /**
         * Get/Set callback mode for binary stream data.
         *
         * @see ETCallbackMode
         */
        public ETCallbackMode getCallbackMode() {
            return callbackMode;
        }


        /**
         * Besides storing the mode, this switches the shared opBackgroundStream flag: continuous
         * turns it off, only-during-run turns it on, and hardware trigger leaves it unchanged.
         */
        public void setCallbackMode(ETCallbackMode callbackMode) {
            this.callbackMode = callbackMode;

            switch (callbackMode) {
                case ET_CALLBACKS_CONTINUOUS:
                    opBackgroundStream = false;
                    break;
                case ET_CALLBACKS_ONLY_DURING_RUN:
                    opBackgroundStream = true;
                    break;
                case ET_CALLBACKS_DURING_HW_TRIGGER:
                    break;
            }
        }


        public ETRangeHDR getHDRRange() {
            return hdrRange;
        }


        /**
         * force range in HDR mode.
         */
        public void setHDRRange(ETRangeHDR range) {
            hdrRange = range;
        }


        /**
         * set JState extraction format version
         *
         * @param version (3, 5 : MSP432, 4 : LPRF)
         */
        public void setJStateVer(int ver) {
            // Versions 3 and 5 share one format. Any value outside 0 to 5 fails the assertion when
            // assertions are enabled and otherwise falls back to unknown.
            switch (ver) {
                case 0:
                    jstateFormat = ETJStateFormat.ET_JSTATE_UNKNOWN;
                    break;
                case 1:
                    jstateFormat = ETJStateFormat.ET_JSTATE_RESERVED1;
                    break;
                case 2:
                    jstateFormat = ETJStateFormat.ET_JSTATE_RESERVED2;
                    break;
                case 3:
                case 5:
                    jstateFormat = ETJStateFormat.ET_JSTATE_MSP432;
                    break;
                case 4:
                    jstateFormat = ETJStateFormat.ET_JSTATE_LPRF;
                    break;
                default:
                    assert (false);
                    jstateFormat = ETJStateFormat.ET_JSTATE_UNKNOWN;
                    break;
            }
        }


        /**
         * which filter mode to use
         *
         * @return
         */
        public ETFilterMode getFilterMode() {
            return filterMode;
        }


        /**
         * which filter mode to use, default to ET_FILTER_NONE
         */
        public void setFilterMode(ETFilterMode filterMode) {
            this.filterMode = filterMode;
        }


        /**
         * get the capture mode that this transport is using.
         *
         * @return
         */
        public ETMode getMode() {
            return etMode;
        }


        public void setMode(ETMode mode) {
            // A null mode is allowed: it closes and forgets every stream, so their watchdogs no
            // longer receive the start and halt hooks.
            this.etMode = mode;
            if (mode != null) {
                UIALogger.getLogger().fine("Transport.TransferAgent.setMode(" + mode.name() + ")");
            } else {
                UIALogger.getLogger().fine("Transport.TransferAgent.setMode(null)");
                closeAllStreams(); // close everything out
            }
        }


        /**
         * Is the capture mode of hardware currently setting to analog and digital capture.
         *
         * @return true if in analog + digital mode otherwise false
         */
        public boolean isCapAnalogAndDState() {
            // Only the analog-plus-digital profiling result counts; a null capETMode gives false.
            if (capETMode == ETMode.ET_PROFILING_ANALOG_DSTATE)
                return true;
            return false;
        }


        // record size in bytes for the current capture mode
        int getRecSize() {
            // Record sizes set how reads are cut: an 18-byte record for analog-only profiling, 26
            // bytes otherwise. A null mode or an event mode falls back to 26 when assertions are
            // off.
            assert(etMode != null);
            if (etMode == null)
                return 26;

            switch (etMode) {
                case ET_PROFILING_ANALOG:
                    return 18;

                case ET_PROFILING_ANALOG_DSTATE:
                    return 26;

                case ET_PROFILING_DSTATE:
                    return 26;

                default:
                    assert (false);
            }
            return 26;
        }


        /**
         * Synchronized so that commands from different transports are handled one at a time
         * against the shared reader thread.
         */
        public synchronized void newMessage(Transport transport, byte[] buffer) throws IOException {
            UAMsgHeader hdr = new UAMsgHeader();
            UAMsgHeader hdrAck = new UAMsgHeader();

            try {
                // An unparsable header throws IllegalMessageException, which the catch at the end
                // swallows, so neither a command nor an ACK follows.
                hdr.read(buffer, 0);

                // see if its a START or STOP
                int cmdID = hdr.getCmdId();
                switch (cmdID) {
                    case CMD_START_TX:
                        // Called before the reader exists, so every watchdog holds off from the
                        // moment a start is requested.
                        Transport.onStarting();

                        UIALogger.getLogger().fine("Transport-StartTx");

                        // stop it first.
                        if (readerThread != null) {
                            // A running or paused reader, or one still ending, is cancelled and
                            // replaced. A reader clears its pause flag as it ends, so one that has
                            // ended is replaced too.
                            if (readerThread.isStopped() == false || readerThread.isAlive()) {
                                readerThread.cancel();
                                // it closes the stream as it ends: let it end before the new one opens it
                                try {
                                    readerThread.join(1000);
                                } catch (InterruptedException e) {
                                }
                            } else if (readerThread.pause == true) {
                                readerThread.unpause();
                                // break leaves only the switch, so the resumed reader's command is
                                // still acknowledged below.
                                break;    // don't spawn another one.
                            }
                        }

                        // start up the thread.
                        readerThread = new ReaderThread(getEventTransport());
                        // The new reader serves the event transport chosen from the whole list,
                        // not necessarily the transport that carried the command.
                        readerThread.start();

                        UIALogger.getLogger().fine("Called readerThread.start()");

                        // Called right after start returns, when run may not have begun yet; the
                        // watchdog's own running check covers that gap.
                        Transport.onStarted();

                        break;

                    case CMD_STOP_TX:

                        UIALogger.getLogger().fine("Transport-StopTx");

                        if (readerThread != null) {
                            // A stop is only a pause request: the reader sees it at the top of its
                            // next loop pass and waits there until unpause or cancel.
                            if (readerThread.isStopped() == false) {
                                if (readerThread.pause == false) {
                                    readerThread.pause = true;
                                }
                            }
                        }
                        break;
                }

                // craft an ack and send it to the registered receiver.

                hdrAck.setMsgType(UAMsgHeader.EnumMsgType.ACK);

                // recycle headr's src/dest to craft the ack.
                hdrAck.setSrcAddr(hdr.getDestAddr());
                // The ACK answers from the address the command was sent to, and is sent to -2.
                hdrAck.setDestAddr(-2);

                // The ACK is a bare header, so its length is the header size.
                hdrAck.setMsgLength(hdrAck.getRawSize());
                hdrAck.setCmdId(hdr.getCmdId());
                hdrAck.setTag(hdr.getTag());
                hdrAck.setSeqNum(hdr.getSeqNum());
                hdrAck.setServiceId(hdr.getServiceId());

                // pack encodes the fields set above into the raw bytes that are then written.
                hdrAck.pack();// encode the header

                // With no receiver registered, no ACK is sent. This counts endpoint ids.
                if (transport.receivers.size() == 0)
                    return;

                // The size counts endpoint ids, so two ids each with one receiver also throw; this
                // RuntimeException is not caught here and reaches the caller of write.
                if (transport.receivers.size() != 1) {
                    throw new RuntimeException("Expecting only 1 receiver for MsgTransport.");
                }

                // The single id's first receiver gets the ACK; the assertion expects exactly one
                // receiver under it.
                ArrayList<TransportOutputStream> endptReceivers = transport.receivers.get(transport.receivers.firstKey());
                assert (endptReceivers.size() == 1);

                TransportOutputStream receiver = endptReceivers.get(0);

                // Writes only the header's raw bytes.
                receiver.write(hdrAck.getRaw(), 0, hdrAck.getRawSize());

            } catch (AbstractMessage.IllegalMessageException e) {
            }
        }


        /**
         * Transports are compared by equals, so the same instance is never listed twice.
         */
        public void registerTransport(Transport transport) {
            Activator.getLogger().entering(this.getClass().getName(), "registerTransport");

            if (transports.contains(transport))
                return;
            transports.add(transport);

            Activator.getLogger().exiting(this.getClass().getName(), "registerTransport");
        }


        /**
         * A transport that was not registered is ignored, so a second disconnect does nothing.
         */
        public void unregisterTransport(Transport transport) {
            Activator.getLogger().entering(this.getClass().getName(), "unregisterTransport");

            // remove it.
            if (transports.remove(transport) == false)
                return;

            // if this is a DataOnly transport, shutdown the receive task.
            if (transport.portType == PortType.DataOnly) {
                // The shared reader is cancelled whichever DataOnly transport leaves, even if it
                // was serving another.
                if (readerThread != null) {
                    readerThread.cancel();
                }
                // In background mode the reader's shutdown leaves the stream open, so it is closed
                // here; otherwise the reader closes it as it ends.
                if (opBackgroundStream && transport.etStreamObj != null) {
                    transport.etStreamObj.close();
                }
            }

            Activator.getLogger().exiting(this.getClass().getName(), "unregisterTransport");
        }


        /**
         * A DataOnly transport always wins; without one, the choice falls to list size, and any
         * other count gives null.
         */
        Transport getEventTransport() {

            for (Transport transport : transports) {
                if (transport.portType == PortType.DataOnly) {
                    return transport; // pick first
                }
            }

            // With two non-DataOnly transports the later-connected one is picked.
            if (transports.size() == 1)
                return transports.get(0); // pick last

            if (transports.size() == 2)
                return transports.get(1); // pick last

            return null;
        }


        /**
         * pop the most recent stream error
         *
         * @return most recently recorded exception message
         */
        public String popStreamError() {
            // Throws EmptyStackException when there is no error; callers check hasStreamError
            // first.
            return streamErrors.pop();
        }


        String pushStreamError(String err) {
            return streamErrors.push(err);
        }


        /**
         * Only the message is kept, which may be null for exceptions built without one.
         */
        void setLastStreamError(Exception e) {
            String err = e.getMessage();
            pushStreamError(err);
        }


        void setLastStreamError(Error err) {
            String msg = err.getMessage();
            pushStreamError(msg);
        }


        void resetLastStreamError() {
            streamErrors.clear(); // clear out all recorded Exceptions
        }


        boolean hasStreamError() {
            return !streamErrors.isEmpty();
        }


        /**
         * openETstream -- open the EnergyTrace event stream for the current configuration.
         * Must have valid dspTask instnstace
         *
         * @param dspTask
         * @return event stream
         */

        InputStream openETstream(IDspTask dspTask) {
            // Clearing first means errors found after a failed open belong to this attempt only.
            resetLastStreamError();

            if (dspTask == null) {
                pushStreamError("No valid debugger connection.");
                return null;
            }

            // A task without a stream factory gives null without pushing an error.
            IStreamFactory factory = dspTask.getStreamFactory();
            if (factory == null)
                return null;

            // A null mode is replaced by analog profiling only while the parameters are built,
            // then restored, so this open does not change the agent's mode.
            ETMode originalMode = this.etMode;
            if (etMode == null)
                etMode = ETMode.ET_PROFILING_ANALOG;

            // getConfig returns null only for a null mode, which the substitution above rules out.
            byte[] _param = getConfig();
            etMode = originalMode;

            if (_param == null)
                return null;

            try {
                // The stream is opened from the 20-byte parameter block built by getConfig.
                return factory.getGTIInputStream(_param);

            } catch (IOException e) {
                setLastStreamError(e);
                return null;
            } catch (AssertionError e) {
                setLastStreamError(e);
                return null;
            }
        }


        InputStream openETstream(String debuggerTask) {
            // Same matching as the constructor: null picks the first board's first task, otherwise
            // the first name containing the string.
            IDspTask dspTask = transferAgent.findDspTask(debuggerTask);

            return openETstream(dspTask);
        }


        /**
         * Builds five 4-byte little-endian words: mode, sampling rate, JState format, HDR range
         * and callback mode. With the defaults (analog plus digital, 10K, unknown, high range,
         * only-during-run) the ordinals are 2, 4, 0, 1, 1.
         */
        public byte[] getConfig() {
            if (etMode == null)
                return null;

            ByteArrayOutputStream config = new ByteArrayOutputStream();
            // The array from intToByteArray is always 4 bytes long, so writing 4 bytes from offset
            // 0 copies all of it.
            config.write(intToByteArray(etMode.ordinal()), 0, 4);

            // for now assume these 3 as being default
            config.write(intToByteArray(ETProfilingSamplingFreq.ET_PROFILING_10K.ordinal()), 0, 4);
            // jstateFormat and hdrRange come from the agent's state, so setJStateVer and
            // setHDRRange take effect at the next stream open.
            config.write(intToByteArray(jstateFormat.ordinal()), 0, 4);
            config.write(intToByteArray(hdrRange.ordinal()), 0, 4);

            // capture the current callback mode
            config.write(intToByteArray(callbackMode.ordinal()), 0, 4);

            // Always 20 bytes when etMode is set.
            return config.toByteArray();
        }


        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits of each argument, so 0x01020304
         * becomes the bytes 04 03 02 01.
         */
        public byte[] intToByteArray(int value) {
            ByteArrayOutputStream intFormatter = new ByteArrayOutputStream();

            intFormatter.write(value);

            intFormatter.write(value >> 8);
            intFormatter.write(value >> 16);
            intFormatter.write(value >> 24);

            return intFormatter.toByteArray();
        }


        /**
         * return the debugger task at the given board and task index
         */
        private IDspTask findDspTask(int boardIndex, int taskIndex) {
            // Returns null for no engine, an unconfigured engine or an index out of range, so
            // callers need only a null check.
            IApplication debugEngine = getDebugEngine();

            if (debugEngine == null)
                return null;
            if (debugEngine.isConfigured() == false)
                return null;

            IDspBoards boards = debugEngine.getDspBoards();
            // Both indexes are checked against the live counts before getItem is called.
            if (boardIndex >= 0 && boardIndex < boards.getCount()) {
                IDspBoard board = boards.getItem(boardIndex);
                IDspTasks tasks = board.getDspTasks();

                if (taskIndex >= 0 && taskIndex < tasks.getCount()) {
                    return tasks.getItem(taskIndex);
                }
            }

            return null;
        }


        /**
         * find the debugger task whose name contains the requested name (or null for the first task)
         */
        public IDspTask findDspTask(String name) {
            IDspTask task;
            IDspBoards boards;
            IDspBoard board;
            IDspTasks tasks;

            // If no name specified, return the first board/task pair.
            if (name == null)
                return findDspTask(0, 0);    // first board, first task.

            IApplication debugEngine = getDebugEngine();
            if (debugEngine == null)
                return null;
            if (debugEngine.isConfigured() == false)
                return null;

            // Boards are searched in order and tasks in order within each board; the first match
            // wins.
            boards = debugEngine.getDspBoards();
            for (int i = 0; i < boards.getCount(); i++) {

                board = boards.getItem(i);

                tasks = board.getDspTasks();
                for (int j = 0; j < tasks.getCount(); j++) {

                    task = tasks.getItem(j);
                    String taskName = task.getName();

                    // A match is a substring match: a name of "cortex" finds a task named
                    // "cortexM0".
                    if (taskName.contains(name))
                        return task;
                }
            }
            return null;
        }


        /**
         * Uniqueness is by equals, so the same ETStream is listed once.
         */
        void addStream(ETStream stream) {
            if (!etStreams.contains(stream))
                etStreams.add(stream);
        }


        /**
         * Closing each stream also stops its watchdog; the list is then emptied.
         */
        void closeAllStreams() {
            for (ETStream stream : etStreams) {
                stream.close();
            }
            etStreams.clear();
        }


        /**
         * The one thread that moves data: it reads blocks from the event transport's stream and
         * writes them as event packets to its receivers until it is cancelled, fails, or reaches
         * the hard capture period.
         */
        public class ReaderThread extends Thread {
            Transport transport = null;
            /**
             * Sized by initBlock at the start of run and dropped at the end, so each run sizes the
             * buffer for the mode current at that time.
             */
            byte[] blk = null;

            public ReaderThread(Transport transport) {
                super(transport.name);
                this.transport = transport;
            }


            void initBlock() {
                // For analog-only profiling this gives 500000 * 18 + 128 = 9000128 bytes.
                maxBlockSize = maxSamplePerTransfer * getRecSize() + 128;
                blk = new byte[maxBlockSize];
            }


            void releaseBlock() {
                blk = null;
            }


            // read 8 little-endian bytes and drop the lowest byte, giving a 56 bit timestamp
            long _extractTimestamp(byte[] blk, int offset) {
                long _result = 0;
                long _lbyte = 0;
                int j = 0;
                int _shift = 0;
                while (j < 8) {
                    _lbyte = blk[offset + j] & 0xffL;
                    _result |= _lbyte << _shift;
                    j++;
                    _shift += 8;
                }
                // Example: bytes 00 10 00 00 00 00 00 00 form 0x1000, and shifting by 8 gives 16.
                // The mask clears the top byte, which the arithmetic shift fills with copies of
                // the sign bit when the high byte has its top bit set.
                _result = (_result >> 8) & 0xffffffffffffffL;
                return _result;
            }


            /**
             * The flag is cleared before the thread starts, so isStopped is false as soon as start
             * returns, before run has begun.
             */
            @Override
            public synchronized void start() {
                stopped = false;
                super.start();
            }


            @Override
            public void run() {
                Activator.getLogger().entering(this.getClass().getName(), "run");

                // A run clears the engineering file name and never sets it again.
                engDataFile = null;

                // Without a debugger task the thread ends at once without opening or closing any
                // stream.
                if (transport.dspTask == null) {
                    stopped = true;
                    return;
                }

                // run creates the buffer only if none is left over; releaseBlock at the end drops
                // it so the next run sizes it again.
                if (blk == null)
                    initBlock();

                int offset = 0;
                int payloadLength = 0;
                // Milliseconds to sleep when the stream has nothing to read.
                long pollRate = 100;
                totalReceived = 0;
                long targetStartTimestamp = -1;

                // startup opens the event transport's stream if it is not open; shutdown closes it
                // again only outside background mode.
                IStreamReader reader = new DSPTaskReader();

                EvtRecHeader hdrPacket = new EvtRecHeader();
                hdrPacket.setSenderAdrs(srcAddr);
                hdrPacket.setLoggerId(65536);
                // Packets are addressed to -2, the same destination the ACKs use.
                hdrPacket.setDestAdrs(-2);

                EventHeader hdrEvent = new EventHeader();
                offset = hdrEvent.headerLen;   // payload follows the event header

                Activator.getLogger().fine("dspTaskReader.startup");
                try {
                    // A failed startup sets stopped, so the loop is skipped but shutdown and
                    // releaseBlock still run.
                    reader.startup();
                } catch (IOException e) {
                    stopped = true;
                }

                Activator.getLogger().fine("start reading loop");
                // Errors from earlier opens are dropped, so the stack afterwards holds only
                // failures of this run.
                resetLastStreamError();

                while (!stopped) {
                    try {
                        // A STOP_TX that came in since the last pass parks the thread here; cancel
                        // sets stopped before waking it, so the check below ends the loop instead
                        // of reading again.
                        if (pause)
                            pause();

                        if (stopped)
                            break;

                        // The payload lands after the 8 bytes kept free for the event header.
                        payloadLength = reader.readBlock(blk, offset);
                        // Zero means nothing was available; -1 from a stream at its end is handled
                        // the same way, so the thread keeps polling.
                        if (payloadLength <= 0) {
                            sleep(pollRate);
                            continue;
                        }

                        if (Activator.getLogger().isLoggable(Level.INFO)) {
                            Activator.getLogger().log(Level.INFO, "IStreamReader readBlock Payload=" + payloadLength);
                        }

                        // The header records payload plus 8 and this header's own counter, which
                        // then goes up by one, while hdrPacket below carries the transport's
                        // seqNum.
                        hdrEvent.setPayloadSize(payloadLength, true);
                        // The header is written over the first 8 bytes of blk, right in front of
                        // the payload.
                        hdrEvent.copyTo(blk);

                        hdrPacket.setEventSequenceCount(transport.seqNum);
                        // The packet length is both headers plus the payload.
                        hdrPacket.setEventLength(hdrPacket.getRawSize() + hdrEvent.getTotalSize());
                        hdrPacket.pack();

                        // Looked up on every block, so receivers of the transport that is the
                        // event source at that moment get the data.
                        Transport eventTransport = getEventTransport();
                        if (eventTransport != null) {
                            // Receivers registered under srcAddr get every packet.
                            ArrayList<TransportOutputStream> endptReceivers = eventTransport.receivers.get(srcAddr);
                            if (endptReceivers != null) {
                                for (TransportOutputStream receiver : endptReceivers) {
                                    receiver.write(hdrPacket.getRaw(), blk, 0, hdrEvent.getTotalSize());
                                }
                            }

                            // Receivers under -1 get every packet as well, so one registered under
                            // both ids receives it twice.
                            ArrayList<TransportOutputStream> masterReceivers = eventTransport.receivers.get(-1);
                            if (masterReceivers != null) {
                                for (TransportOutputStream receiver : masterReceivers) {
                                    receiver.write(hdrPacket.getRaw(), blk, 0, hdrEvent.getTotalSize());
                                }
                            }
                        }

                        // Counted even when no event transport or receiver took the packet.
                        transport.seqNum++;
                        totalReceived += payloadLength;

                        // stop once the target has captured for the requested period
                        if (engConfig.hardCapturePerioduS > 0) {
                            // Read from the start of the payload, the first record's leading 8
                            // bytes. Example with a period of 1000000: a first block at 500 sets
                            // the start, and a block at 1000600 differs by 1000100, which is over
                            // the limit, so the run stops after delivering that block.
                            long _targetTimestamp = _extractTimestamp(blk, offset);
                            if (targetStartTimestamp < 0) {
                                targetStartTimestamp = _targetTimestamp;
                            } else if (_targetTimestamp - targetStartTimestamp > engConfig.hardCapturePerioduS) {
                                stopped = true;
                            }
                        }

                    } catch (IOException e) {
                        // Any failure ends the run and is kept on the error stack for
                        // getStreamErrors.
                        stopped = true;
                        setLastStreamError(e);
                    } catch (Exception e) {
                        stopped = true;
                        setLastStreamError(e);
                    }
                }
                // ended: a STOP_TX that came during the last block leaves no pause for START_TX to lift
                pause = false;

                try {
                    // Always reached after the loop, whether it ended by cancel, error or capture
                    // period.
                    reader.shutdown();
                } catch (IOException e) {
                    assert false;
                }

                // The buffer is freed between runs; the next run allocates it again.
                releaseBlock();

                Activator.getLogger().exiting(this.getClass().getName(), "run");
            }


            /**
             * Written by cancel and by other threads but not volatile; the loop reads it on every
             * pass.
             */
            private boolean stopped = false;

            public void cancel() {
                Activator.getLogger().entering(this.getClass().getName(), "cancel");
                // A paused thread is woken so it can leave the loop: stopped first, or it reads on.
                stopped = true;
                unpause();
                Activator.getLogger().exiting(this.getClass().getName(), "cancel");
            }


            public boolean isStopped() {
                return stopped;
            }


            /**
             * Set by dispose; nothing in run looks at it.
             */
            private volatile boolean disposed = false;

            public synchronized void dispose() {
                disposed = true;
            }


            public boolean isDisposed() {
                return disposed;
            }


            /**
             * The 8-byte header in front of each block: bytes 0 to 3 hold payload plus 8, bytes 4
             * and 5 the low 16 bits of a counter, and bytes 6 and 7 stay zero.
             */
            class EventHeader {
                int headerLen = 8;
                byte[] raw = null;
                int seqNo = 0;
                /**
                 * Starts at the header size, as for an empty payload.
                 */
                int totalSize = headerLen;

                public EventHeader() {
                    raw = new byte[headerLen];
                    for (int i = 0; i < headerLen; i++)
                        raw[i] = 0;
                }


                public int getRawSize() {
                    return headerLen;
                }


                /**
                 * Sets the counter explicitly and does not advance it afterwards.
                 */
                public void setPayloadSize(int size, int seqNo) {
                    this.seqNo = seqNo;
                    setPayloadSize(size, false);
                }


                /**
                 * Example: a 78-byte payload gives a total of 86, stored as 56 00 00 00, followed
                 * by the counter's low two bytes.
                 */
                public void setPayloadSize(int size, boolean incSeqNo) {
                    totalSize = size;
                    totalSize += 8;

                    // A total of 134217728 or more is refused with an unchecked exception, which
                    // ends the reader loop.
                    if (totalSize >= 134217728)
                        throw new RuntimeException();

                    // Byte 3 keeps only the two low bits of the top byte of the total.
                    raw[0] = (byte) (totalSize & 0xff);
                    raw[1] = (byte) ((totalSize >> 8) & 0xff);
                    raw[2] = (byte) ((totalSize >> 16) & 0xff);
                    raw[3] = (byte) ((totalSize >> 24) & 3);
                    // Only the low 16 bits of the counter go into the header, so it wraps back to
                    // 0 after 65535.
                    raw[4] = (byte) (seqNo & 0xff);
                    raw[5] = (byte) ((seqNo >> 8) & 0xff);

                    if (incSeqNo)
                        seqNo++;
                }


                public int getTotalSize() {
                    return totalSize;
                }


                /**
                 * Overwrites the first headerLen bytes of the target, where the reader leaves room
                 * for the header.
                 */
                public void copyTo(byte[] blk) {
                    System.arraycopy(raw, 0, blk, 0, headerLen);
                }
            }


            /**
             * Set by newMessage on STOP_TX outside the monitor and cleared by pause, unpause and
             * the end of run.
             */
            public boolean pause = false;

            /**
             * Synchronized because wait needs the thread's monitor; wait gives up the monitor, so
             * unpause can enter and notify.
             */
            private synchronized void pause() {
                Activator.getLogger().entering(this.getClass().getName(), "pause");
                try {
                    // This waits until unpause calls notifyAll, unless unpause came first. An
                    // interrupt is swallowed and also ends the pause.
                    if (pause)
                        wait();
                } catch (InterruptedException e) {
                }
                // Cleared after waking so the next loop pass reads instead of pausing again.
                pause = false;
                Activator.getLogger().exiting(this.getClass().getName(), "pause");
            }


            /**
             * Wakes a thread parked in pause and clears the flag, so a later check at the top of
             * the loop does not park it again.
             */
            public synchronized void unpause() {
                Activator.getLogger().entering(this.getClass().getName(), "unpause");
                notifyAll();
                pause = false;
                Activator.getLogger().exiting(this.getClass().getName(), "unpause");
            }


            /**
             * Reads from the ETStream of the transport this reader serves.
             */
            class DSPTaskReader implements IStreamReader {

                public DSPTaskReader() {
                }


                @Override
                public void startup() throws IOException {
                    Activator.getLogger().entering(this.getClass().getName(), "startup");

                    // This makes the thread's startup fail, which sets stopped.
                    if (transport.dspTask == null)
                        throw new IOException("Undefined debugger task.");

                    // An already open stream, for example one kept open in background mode, is
                    // reused, so its watchdog keeps running.
                    if (transport.etStreamObj != null && !transport.etStreamObj.isOpened())
                        transport.etStreamObj.open();
                }


                @Override
                public void shutdown() throws IOException {
                    Activator.getLogger().entering(this.getClass().getName(), "shutdown");

                    // In background mode the stream stays open after a run so the watchdog can
                    // drain it until the next START_TX.
                    if (transport.etStreamObj != null && transport.etStreamObj.isOpened() && !opBackgroundStream)
                        transport.etStreamObj.close();

                    Activator.getLogger().exiting(this.getClass().getName(), "shutdown");
                }


                @Override
                public int readBlock(byte[] blk, int offset) throws IOException {
                    assert (transport.etStreamObj != null && transport.etStreamObj.etInStream != null);

                    // A closed stream reads as 0 bytes, which the loop treats as no data yet.
                    if (transport.etStreamObj != null && transport.etStreamObj.isOpened()) {
                        // Space left in the block after the header bytes.
                        int len = blk.length - offset;
                        // Reads never ask for more than is buffered now, so read does not block
                        // the thread.
                        int available = transport.etStreamObj.etInStream.available();
                        if (available == 0)
                            return 0;

                        // Taking the smaller value keeps the read inside the block.
                        len = Math.min(len, available);
                        // With fewer bytes than one record, whatever is there is read. Otherwise
                        // the length is cut to whole records: 100 bytes with 26-byte records gives
                        // 100 - 22 = 78, three records.
                        if (len < getRecSize()) {
                            len = transport.etStreamObj.etInStream.read(blk, offset, len);
                        } else {
                            // read whole records only
                            len -= len % getRecSize();
                            len = transport.etStreamObj.etInStream.read(blk, offset, len);
                        }

                        if (Activator.getLogger().isLoggable(Level.FINER)) {
                            Activator.getLogger().fine("DSPTaskReader.readBlock(): available/read len = " + available + "/" + len);
                        }
                        // The count read can be lower than requested, or -1 at the end of the
                        // stream.
                        return len;
                    }
                    return 0;
                }


                /**
                 * With the only filter mode the length comes back unchanged.
                 */
                int postReadBlock(byte[] blk, int offset, int len) throws IOException {
                    int retLen = len;
                    switch (filterMode) {
                        case ET_FILTER_NONE:
                            retLen = len;
                            break;
                        default:
                            break;
                    }
                    return retLen;
                }
            }
        }
    }

    /**
     * ET stream of a DataOnly transport
     */
    ETStream etStreamObj = null;
    /**
     * Guards ETStream.open and close, which the reader, the timer thread and disconnect can call
     * at the same time.
     */
    Lock lock = new ReentrantLock();

}
