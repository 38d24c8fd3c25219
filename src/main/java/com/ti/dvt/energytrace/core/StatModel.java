package com.ti.dvt.energytrace.core;

import com.ti.dvt.energytrace.Activator;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Statistical data model for a profiling session 
 */
public class StatModel
{

	/** 
	 * Statistical model node for processor, system, etc. nodes
	 */

	public static class ProcessorNode extends Node
	{

		/** Default-nodes are used by the XMLEncoder/Decoder for XML binding 
		 * and should never be used otherwise */
		public ProcessorNode()
		{

		}

		public ProcessorNode(String name)
		{
			super(name);
		}

		/**
		 * Clones this node; sub-nodes are cloned as well if <code>recursive</code> is set.
		 */
		public ProcessorNode clone(boolean recursive)
		{
			ProcessorNode newProcessorNode = new ProcessorNode(name);
			super.copyTo(newProcessorNode, recursive);
			return newProcessorNode;
		}
	}

	/** 
	 * Statistical model node for system, node, etc. nodes
	 */

	public static class SystemNode extends Node
	{

		/** Default-nodes are used by the XMLEncoder/Decoder for XML binding 
		 * and should never be used otherwise */
		public SystemNode()
		{

		}

		public SystemNode(String name)
		{
			super(name);
		}

		/**
		 * Clones this node; sub-nodes are cloned as well if <code>recursive</code> is set.
		 */
		public SystemNode clone(boolean recursive)
		{
			SystemNode newSystemNode = new SystemNode(name);
			super.copyTo(newSystemNode, recursive);
			return newSystemNode;
		}
	}

	/** 
	 * Statistical model node for peripheral, node, etc. nodes
	 */

	public static class PeripheralNode extends Node
	{

		/** Default-nodes are used by the XMLEncoder/Decoder for XML binding 
		 * and should never be used otherwise */
		public PeripheralNode()
		{

		}

		public PeripheralNode(String name)
		{
			super(name);
		}

		/**
		 * Clones this node; sub-nodes are cloned as well if <code>recursive</code> is set.
		 */
		public PeripheralNode clone(boolean recursive)
		{
			PeripheralNode newPeripheralNode = new PeripheralNode(name);
			super.copyTo(newPeripheralNode, recursive);
			return newPeripheralNode;
		}
	}

	/** 
	 * Statistical model node for process, node, etc. nodes
	 */

	public static class ProcessNode extends Node
	{

		/** Default-nodes are used by the XMLEncoder/Decoder for XML binding 
		 * and should never be used otherwise */
		public ProcessNode()
		{

		}

		public ProcessNode(String name)
		{
			super(name);
		}

		/**
		 * Clones this node; sub-nodes are cloned as well if <code>recursive</code> is set.
		 */
		public ProcessNode clone(boolean recursive)
		{
			ProcessNode newProcessNode = new ProcessNode(name);
			super.copyTo(newProcessNode, recursive);
			return newProcessNode;
		}
	}

	/** 
	 * Statistical model node for thread, node, etc. nodes
	 */

	public static class ThreadNode extends Node
	{

		/** Default-nodes are used by the XMLEncoder/Decoder for XML binding 
		 * and should never be used otherwise */
		public ThreadNode()
		{

		}

		public ThreadNode(String name)
		{
			super(name);
		}

		/**
		 * Clones this node; sub-nodes are cloned as well if <code>recursive</code> is set.
		 */
		public ThreadNode clone(boolean recursive)
		{
			ThreadNode newThreadNode = new ThreadNode(name);
			super.copyTo(newThreadNode, recursive);
			return newThreadNode;
		}
	}

	/** 
	 * Statistical model node for states and sub-states.
	 */
	public static class StateNode extends Node
	{

		/** Default-nodes are used by the XMLEncoder/Decoder for XML binding 
		 * and should never be used otherwise */
		public StateNode()
		{

		}

		public StateNode(String name)
		{
			super(name);
		}

