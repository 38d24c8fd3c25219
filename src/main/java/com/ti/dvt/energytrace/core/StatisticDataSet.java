/*
 * Holds a named table of records, each with a string ID, a numeric ID and an array of double
 * values, plus a list of field descriptors registered through addField. Records are appended by
 * addRecord and dropped by clear, while descriptors and numFields stay as set.
 */
package com.ti.dvt.energytrace.core;

import java.util.ArrayList;

/**
 * Statistic data set class
 *
 */
public class StatisticDataSet {
	
	static final int MAX_STATS = 5; 
	
	public static enum FieldType {
		Default,
		Int,
		Long, 
		Float, 
		Double,
	}
	
	public class FieldDescriptor {
		String name;
		String description;
		FieldType type;
		
		public FieldDescriptor(String name, String description, FieldType type) {
			this.name = name;
			this.description = description;
			this.type = type;
		}
	}
	
	ArrayList<FieldDescriptor> fieldDescriptors = new ArrayList<FieldDescriptor>();
	
	public String name;
	
	public class Field {
		String name;
		double value;
	}
	
	
	public class Record {
		public String strID;
		public long id;
		public double[] args;		
		
		/**
		 * The args array is kept by reference, so later changes to it by the caller show up in
		 * this record.
		 */
		public Record(String name, long id, double[] args) {
			this.strID = name;
			this.id = id;
			this.args = args;
		}
	}
	
	public ArrayList<Record> records = new ArrayList<Record>();
	
	/** Number of fields in this data set */
	public int numFields;	
	
	/**
	 * Creates a data set with the given name and number of fields.
	 */
	public StatisticDataSet(String name, int numFields) {
		this.name = name;
		this.numFields = numFields;
	}

	
	/**
	 * Returns the index at which the descriptor was stored: the first call returns 0 and the third
	 * returns 2. Adding an equal descriptor again gets its own new index.
	 */
	public int addField(FieldDescriptor fd) {
		if(!fieldDescriptors.add(fd)) { 
			return -1;
		}
		else {
			return (fieldDescriptors.size()-1); //returns index of field 
		}
	}
	
	/**
	 * Only the records are removed; the field descriptors and numFields are kept.
	 */
	public void clear() {
		records.clear();
	}
		
	
	public void addRecord(String name, long id, double[] args) {
		records.add(new Record(name, id, args));
	}
	
	public void sortByName(boolean accending) {
		
	}
	
	public void sortById(boolean accending) {
		
	}
}
