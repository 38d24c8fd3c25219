package com.ti.dvt.energytrace.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ti.dvt.energytrace.core.Measurement.Mode;

/**
 * Node of a profile tree ({@link StatModel}) holding named {@link Measurement}s.
 * <p>
 * <b>Delta totals.</b> The value of a Delta measurement is the total of its node's subtree: a sample
 * submitted to a node is also added to the same-named Delta measurement of each ancestor (up to the
 * first one without it). The analyzer sometimes hands one record to a node and right after to one
 * of its children (a peripheral, then its interrupt or voltage-domain child; LEA, then its level).
 * So a sample equal to the one an ancestor got directly in the tree's previous submission is taken
 * as that same record and added only to the nodes below that ancestor. A parent's value is thus its
 * own direct samples plus those of its subtree it did not get itself; the count, sum and range of a
 * measurement cover its direct samples only. {@link Measurement#reset(double)} sets one measurement
 * only.
 * <p>
 * <b>Inheritance.</b> A measurement added with <code>inherit</code> is given, fresh, to every
 * descendant and to every node added below later.
 * <p>
 * A JavaBean, so a model can be stored with XMLEncoder; the parents are restored by
 * {@link #setChildren}.
 */
public class Node
{
	protected String name;
	String longName;
	boolean visible = true;
	Node parent;
	Collection<Node> children = new CopyOnWriteArrayList<Node>();
	Map<String, Measurement> measurements = new LinkedHashMap<String, Measurement>();
	/** Templates of the measurements every node added below gets (not stored). */
	Map<String, Measurement> inherited = new LinkedHashMap<String, Measurement>();
	Properties properties = new Properties();

	/** Last Delta sample submitted directly in this tree (kept by the root). */
	transient Measurement lastSubmitted;
	transient double lastSample;

	/** For XML binding only. */
	public Node()
	{
	}