		/**
		 * Clones this node; sub-nodes are cloned as well if <code>recursive</code> is set.
		 */
		public StateNode clone(boolean recursive)
		{
			StateNode newStateNode = new StateNode(name);
			super.copyTo(newStateNode, recursive);
			return newStateNode;
		}

	}

	/** 
	 * Statistical model node for functions, etc.
	 */
	public static class FuncNode extends Node
	{

		/** Start line number */
		long startLineNo = -1;

		/** End line number */
		long endLineNo = -1;

		/** Name of the source file for the function, if known */
		String fileName;

		/** Start line number of function in source file, if known */
		long lineNo = -1;

		/** Default-nodes are used by the XMLEncoder/Decoder for XML binding 
		 * and should never be used otherwise */
		public FuncNode()
		{

		}

		public FuncNode(String name)
		{
			super(name);
		}

		/**
		 * Clones this node; sub-nodes are cloned as well if <code>recursive</code> is set.
		 */
		public FuncNode clone(boolean recursive)
		{
			FuncNode newFuncNode = new FuncNode(name);
			newFuncNode.fileName = fileName;
			newFuncNode.lineNo = lineNo;
			newFuncNode.startLineNo = startLineNo;
			newFuncNode.endLineNo = endLineNo;
			newFuncNode.pc = pc;
			super.copyTo(newFuncNode, recursive);
			return newFuncNode;
		}

		/**
		 * Gets the name of the file to which this function belongs to.
		 * @return Name of the file or null, if not set.
		 */
		public String getFileName()
		{
			return fileName;
		}

		/**
		 * Sets the name of the file to which this function belongs to.
		 * @param fileName Name of the file
		 */
		public void setFileName(String fileName)
		{
			this.fileName = fileName;
		}

		/**
		 * Gets the line number of the source-file at which this function started.
		 * If anything is unknown -1 is returned.
		 * @return line number or -1 if undefined or line number is not known
		 */
		public long getLineNo()
		{
			return lineNo;
		}

		/**
		 * Sets the line number of the source-file at which this function started.
		 * @param lineNo line number of the function
		 */
		public void setLineNo(long lineNo)
		{
			this.lineNo = lineNo;
			//clear pc if invalid (lineNo < 0)
			if(lineNo < 0) {
				pc = null;
			}
		}

		/**
		 * Gets the Start line number of the function in the source-file.
		 * @return Start line number of the function in the source-file.
		 */
		public long getStartLineNo()
		{
			return startLineNo;
		}

		/**
		 * Sets the Start line number of the function in the source-file.
		 * @param startLineNo Start line number of the function in the source-file.
		 */
		public void setStartLineNo(long startLineNo)
		{
			this.startLineNo = startLineNo;
		}

		/**
		 * Gets the end line number of the function in the source-file.
		 * @return line number of the function end in the source-file.
		 */
		public long getEndLineNo()
		{
			return endLineNo;
		}

		/**
		 * Sets the end line number of the function in the source-file.
		 * @param endLineNo line number of the function-end in the source-file.
		 */
		public void setEndLineNo(long endLineNo)
		{
			this.endLineNo = endLineNo;
		}

		BigInteger pc = null;

		/**
		 * Set PC value as BigInteger
		 * @param value BigInteger value
		 */
		public void setPC(BigInteger value)
		{
			pc = value;
		}

		/**
		 * Get PC value as BigInteger or null if not valid
		 * @return value BigInteger value
		 */
		public BigInteger getPC()
		{
			return pc;
		}

	}

	/** 
	 * Statistical model node for source line numbers, etc.
	 */
	public static class SrcLineNode extends Node
	{

		public SrcLineNode()
		{

		}

		public SrcLineNode(String name)
		{
			super(name);
		}

		/**
		 * Clones this node; sub-nodes are cloned as well if <code>recursive</code> is set.
		 */
		public SrcLineNode clone(boolean recursive)
		{
			SrcLineNode newSrcLineNode = new SrcLineNode(name);
			newSrcLineNode.fileName = fileName;
			newSrcLineNode.lineNo = lineNo;
			newSrcLineNode.startAddr = startAddr;
			newSrcLineNode.endAddr = endAddr;
			super.copyTo(newSrcLineNode, recursive);
			return newSrcLineNode;
		}

		String fileName = null;

		public String getFileName()
		{
			return fileName;
		}

		public void setFileName(String fileName)
		{
			this.fileName = fileName;
		}

		long lineNo = -1;

		public long getLineNo()
		{
			return lineNo;
		}

		public void setLineNo(long lineNo)
		{
			this.lineNo = lineNo;
		}

		long startAddr = -1;

		public long getStartAddr()
		{
			return startAddr;
		}

		public void setStartAddr(long startAddr)
		{
			this.startAddr = startAddr;
		}

		long endAddr = -1;

		public long getEndAddr()
		{
			return endAddr;
		}

		public void setEndAddr(long endAddr)
		{
			this.endAddr = endAddr;
		}
	}

	public static String FIELD_CYCLE = "Cycle";
	public static String FIELD_ENERGY = "Energy";
	public static String FIELD_CURRENT = "Current";
	public static String FIELD_VOLTAGE = "Voltage";
	public static String FIELD_POWER = "Power";
	public static String SYM_VOLTAGE = "V";
	public static String SYM_CURRENT = "I";
	public static String SYM_POWER = "P";
	public static String SYM_ENERGY = "E";
	public static String P_ULP_MARKER = "ULP_Marker";

	String name = null;

	Node root;
	StopWatch hostStopWatch = new StopWatch();
	StopWatch targetStopWatch = new StopWatch();
	String filename = null;

	/**
	 * Information on an event generated when the selection in a GUI view was changed.
	 */
	public class NodeSelectionEvent
	{
		public Object source;
		public Node node;

		public NodeSelectionEvent(Object source, Node node)
		{
			this.source = source;
			this.node = node;
		}
	}

	/**
	 * Listener interface for NodeSelectionEvents.
	 */
	public interface NodeSelectionListener
	{
		public void nodeSelected(NodeSelectionEvent ev);
	}

	/** List of listeners that are notified when a node in this model or a view based on this model was selected. */
	ArrayList<NodeSelectionListener> nodeSelectionListeners = new ArrayList<NodeSelectionListener>();

	/**
	 * Add a listener for node selection events. Listeners are notified when a node in this model or a view based on this model was selected.
	 */
	public void addNodeSelectionListener(NodeSelectionListener listener)
	{
		if (nodeSelectionListeners.contains(listener))
		{
			return;
		}
		nodeSelectionListeners.add(listener);
	}

	/**
	 * Remove a listener for node selection events.
	 */
	public void removeNodeSelectionListener(NodeSelectionListener listener)
	{
		nodeSelectionListeners.remove(listener);
	}

	/**
	 * Fire a NodeSelectionEvent for the node with the given name to all registered listeners.
	 * @param nodeName name of the selected node
	 */
	public void fireSelectionEvent(Object source, String nodeName)
	{
		Node node = findNode(getRoot(), nodeName, true);
		fireSelectionEvent(source, node);
	}

	public void fireSelectionEvent(Object source, Node node)
	{
		NodeSelectionEvent ev = new NodeSelectionEvent(source, node);
		if (Activator.getLogger().isLoggable(Level.INFO))
		{
			Activator.getLogger().log(Level.INFO, "Node selected: " + ((node != null) ? node.getName() : "null"));
		}
		for (NodeSelectionListener listener : nodeSelectionListeners)
		{
			listener.nodeSelected(ev);
		}
	}

	public StatModel()
	{

	}