	public Node(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLongName()
	{
		return longName;
	}

	public void setLongName(String longName)
	{
		this.longName = longName;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public Node getParent()
	{
		return parent;
	}

	/** Depth in the tree; the root is 0. */
	public int getLevel()
	{
		int level = 0;
		for (Node n = parent; n != null; n = n.parent)
			level++;
		return level;
	}

	/** Properties for views (not stored, not copied). */
	public Properties getProperties()
	{
		return properties;
	}

	/** A snapshot of the children, safe to iterate while nodes are added. */
	public Collection<Node> getChildren()
	{
		return new ArrayList<Node>(children);
	}

	/** Replaces the children (used by XMLDecoder) and makes this node their parent. */
	public void setChildren(Collection<Node> children)
	{
		this.children = new CopyOnWriteArrayList<Node>();
		for (Node child : children)
			addChild(child);
	}

	public Collection<Node> getVisibleChildren()
	{
		ArrayList<Node> list = new ArrayList<Node>();
		for (Node child : children)
		{
			if (child.isVisible())
				list.add(child);
		}
		return list;
	}

	public boolean hasChildren()
	{
		return !children.isEmpty();
	}

	public boolean isLeaf()
	{
		return children.isEmpty();
	}

	/**
	 * Adds a child and makes this node its parent; it gets fresh copies of the inherited
	 * measurements it lacks. Adding a child that is already there changes nothing.
	 */
	public void addChild(Node child)
	{
		if (children.contains(child))
			return;
		child.parent = this;
		children.add(child);
		for (Measurement template : inherited.values())
			child.inherit(template);
	}

	void inherit(Measurement template)
	{
		if (!measurements.containsKey(template.name))
			putMeasurement(new Measurement(template.name, template.mode));
		inherited.put(template.name, template);
		for (Node child : children)
			child.inherit(template);
	}

	/**
	 * Searches the children (and with <code>recursive</code> their subtrees) for a node of this name.
	 * @return the node or null
	 */
	public Node findChild(String name, boolean recursive)
	{
		for (Node child : children)
		{
			if (child.name != null && child.name.equals(name))
				return child;
		}
		if (recursive)
		{
			for (Node child : children)
			{
				Node found = child.findChild(name, true);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** A copy of the measurements by name (for XMLEncoder). */
	public Map<String, Measurement> getMeasurements()
	{
		return new LinkedHashMap<String, Measurement>(measurements);
	}

	/** Replaces the measurements (used by XMLDecoder). */
	public void setMeasurements(Map<String, Measurement> measurements)
	{
		this.measurements = new LinkedHashMap<String, Measurement>();
		for (Measurement m : measurements.values())
			putMeasurement(m);
	}

	void putMeasurement(Measurement m)
	{
		m.owner = this;
		measurements.put(m.name, m);
	}

	/**
	 * Adds a measurement to this node; with <code>inherit</code> all nodes below get their own
	 * fresh copy as well, now and when added later.
	 */
	public void addMeasurement(Measurement m, boolean inherit)
	{
		putMeasurement(m);
		if (inherit)
		{
			Measurement template = new Measurement(m.name, m.mode);
			inherited.put(m.name, template);
			for (Node child : children)
				child.inherit(template);
		}
	}

	/**
	 * Removes a measurement from this node, so that nodes added below no longer inherit it;
	 * with <code>recursive</code> from the whole subtree.
	 */
	public void removeMeasurement(String name, boolean recursive)
	{
		measurements.remove(name);
		inherited.remove(name);
		if (recursive)
		{
			for (Node child : children)
				child.removeMeasurement(name, true);
		}
	}

	public Measurement getMeasurement(String name)
	{
		return (name == null) ? null : measurements.get(name);
	}

	public double getMeasurementValue(String name)
	{
		return getMeasurementValue(name, false);
	}

	/**
	 * @param compare take the compare (reference) value
	 * @return the value or NaN if there is no such measurement
	 */
	public double getMeasurementValue(String name, boolean compare)
	{
		Measurement m = getMeasurement(name);
		if (m == null)
			return Double.NaN;
		return compare ? m.getCompareValue() : m.getValue();
	}

	public double getMeasurementCompareValue(String name)
	{
		return getMeasurementValue(name, true);
	}

	public double getMeasurementValuePercentage(String name, Node ref)
	{
		return getMeasurementValuePercentage(name, ref, false);
	}

	/**
	 * This node's value in percent of the value of <code>ref</code>, or of the parent when
	 * <code>ref</code> is null. NaN if either is missing or the reference value is 0.
	 */
	public double getMeasurementValuePercentage(String name, Node ref, boolean compare)
	{
		if (ref == null)
			ref = parent;
		if (ref == null)
			return Double.NaN;
		double total = ref.getMeasurementValue(name, compare);
		if (total == 0)
			return Double.NaN;
		return getMeasurementValue(name, compare) * 100 / total;
	}

	/** Called by a Delta measurement of this node after a sample was submitted to it. */
	void submitted(Measurement m, double sample)
	{
		Node root = this;
		while (root.parent != null)
			root = root.parent;
		boolean sameSample = root.lastSubmitted != null && root.lastSample == sample;
		for (Node n = parent; n != null; n = n.parent)
		{
			Measurement total = n.measurements.get(m.name);
			if (total == null || total.mode != Mode.Delta)
				break;
			if (sameSample && total == root.lastSubmitted)
				break;
			total.value += sample;
		}
		root.lastSubmitted = m;
		root.lastSample = sample;
	}

	/**
	 * Clones this node; sub-nodes are cloned as well if <code>recursive</code> is set.
	 * Subclasses return their own type.
	 */
	public Node clone(boolean recursive)
	{
		Node node = new Node(name);
		copyTo(node, recursive);
		return node;
	}

	/**
	 * Copies name, long name, visibility and measurements (with their values) to
	 * <code>target</code>; with <code>recursive</code> its children are replaced by clones of these.
	 */
	public void copyTo(Node target, boolean recursive)
	{
		target.name = name;
		target.longName = longName;
		target.visible = visible;
		target.measurements = new LinkedHashMap<String, Measurement>();
		for (Measurement m : measurements.values())
			target.putMeasurement(m.copy());
		target.inherited = new LinkedHashMap<String, Measurement>(inherited);
		if (recursive)
		{
			target.children = new CopyOnWriteArrayList<Node>();
			for (Node child : children)
				target.addChild(child.clone(true));
		}
	}

	/**
	 * Adds to this subtree the nodes of <code>other</code>'s subtree it lacks (matched by name
	 * under the same parent), with empty measurements.
	 */
	public void cloneStructure(Node other)
	{
		for (Node otherChild : other.children)
		{
			Node child = findChild(otherChild.name, false);
			if (child == null)
			{
				child = otherChild.clone(true);
				child.clearMeasurements();
				addChild(child);
			}
			else
			{
				child.cloneStructure(otherChild);
			}
		}
	}

	void clearMeasurements()
	{
		for (Measurement m : new ArrayList<Measurement>(measurements.values()))
			putMeasurement(new Measurement(m.name, m.mode));
		for (Node child : children)
			child.clearMeasurements();
	}

	/**
	 * Takes the values of <code>other</code> (same structure) as compare values of this node, and
	 * puts this minus <code>other</code> into <code>diff</code> (a clone of this node), whose
	 * compare values are <code>other</code>'s as well. A measurement <code>other</code> lacks gets
	 * no compare values.
	 */
	public void diffMeasurements(Node other, Node diff, boolean recursive)
	{
		for (Measurement m : measurements.values())
		{
			Measurement ref = other.getMeasurement(m.name);
			Measurement d = (diff != null) ? diff.getMeasurement(m.name) : null;
			if (ref == null)
			{
				m.resetCompare();
				continue;
			}
			m.setCompare(ref);
			if (d != null)
			{
				d.setCompare(ref);
				d.value = m.value - ref.value;
			}
		}
		if (recursive)
		{
			for (Node child : children)
			{
				Node otherChild = other.findChild(child.name, false);
				Node diffChild = (diff != null) ? diff.findChild(child.name, false) : null;
				if (otherChild != null)
					child.diffMeasurements(otherChild, diffChild, true);
			}
		}
	}

	/** Clears the compare values of this node (and with <code>recursive</code> of its subtree). */
	public void resetRefMeasurements(boolean recursive)
	{
		for (Measurement m : measurements.values())
			m.resetCompare();
		if (recursive)
		{
			for (Node child : children)
				child.resetRefMeasurements(true);
		}
	}
}