	public StatModel(String name)
	{
		setRoot(new Node(name));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setRoot(Node node)
	{
		root = node;
	}

	public Node getRoot()
	{
		return root;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String fileName)
	{
		this.filename = fileName;
	}

	public StopWatch getTargetStopWatch()
	{
		return targetStopWatch;
	}

	public void setTargetStopWatch(StopWatch stopWatch)
	{
		this.targetStopWatch = stopWatch;
	}

	public StopWatch getHostStopWatch()
	{
		return hostStopWatch;
	}

	public void setHostStartTimeToCurrent()
	{
		hostStopWatch.setStart(System.currentTimeMillis());
	}

	public void setHostEndTimeToCurrent()
	{
		hostStopWatch.setEnd(System.currentTimeMillis());
	}

	public String getHostStartTimeString()
	{
		Date date = new Date(hostStopWatch.getStart());
		return DateFormat.getInstance().format(date);
	}

	public String setNameByHostTime()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
		this.name = root.name;
		if (properties.get(Property_EnergyOnlyMode) == null)
		{
			this.name += "_";
			this.name += "D";
		}
		this.name += "_";
		this.name += formatter.format(hostStopWatch.getStart());
		return this.name;
	}

	/** Stores the currently selected node for this profiling session. */
	Node currentNode = null;

	public Node getCurrentNode()
	{
		return currentNode;
	}

	public void selectCurrentNode(Node currentNode)
	{
		this.currentNode = currentNode;
	}

	Node getDefaultNode()
	{
		return (currentNode != null) ? currentNode : root;
	}

	/**
	 * Searches a node by its name. If no node with the given name exists the method returns null.
	 * @param startNode node where to start the search or null to start from the current node, or the root node if none is selected
	 * @param name name of the node to search for.
	 * @param recursively search for node recursively among all sub-nodes.
	 * 
	 * @return node with the specified name or null if no node with the given name could be found.
	 */

	public Node findNode(Node startNode, String name, boolean recursively)
	{
		if (startNode == null)
		{
			startNode = getDefaultNode();
		}
		if (startNode.name.equals(name))
		{
			return startNode;
		}
		else
		{
			return startNode.findChild(name, recursively);
		}
	}

	/**
	 * Stop watch containing the start and stop time as well as calculation for the elapsed time.
	 *
	 */
	public static class StopWatch
	{
		public StopWatch()
		{
		}

		/** Clears all data contained */
		public void reset()
		{
			start = 0;
			end = 0;
			triggeredStop = false;
			suspendStart = -1;
			suspendEnd = -1;
			suspendTotal = 0;
			suspending = 0;
		}

		public void setStart(long time)
		{
			this.start = time;
		}

		public long getStart()
		{
			return this.start;
		}

		public void setEnd(long time)
		{
			if (suspendStart > 0) //end of measurement while still suspended
			{
				long dtime = time - Math.max(end, suspendStart);
				if (dtime < 0)
				{
					assert false;
					dtime = 0;
				}
				suspending += dtime;
			}
			this.end = time;
		}

		public long getEnd()
		{
			return this.end;
		}

		/** Calculates the over all time without considering suspend intervals */
		public long getOverallElapsedTime()
		{
			return this.end - this.start;
		}

		public long getElapsedTime()
		{
			long total = this.end - this.start;
			if (suspendTotal > 0 || suspending > 0)
			{
				total -= (suspendTotal + suspending);
			}
			return total;
		}

		/** returns the compare elapsed time of previous measurement, used for compare action */
		public long getCompareElapsedTime()
		{
			return compareElapsedTime;
		}

		/** indicates if this measurements is stopped by a trigger event rather then correct stop */
		boolean triggeredStop = false;

		/** indicates the call has been suspended and time between start and end needs to be subtracted */
		long suspendStart = -1;

		long suspendEnd = -1;

		long suspendTotal = 0;

		/** counts the time since last suspend start which needs to be subtracted from the end time minus start time */
		long suspending = 0;

		long start = 0;

		long end = 0;

		long compareElapsedTime = 0;

		public void triggerStop(long time)
		{
			setEnd(time);
			triggeredStop = true;
		}

		public boolean isTriggeredStop()
		{
			return triggeredStop;
		}

		public void suspendStart(long time)
		{
			assert suspendStart == -1;
			suspendStart = time;
		}

		/** ends the suspension from start to end of suspension */
		public void suspendEnd(long time)
		{
			assert suspendStart != -1;
			suspendEnd = time;
			suspendTotal += (suspendEnd - suspendStart);
			suspending = 0;
			suspendStart = -1;
		}

		/** Copies the src to this object. */
		public void copy(StopWatch src)
		{
			reset();
			this.start = src.start;
			this.end = src.end;
			this.compareElapsedTime = src.compareElapsedTime;
			this.suspendEnd = src.suspendEnd;
			this.suspending = src.suspending;
			this.suspendStart = src.suspendStart;
			this.suspendTotal = src.suspendTotal;
			this.triggeredStop = src.triggeredStop;
		}
	}

	/**
	 * Compares this StatModel with another StatModel and returns the compared delta. Both StatModels need to have same structure.
	 * @param other StatModels to calculate the differences with
	 * @return diff StatModel
	 */
	public StatModel compareTo(StatModel other)
	{
		StatModel diff = new StatModel(this.root.name);
		diff.setName(this.name + "-" + other.name);
		this.root.cloneStructure(other.root);
		other.root.cloneStructure(this.root);
		diff.setRoot(this.root.clone(true));
		this.root.diffMeasurements(other.root, diff.getRoot(), true);
		this.targetStopWatch.compareElapsedTime = other.getTargetStopWatch().getElapsedTime();
		return diff;
	}

	/**
	 * Resets the reference node tree, i.e. removes all reference-measurement data 
	 * and diff data without leaving the compare state.
	 */
	public void resetReference()
	{
		root.resetRefMeasurements(true);
		targetStopWatch.compareElapsedTime = 0;
	}

	/**
	 * Stores the current state of this StatModel to a file with the specified name. 
	 * @param filename name of the file to store
	 * @param exceptionHandler handler for errors during storing.
	 * 
	 * @throws FileNotFoundException file could not be found or could not be created.
	 */
	public void store(String filename, ExceptionListener exceptionHandler) throws FileNotFoundException
	{
		XMLEncoder encoder = null;
		try
		{
			encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(filename)));
			encoder.setExceptionListener(exceptionHandler);
			encoder.writeObject(this);
			this.setFilename(filename);
		}
		finally
		{
			if (encoder != null)
			{
				encoder.close();
			}
		}
	}

	/**
	 * Loads a StatModel from a file with the specified filename.
	 * @param filename name of the file to load
	 * @param exceptionHandler handler for errors during loading.
	 * @return the loaded StatModel or null if the file does not contain one
	 * @throws FileNotFoundException file could not be found
	 */
	public static StatModel load(String filename, ExceptionListener exceptionHandler) throws FileNotFoundException
	{
		StatModel statModel = null;
		Object result = null;
		XMLDecoder decoder = null;
		try
		{
			if (!isStoredForm(filename, exceptionHandler))
			{
				return null;
			}
			decoder = new XMLDecoder((new BufferedInputStream(new FileInputStream(filename))));
			decoder.setExceptionListener(exceptionHandler);
			result = decoder.readObject();
		}
		finally
		{
			if (decoder != null)
			{
				decoder.close();
			}
		}
		if (result != null && result instanceof StatModel)
		{
			statModel = ((StatModel) result);
			statModel.setFilename(filename);
			statModel.properties.setProperty(Property_FromFile, Boolean.toString(true)); //always mark as loaded from file
			return statModel;
		}
		else
		{
			return null;
		}
	}

	/** What the XML that store writes holds: elements, attributes, classes, methods and properties. */
	static final Pattern STORED_ELEMENTS = Pattern.compile("java|object|void|class|string|boolean|int|long|double|float|null");
	static final Pattern STORED_ATTRIBUTES = Pattern.compile("id|idref|index|version");
	static final Pattern STORED_CLASSES = Pattern.compile("com\\.ti\\.dvt\\.energytrace\\.core\\.(Node|Measurement(\\$Mode|\\$Range)?"
			+ "|StatModel(\\$\\w+Node|\\$StopWatch)?)|java\\.lang\\.(Enum|Boolean|Integer|Long|Double|String)|java\\.math\\.BigInteger"
			+ "|java\\.util\\.(ArrayList|LinkedHashMap|HashMap|Properties)|java\\.beans\\.XMLDecoder");
	static final Pattern STORED_METHODS = Pattern.compile("add|put|valueOf");
	static final Pattern STORED_PROPERTIES = Pattern.compile("(?!class$)\\w+");

	/**
	 * Tells whether the file holds only what store writes. XMLDecoder creates any class and calls
	 * any method a file names, so a file naming others is reported and not decoded.
	 * @throws FileNotFoundException file could not be found
	 */
	static boolean isStoredForm(String filename, ExceptionListener exceptionHandler) throws FileNotFoundException
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(new File(filename), new DefaultHandler()
			{
				StringBuilder text = new StringBuilder();

				void check(Pattern allowed, String value) throws SAXException
				{
					if (!allowed.matcher(value).matches())
					{
						throw new SAXException(filename + " is not a stored profile: " + value);
					}
				}

				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
				{
					check(STORED_ELEMENTS, qName);
					for (int i = 0; i < attributes.getLength(); i++)
					{
						String attr = attributes.getQName(i), value = attributes.getValue(i);
						if (attr.equals("class"))
							check(STORED_CLASSES, value);
						else if (attr.equals("method"))
							check(STORED_METHODS, value);
						else if (attr.equals("property"))
							check(STORED_PROPERTIES, value);
						else
							check(STORED_ATTRIBUTES, attr);
					}
					text.setLength(0);
				}

				public void characters(char[] ch, int start, int length)
				{
					text.append(ch, start, length);
				}

				public void endElement(String uri, String localName, String qName) throws SAXException
				{
					if (qName.equals("class"))
					{
						check(STORED_CLASSES, text.toString().trim());
					}
				}
			});
			return true;
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (exceptionHandler != null)
			{
				exceptionHandler.exceptionThrown(e);
			}
			return false;
		}
	}

	/**
	 * Copies the specified model into this object.
	 * @param src model to copy from.
	 */
	public void copy(StatModel src)
	{
		this.name = src.name;
		this.filename = src.filename;
		this.hostStopWatch.copy(src.hostStopWatch);
		this.targetStopWatch.copy(src.targetStopWatch);
		src.root.copyTo(this.root, true);
		//enumerate keys
		Enumeration<?> pnames = src.properties.propertyNames();
		while (pnames.hasMoreElements())
		{
			Object key = pnames.nextElement();
			this.properties.put(key, src.properties.get(key));
		}
	}

	/**
	 * Default implementation that just prints the stack trace.
	 */
	public static class StatModelExceptionListener implements ExceptionListener
	{
		public void exceptionThrown(Exception e)
		{
			e.printStackTrace();
		}
	}

	//Keys
	public static String Property_EnergyOnlyMode = "EnergyOnly";

	//Properties
	Properties properties = new Properties();

	public Properties getProperties()
	{
		return properties;
	}

	public void setProperties(Properties properties)
	{
		this.properties = properties;
	}

	public void setEnergyOnlyMode(boolean flag)
	{
		if (flag)
		{
			this.properties.put(Property_EnergyOnlyMode, true);
		}
		else
		{
			this.properties.remove(Property_EnergyOnlyMode);
		}

	}

	public boolean isEnergyOnlyMode()
	{
		if (this.properties.get(Property_EnergyOnlyMode) != null)
		{
			return true;
		}
		return false;
	}

	public static String Property_FromFile = "FromFile";

	public boolean isFromFile()
	{
		if (this.properties.get(Property_FromFile) != null)
		{
			return true;
		}
		return false;
	}

}
