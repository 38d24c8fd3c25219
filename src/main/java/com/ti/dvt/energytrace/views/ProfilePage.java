/*
 * Shows a StatModel node tree in a JFace tree table whose columns, configured through
 * DisplayProperty, each read one measurement field as a raw value, a percentage, a reference
 * percentage or a current-minus-reference difference. setInput stores the model and start node;
 * setupInput then resolves column reference nodes, gathers value ranges, builds tree columns once
 * per DisplayProperty change and hands the model to the viewer. ViewContentProvider supplies rows,
 * adding cached synthetic time, energy, power, voltage, current and battery-life rows under a
 * SystemNode in energy-only mode; FieldLabelProvider supplies text and TreeListener paints bars
 * during EraseItem. create must run before setInput.
 */
package com.ti.dvt.energytrace.views;

import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.core.DeviceStateRegister;
import com.ti.dvt.energytrace.core.Measurement;
import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.core.StatModel;
import com.ti.dvt.energytrace.core.StatModel.FuncNode;
import com.ti.dvt.energytrace.core.StatModel.PeripheralNode;
import com.ti.dvt.energytrace.core.StatModel.SystemNode;
import com.ti.dvt.energytrace.views.ProfilePage.DisplayProperty.Column;

import java.util.ArrayList;
import java.util.Formatter;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeColumn;

public class ProfilePage {
	/**
	 * Parent composite from the latest create call; init and recreate build the viewer on it.
	 */
	Composite parent;
	private TreeViewer treeViewer;
	ViewContentProvider contentProvider;
	ValueSorter valueSorter; 
	StatModel model;
	/**
	 * Reference model whose stopwatch supplies the reference elapsed time for the Time sub-node
	 * row; while it is null that row has no reference text.
	 */
	StatModel refModel = null;
	Node startNode;
	/**
	 * Alternating bar fill colors: rows at an even node level use barColor1 and odd levels
	 * barColor2, so adjacent tree levels stand apart.
	 */
	Color barColor1, barColor2;
	/**
	 * Increase and decrease colors for difference bars and overlays; the ...2 variants are darker
	 * copies used on odd node levels, and barColorBorder outlines the bars.
	 */
	Color barColorInc1, barColorDec1, barColorInc2, barColorDec2,
		  barColorBorder;
	Color colorWidgetBackground, colorWidgetBorder;
	Color diffColumnBackground;
	DisplayProperty displayProperty = new DisplayProperty();
	/**
	 * Starts true so the first setupInput creates the tree columns; setupInput clears it after
	 * building them and recreate sets it again, so repeated setupInput calls on one viewer do not
	 * add the columns twice.
	 */
	boolean displayPropertyChanged = true;
	/**
	 * Auto-expand level handed to the viewer; -1 is the JFace value for expanding every level.
	 */
	int expandLevel = -1;
	TreeListener treeListener;
	MySelectionListener mySelectionListener;
	
	public ProfilePage(){
		
	}
	
	/**
	 * Builds the viewer on first use only; a later call stores the new parent but returns the
	 * control already built, and recreate is what builds on the stored parent.
	 */
	public Control create(Composite parent){
		this.parent = parent;
		if(treeViewer == null)
			init();
		return treeViewer.getControl();
	}
	
	public DisplayProperty getDisplayProperty(){
		return displayProperty;
	}
	
	/**
	 * Only the Time sub-node row reads this model, when its text is requested, so a change shows
	 * on the next refresh.
	 */
	public void setRefModel(StatModel refModel){
		this.refModel = refModel;
	}
	
	/**
	 * Three outcomes: a plain refresh, a cleared viewer when model is null, or a full setupInput.
	 * A null startNode means the model root.
	 */
	public void setInput(StatModel model, Node startNode, boolean refreshOnly){
		// Identity comparison: an equal but different model object still takes the full path,
		// which recomputes reference nodes and ranges.
		if(refreshOnly && this.model == model && this.startNode == startNode){
			treeViewer.refresh();
			return;
		}
		
		this.model = model;
		if (model == null){
			startNode = null;
			treeViewer.setInput(null);
			return;
		}
		if(startNode==null)
			startNode = model.getRoot();
		this.startNode = startNode;
		setupInput();
	}
	
	/**
	 * Creates the viewer, its content provider and a sorter ordering rows by descending cycle
	 * count, derives the colors and attaches the paint and selection listeners. setupInput runs
	 * here when a model is already held, as after recreate, so the rebuilt viewer shows the same
	 * data.
	 */
	void init(){
		treeViewer = new TreeViewer(parent, SWT.NONE);
		contentProvider = new ViewContentProvider();
		valueSorter = new ValueSorter(StatModel.FIELD_CYCLE);
		treeViewer.setContentProvider(contentProvider);
		treeViewer.setSorter(valueSorter);
		
		treeViewer.getTree().setLinesVisible(true);
		treeViewer.getTree().setHeaderVisible(true);	
		treeViewer.setAutoExpandLevel(expandLevel);
		barColor1 = parent.getDisplay().getSystemColor(SWT.COLOR_CYAN);
		barColor2 = parent.getDisplay().getSystemColor(SWT.COLOR_DARK_CYAN);
		barColorBorder = parent.getDisplay().getSystemColor(SWT.COLOR_BLUE);
		barColorInc1 = parent.getDisplay().getSystemColor(SWT.COLOR_RED);
		// Darker variants keep two thirds of the main channel: a red of 255 becomes 170, and the
		// same is done to green for the decrease color.
		RGB rgb = barColorInc1.getRGB();
		rgb.red = (int) (rgb.red * (2.0 / 3));
		barColorInc2 = new Color(parent.getDisplay(), rgb);
		barColorDec1 = parent.getDisplay().getSystemColor(SWT.COLOR_GREEN);
		rgb = barColorDec1.getRGB();
		rgb.green = (int) (rgb.green * (2.0 / 3));
		barColorDec2 = new Color(parent.getDisplay(), rgb);
		// These two colors are allocated here, while the others are system colors that must not be
		// disposed, so only these two are released when the tree goes away.
		final Color inc2 = barColorInc2, dec2 = barColorDec2;
		treeViewer.getTree().addDisposeListener(e -> { inc2.dispose(); dec2.dispose(); });

		colorWidgetBackground = parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		colorWidgetBorder = parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BORDER);
		
		treeListener = new TreeListener();
		// EraseItem fires for each cell before its content is drawn, giving TreeListener the cell
		// bounds and GC to paint bars in.
		treeViewer.getTree().addListener(SWT.EraseItem, treeListener);
		mySelectionListener = new MySelectionListener();
		treeViewer.getTree().addSelectionListener(mySelectionListener);
		// Tooltip support makes the viewer ask FieldLabelProvider.getToolTipText for hover text.
		ColumnViewerToolTipSupport.enableFor(treeViewer);
		
		diffColumnBackground = parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
				
		if(model!=null)
			setupInput();
	}
	
	/**
	 * Builds a fresh viewer on the stored parent and detaches both listeners from the old tree;
	 * the flag is set first because init calls setupInput, which only adds columns while the flag
	 * is true.
	 */
	public Control recreate(){
		displayPropertyChanged = true;
		if(treeViewer!=null){
			treeViewer.getTree().removeListener(SWT.EraseItem, treeListener);
			treeViewer.getTree().removeSelectionListener(mySelectionListener);
		}
		treeViewer =null;
		init();
		return treeViewer.getControl();
	}

	void setupInput(){
		if(model==null)
			return;
		
		// Reference nodes are resolved by name against the current model's root on every rebuild,
		// so no column keeps a node from a previous model; columns without a name keep their
		// existing refNode.
		for(Column column: displayProperty.columns){
			if(column.refNodeName!=null)
				column.refNode = model.findNode(model.getRoot(), column.refNodeName, true);
		}
		// Ranges must be computed after reference nodes are resolved, because percentage readings
		// are taken relative to refNode.
		updateColValRange();
				
		// Columns are created in list order, so tree column i matches
		// displayProperty.columns.get(i), which TreeListener's index lookups rely on.
		if(displayPropertyChanged){
			for(Column column: displayProperty.columns){
				TreeViewerColumn tvcolumn = new TreeViewerColumn(treeViewer, SWT.NONE);
				TreeColumn tcolumn = tvcolumn.getColumn();
				tcolumn.setWidth(200);
				tcolumn.setMoveable(false);
				tcolumn.setText(column.getHeader());

				// Width defaults to 200 and is adjusted by type: 180 for names, 100 for bar-only
				// columns and 150, right-aligned, for columns showing both text and bar.
				switch(column.displayType){
				case Name:
					tcolumn.setWidth(180);
					break;
				case ValueInPercentBarOnly:
				case ValueInPercentDiffBarOnly:
				case ValueInPercentRefBarOnly:
					tcolumn.setWidth(100);
					break;
				case ValueInPercentAndBar:
				case ValueInPercentDiffAndBar:
				case ValueInPercentRefAndBar:
					tcolumn.setWidth(150);
					tcolumn.setAlignment(SWT.RIGHT);
					break;
				}
				tvcolumn.setLabelProvider(new FieldLabelProvider(column));
			}
			displayPropertyChanged = false;
		}

		// The CPU node below the start node is expanded to level 0, which makes the row visible by
		// expanding its ancestors but opens none of its children.
		treeViewer.setInput(model);
		if(model!=null){
			Node cpu = model.findNode(startNode, "CPU", true);
			if(cpu!=null)
				expandNode(cpu, 0);
		}
		// Fits the first column to its content; this expects at least one configured column, since
		// getColumn(0) throws otherwise.
		treeViewer.getTree().getColumn(0).pack();
	}
	
	public void expandNode(Node node){
		expandNode(node, -1);
	}

	/**
	 * A null node expands the whole tree; otherwise the node is revealed and expanded level deep,
	 * where -1 means all levels below it.
	 */
	public void expandNode(Node node, int level){
		if(node==null)
			treeViewer.expandAll();
		else
			treeViewer.expandToLevel(node, level);
	}
	
	// collects the value ranges of every column over the displayed subtree
	void updateColValRange(){
		// Each column gets a fresh CalValue that walks the subtree from startNode, so the ranges
		// hold only the displayed rows' values and nothing from an earlier input. startNode must
		// be non-null here.
		Node node = startNode;
		for(Column column: displayProperty.columns){
			CalValue cval = new CalValue();
			cval.findRange(node, column);
			column.rangeValue = cval.rangeValue;
			column.rangeRefValue = cval.rangeRefValue;
			column.rangeDiffValue = cval.rangeDiffValue;
		}
	}
	
	/**
	 * Only the presence of the property matters; any stored value turns the mode on.
	 */
	boolean isEnergyOnlyMode(){
		Object p = model.getProperties().get(StatModel.Property_EnergyOnlyMode);
		if(p != null)
			return true;
		return false;
	}
	
	/**
	 * Scratch holder for one node's current reading, reference reading and their difference, plus
	 * running ranges of each over many nodes. NaN marks a reading the column type does not
	 * produce.
	 */
	class CalValue{
		double value = Double.NaN;
		double refValue = Double.NaN;
		double diffValue = Double.NaN;
		Range rangeValue = new Range();
		Range rangeRefValue = new Range();
		Range rangeDiffValue = new Range();
		
		public void setValue(double value, double refValue){
			this.value = value;
			this.refValue = refValue;
			diff();
		}
		
		void diff(){
			diffValue = value - refValue;
		}
		
		void reset(){
			value = Double.NaN;
			refValue = Double.NaN;
			diffValue = Double.NaN;
		}
		
		/**
		 * Value columns read the raw measurement and its reference; the percent and
		 * percent-difference types read a percentage of the column's reference node, or peripheral
		 * active time for a PeripheralNode. Any other type leaves both NaN, so diffValue is NaN
		 * too.
		 */
		public void read(Node node, Column column){
			reset();
			if(node==null || column==null)
				return;
			switch(column.displayType){
			case Value:
				value = node.getMeasurementValue(column.dataField);
				refValue = node.getMeasurementValue(column.dataField, true);
				break;
			case ValueInPercent:
			case ValueInPercentAndBar:
			case ValueInPercentBarOnly:
			case ValueInPercentDiff:
			case ValueInPercentDiffAndBar:
			case ValueInPercentDiffBarOnly:
				if(node instanceof PeripheralNode){
					value = calPerifActivePercent((PeripheralNode)node, column.dataField);
					refValue = calPerifActivePercent((PeripheralNode)node, column.dataField, true);
				}else{
					value = node.getMeasurementValuePercentage(column.dataField, column.refNode);
					refValue = node.getMeasurementValuePercentage(column.dataField, column.refNode, true);
				}
				break;
			default:
				break;
			}
			diff();
		}
		
		/**
		 * Pre-order walk over the node and all descendants; Range ignores NaN samples, so rows
		 * without the field don't widen the range, and if every sample is NaN the range keeps its
		 * sentinels.
		 */
		public void findRange(Node node, Column column){
			read(node, column);
			rangeValue.newSample(value);
			rangeRefValue.newSample(refValue);
			rangeDiffValue.newSample(diffValue);
			if(node.hasChildren()){
				for(Node child: node.getChildren())
					findRange(child, column);
			}
		}
	}

	public class DisplayProperty{
		/**
		 * One tree column's configuration plus derived state: refNode is filled from refNodeName
		 * in setupInput and the three ranges by updateColValRange.
		 */
		public class Column{
			String header;
			String tooltip;
			String dataField;
			String refNodeName;
			DisplayType displayType;
			Node refNode=null;
			Range rangeValue = new Range();
			Range rangeRefValue = new Range();
			Range rangeDiffValue = new Range();
			Color bgColor = null;
			
			public Column(){
				
			}
			
			public Column(String header, String tooltip, String dataField, String refNodeName,
					DisplayType displayType){
				this.header = header;
				this.tooltip = tooltip;
				this.dataField = dataField;
				this.refNodeName = refNodeName;
				this.displayType = displayType;
			}
			
			public String getHeader() {
				return header;
			}
			public void setHeader(String header) {
				this.header = header;
			}
			public String getTooltip() {
				return tooltip;
			}
			public void setTooltip(String tooltip) {
				this.tooltip = tooltip;
			}
			public String getDataField() {
				return dataField;
			}
			public void setDataField(String dataField) {
				this.dataField = dataField;
			}
			public String getRefNodeName() {
				return refNodeName;
			}
			public void setRefNodeName(String refNodeName) {
				this.refNodeName = refNodeName;
			}
			public DisplayType getDisplayType() {
				return displayType;
			}
			public void setDisplayType(DisplayType displayType) {
				this.displayType = displayType;
			}
			
		}
		
		/**
		 * Columns in display order; the index in this list is the tree column index.
		 */
		ArrayList<Column> columns = new ArrayList<Column>();
		/**
		 * When set, Value text gets a difference suffix and full bars get an overlay showing the
		 * change from the reference.
		 */
		boolean diffVisible=false;
		/**
		 * When set, non-leaf rows get no bars and no text outside the Name column.
		 */
		boolean leafOnly=false;
		/**
		 * While locked, TreeListener paints nothing and node rows get no text; sub-node rows still
		 * get theirs, as their text is fetched before the lock check.
		 */
		boolean locked=false;
		
		public void addColumn(Column column){
			columns.add(column);
		}
		
		public void clear(){
			columns.clear();
		}

		public boolean isDiffVisible() {
			return diffVisible;
		}

		public void setDiffVisible(boolean diffVisible) {
			this.diffVisible = diffVisible;
		}

		public boolean isLeafOnly() {
			return leafOnly;
		}

		public void setLeafOnly(boolean leafOnly) {
			this.leafOnly = leafOnly;
		}

		public ArrayList<Column> getColumns() {
			return columns;
		}
		
		public void lock(){
			locked = true;
		}
		
		public void unlock(){
			locked = false;
		}
		
		public boolean isLocked(){
			return locked;
		}		
	}
	
	/**
	 * How a column presents its field. The ...BarOnly types have no case in
	 * FieldLabelProvider.getText, so their cells show only the painted bar; Default and ValueRef
	 * give node rows no text either.
	 */
	public enum DisplayType {
		Default,
		Name,
		Value,
		ValueInPercent,
		ValueInPercentAndBar,
		ValueInPercentBarOnly,
		ValueInPercentDiff,
		ValueInPercentDiffAndBar,
		ValueInPercentDiffBarOnly,
		ValueInPercentRef,
		ValueInPercentRefAndBar,
		ValueInPercentRefBarOnly,
		ValueRef
	}
		
	class MySelectionListener implements SelectionListener{
		/**
		 * Rows whose data is not a Node, such as the system sub-node rows, are ignored. A selected
		 * FuncNode gets line number -1 before the model notifies its listeners with this listener
		 * as source.
		 */
		public void widgetSelected(SelectionEvent event) {
			if(!(event.item.getData() instanceof Node)){
				return;
			}
            Node node = (Node) event.item.getData();
            if(node instanceof FuncNode){
        		FuncNode funcNode = (FuncNode) node;
        		funcNode.setLineNo(-1);
        	}
            if(node!=null && model!=null)
			model.fireSelectionEvent(this, node);			
		}

		public void widgetDefaultSelected(SelectionEvent event) {
		}
		
	}
	

	class TreeListener implements Listener{
		
		/**
		 * Bails out when locked, when the index is past the configured columns or when the column
		 * has no bar; otherwise shades difference columns and draws a difference bar for sub-node
		 * rows, or computes current and reference percentages for node rows and draws a full or
		 * difference bar.
		 */
		public void handleEvent(Event event) {
			if(displayProperty.isLocked())
				return;

			// Guards the columns.get lookups below against a tree column index past the configured
			// list.
			if (event.index >= displayProperty.columns.size())
				return;
			if(!isBar(event))
				return;
			// Difference columns get the info background across the whole cell before any bar, so
			// rows that end up with no bar are still shaded.
			if(isDiffBar(event)){
				fillBackground(event, diffColumnBackground);	
			}
			if(event.item.getData() instanceof SystemSubNodeBase){
				if(isDiffBar(event)){
					SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
					if (snode.type == SystemSubNodeBase.Type.Power) //skip power diff bar
						return;
					// The sub-node's percentage change against its reference is the bar length; 12
					// against 10 gives 20, drawn over 20/50 of the track by drawPercentDiffBar2.
					double dvalue = snode.calDiffPercent();
					drawPercentDiffBar(null, event, 100, dvalue);
				}	
				return;
			}
			String measName = getMeasurementName(event);
			if(measName==null)
				return;
			
			Node node = (Node) event.item.getData();
			// Rows lacking this column's measurement get no bar.
			if(node==null || node.getMeasurement(measName)==null)
				return;
			
			//получаем проценты
			double percent = Double.NaN;
			double percent2 = Double.NaN;

			Column colProp = displayProperty.columns.get(event.index);
			// Peripherals get percentages only with a reference node, as active time over elapsed
			// time; a SystemNode only for the energy field, as current power relative to reference
			// power; every other node its own percentage of refNode.
			if(node instanceof PeripheralNode){
				if(colProp.refNode!=null){
					percent = calPerifActivePercent((PeripheralNode)node, measName );
					percent2 = calPerifActivePercent((PeripheralNode)node, measName, true);
				}
			}else if(node instanceof SystemNode){
				if(colProp.dataField.equalsIgnoreCase(StatModel.FIELD_ENERGY)){
					percent = calSystemPower((SystemNode)node, false);
					percent2 = calSystemPower((SystemNode)node, true);
					// The reference becomes the 100 baseline: power 2.0 against 2.5 gives percent
					// 80, percent2 100 and, below, a difference of -20.
					percent = percent * 100 / percent2; //считаем процент
					percent2 = 100;
				}
			}else{
				percent = node.getMeasurementValuePercentage(measName, colProp.refNode);
				percent2 = node.getMeasurementValuePercentage(measName, colProp.refNode, true);
			}
			
			//получаем длину диффА
			double diff = Double.NaN;
			// Reference-only columns get no difference, so their bars carry no overlay.
			if (!Double.isNaN(percent) && !Double.isNaN(percent2) &&
					colProp.displayType != DisplayType.ValueInPercentRefAndBar &&
					colProp.displayType != DisplayType.ValueInPercentRefBarOnly){
				diff = percent - percent2;
			}
							
			//рисуем исходные бары
			if(isFullBar(event)){
				// SystemNode rows never get a full bar, only the difference bar in difference
				// columns; reference columns draw the reference percentage instead of the current
				// one.
				if(!(node instanceof SystemNode)){
					if(isRefCol(event))
						drawPercentBar(node, event, percent2, diff);
					else
						drawPercentBar(node, event, percent, diff);
				}
			} else if(isDiffBar(event)){
				drawPercentDiffBar(node, event, percent, diff);		
			}
		}

		boolean isRefCol(Event event){
			Column colProp = displayProperty.columns.get(event.index);
			if(colProp.displayType == DisplayType.ValueInPercentRefAndBar || colProp.displayType == DisplayType.ValueInPercentRefBarOnly)
				return true;
			else
				return false;
		}
		
		boolean isFullBar(Event event){
			Column colProp = displayProperty.columns.get(event.index);
			if(colProp.displayType == DisplayType.ValueInPercentAndBar || colProp.displayType == DisplayType.ValueInPercentBarOnly
					|| colProp.displayType == DisplayType.ValueInPercentRefAndBar || colProp.displayType == DisplayType.ValueInPercentRefBarOnly)
				return true;
			else
				return false;
			
		}
		
		boolean isDiffBar(Event event){
			Column colProp = displayProperty.columns.get(event.index);
			if(colProp.displayType == DisplayType.ValueInPercentDiffAndBar || colProp.displayType == DisplayType.ValueInPercentDiffBarOnly)
				return true;
			else
				return false;
		}

		boolean isBar(Event event){
			boolean fullBar = isFullBar(event);
			boolean diffBar = isDiffBar(event);
			if(!fullBar && !diffBar)
				return false;
			
			return true;
		}

		String getMeasurementName(Event event){
			Column colProp = displayProperty.columns.get(event.index);
			return colProp.dataField;
		}
		
		void fillBackground(Event event, Color color){
			int x = event.x;
			int y = event.y;
			int w = event.width;
			int h = event.height;
			GC gc = event.gc;
	
			Color oldBackgrnd = gc.getBackground();
			Color oldForegrnd = gc.getForeground();
	
			gc.setBackground(color);
			gc.setForeground(colorWidgetBorder);
			gc.fillRectangle(x, y, w, h);
	
			gc.setBackground(oldBackgrnd);
			gc.setForeground(oldForegrnd);			
		}
		
		/**
		 * Draws a track of width w with a filled segment for percent and an optional overlay for
		 * diff. Example: cell width 150 at node level 2 gives xoffset 10 and w = 150 - 10 - 5 - 30
		 * = 105, so 40 percent fills 42 pixels; the 30 pixels at the right stay uncovered.
		 */
		public void drawPercentBar(Node node, Event event, double percent, double diff){
			if(Double.isNaN(percent))
					return;
			// node must be non-null here, unlike in the difference bar method, since its leaf
			// state and level are read.
			if(displayProperty.leafOnly && !node.isLeaf())
				return;
			// The assert only runs at engineering level above zero and with Java assertions
			// enabled.
			if(Activator.engineeringLevel > 0)
				assert percent<=100;
		
			GC gc = event.gc;
	
			int xmargin = 5;
			int textWid = 30;
			int xoffset = node.getLevel() * xmargin;
			Column colProp = displayProperty.columns.get(event.index);
			// Columns measured against a reference node drop the level indent and start at a fixed
			// 5-pixel margin.
			if(colProp.refNode != null)
				xoffset = xmargin;
			int yoffset = 4;
	
			int x = event.x + xoffset;
			int y = event.y +yoffset;
			int w = event.width - xoffset - xmargin - textWid;

			// Narrow cells clamp w to 0, so the track and the filled part collapse instead of
			// going negative.
			if(w<0)
				w = 0;
			
			int h = event.height - 2*yoffset;
			
			int wid = (int)( (w*percent)/100 );
			assert(wid <=w);
	
			Color oldBackgrnd = gc.getBackground();
			Color oldForegrnd = gc.getForeground();
			gc.setBackground(colorWidgetBackground);
			gc.setForeground(colorWidgetBorder);
			gc.fillRectangle(x, y, w, h);
			
			gc.setForeground(barColorBorder);
			if(node.getLevel() % 2 == 0)
				gc.setBackground(barColor1);
			else 
				gc.setBackground(barColor2);
			// A zero percent leaves only the empty track, with no outline.
			if(percent != 0){
				gc.fillRectangle(x, y, wid, h);
				gc.drawRectangle(x, y, wid, h-2);
			}
			
			// A positive diff fills the last diffwid pixels of the bar in the increase color; a
			// negative one outlines diffwid pixels just past the bar's end, up to where the
			// reference reached. With w 105, wid 42 and diff 10, the filled part spans x+32 to
			// x+42.
			if(displayProperty.diffVisible && !Double.isNaN(diff) && diff!=0){
				int diffwid = (int) Math.abs((w*diff/100));
				if(diff > 0){ // use inc color
					gc.setBackground(barColorInc1);
					x = x+wid-diffwid;
					gc.fillRectangle(x, y, diffwid, h);
					gc.drawRectangle(x, y, diffwid, h-2);
				}else if( diff < 0 ){ // outline only
					x+=wid;
					gc.drawRectangle(x, y, diffwid, h-2);
				}
	
			}
			
			gc.setBackground(oldBackgrnd);
			gc.setForeground(oldForegrnd);			
		}
		
		/**
		 * True for the node named DeviceStateRegister.PM_LPM and for its direct children;
		 * difference bars swap their colors for these rows except in energy columns.
		 */
		boolean isLowPowerItem(Node node){
			if(node==null)
				return false;
			String name = node.getName();
			if( name.equals(DeviceStateRegister.PM_LPM) )
				return true;
			if( node.getParent()!=null && node.getParent().getName().equals(DeviceStateRegister.PM_LPM) )
				return true;
			
			return false;
			
		}
		
		/**
		 * Case-sensitive substring test on the column's field name.
		 */
		boolean isColumnEnergy(Column col){
			if(col.dataField.contains("Energy"))
				return true;
			else
				return false;
		}
		
		public void drawPercentDiffBar1(Node node, Event event, double percent, double diff){
			if(Double.isNaN(diff))
				return;
			if(displayProperty.leafOnly && node !=null && !node.isLeaf())
				return;
		
			GC gc = event.gc;
	
			int xmargin = 5;
			int textWid = 30;
			int nodeLevel = 2;
			if(node!=null)
				nodeLevel = node.getLevel();
			int xoffset = nodeLevel * xmargin;
			Column colProp = displayProperty.columns.get(event.index);
			if(colProp.refNode != null || node==null)
				xoffset = xmargin;
			int yoffset = 4;
	
			int x = event.x + xoffset;
			int y = event.y +yoffset;
			int w = event.width - xoffset - xmargin - textWid;
			if(w<0)
				w = 0;
			int h = event.height - 2*yoffset;
	
			Color oldBackgrnd = gc.getBackground();
			Color oldForegrnd = gc.getForeground();
			gc.setBackground(colorWidgetBackground);
			gc.setForeground(colorWidgetBorder);
			gc.fillRectangle(x, y, w, h);
			if(nodeLevel % 2 == 0)
				gc.setBackground(barColor1);
			else 
				gc.setBackground(barColor2);	
			
			int range = 10;
			double drange = Math.max(Math.abs(colProp.rangeDiffValue.max), Math.abs(colProp.rangeDiffValue.min));
			if(!Double.isNaN(drange) && drange!=Double.MAX_VALUE){
				range = (int) Math.ceil(drange);
				if(range<=1)
					range =1;
			}
			int wid = (int) ((w/2 * diff)/range);
			if(wid > 0)
				wid =Math.min(wid, w/2);
			else if(wid < 0)
				wid=Math.max(wid, -w/2);
			
			x += w/2;

			gc.setForeground(barColorBorder);
			if(diff > 0){
				if(nodeLevel % 2 == 0){ 
					gc.setBackground(barColorInc1);
					if(isLowPowerItem(node) && !isColumnEnergy(colProp))
						gc.setBackground(barColorDec1);
					else if(event.item.getData() instanceof SystemSubNodeBase){
						SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
						if(snode.type == SystemSubNodeBase.Type.BatteryLife)
							gc.setBackground(barColorDec1);				
					}
				}else{
					gc.setBackground(barColorInc2);
					if(isLowPowerItem(node) && !isColumnEnergy(colProp))
						gc.setBackground(barColorDec2);
					else if(event.item.getData() instanceof SystemSubNodeBase){
						SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
						if(snode.type == SystemSubNodeBase.Type.BatteryLife)
							gc.setBackground(barColorDec2);				
					}
				}
			}else{
				if(nodeLevel % 2 == 0){
					gc.setBackground(barColorDec1);
					if(isLowPowerItem(node)&& !isColumnEnergy(colProp))
						gc.setBackground(barColorInc1);
					else if(event.item.getData() instanceof SystemSubNodeBase){
						SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
						if(snode.type == SystemSubNodeBase.Type.BatteryLife)
							gc.setBackground(barColorInc1);				
					}
				}else{
					gc.setBackground(barColorDec2);
					if(isLowPowerItem(node)&& !isColumnEnergy(colProp))
						gc.setBackground(barColorInc2);
					else if(event.item.getData() instanceof SystemSubNodeBase){
						SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
						if(snode.type == SystemSubNodeBase.Type.BatteryLife)
							gc.setBackground(barColorInc2);				
					}
				}
			}
			
				gc.fillRectangle(x, y, wid, h);
			gc.drawRectangle(x, y, wid, h-2);
			gc.setBackground(oldBackgrnd);
			gc.setForeground(oldForegrnd);
		}
	
		/**
		 * Delegates to drawPercentDiffBar2, the linear variant.
		 */
		public void drawPercentDiffBar(Node node, Event event, double percent, double diff){
			drawPercentDiffBar2(node, event, percent, diff);
		}
			
		/**
		 * Draws a bar from the track's left edge whose length is |diff| on a 50-point scale and
		 * whose color shows the sign. Example: w 105 and diff -20 give wid = 105 * 20 / 50 = 42 in
		 * the decrease color; any |diff| of 50 or more fills the whole track. node is null for
		 * sub-node rows, which then use level-2 colors and the fixed 5-pixel margin.
		 */
		public void drawPercentDiffBar2(Node node, Event event, double percent, double diff){
			if(Double.isNaN(diff))
				return;
			final int range = 50;
			double linDiff = Math.abs(diff);
			if(linDiff > range)
				linDiff = range;
			// Checked before any drawing, so skipped rows keep only the background shading done by
			// handleEvent.
			if(displayProperty.leafOnly && node !=null && !node.isLeaf())
				return;
		
			GC gc = event.gc;
	
			int xmargin = 5;
			int textWid = 30;
			int nodeLevel = 2;
			if(node!=null)
				nodeLevel = node.getLevel();
			int xoffset = nodeLevel * xmargin;
			Column colProp = displayProperty.columns.get(event.index);
			if(colProp.refNode != null || node==null)
				xoffset = xmargin;
			int yoffset = 4;
	
			int x = event.x + xoffset;
			int y = event.y +yoffset;
			int w = event.width - xoffset - xmargin - textWid;
			if(w<0)
				w = 0;
			int h = event.height - 2*yoffset;
			
			Color oldBackgrnd = gc.getBackground();
			Color oldForegrnd = gc.getForeground();
			gc.setBackground(colorWidgetBackground);
			gc.setForeground(colorWidgetBorder);
			gc.fillRectangle(x, y, w, h);
			if(nodeLevel % 2 == 0)
				gc.setBackground(barColor1);
			else 
				gc.setBackground(barColor2);	
			
			int wid = (int) (w*linDiff/ range);
			if(diff == 0)
				wid = 0;
			assert(wid <=w);

			gc.setForeground(barColorBorder);
			// Positive differences use the increase colors and the rest the decrease colors,
			// darker on odd levels. Low-power rows in non-energy columns and battery-life sub-node
			// rows take the opposite color, so a rise there is drawn in the decrease color.
			if(diff > 0){
				if(nodeLevel % 2 == 0){ 
					gc.setBackground(barColorInc1);
					if(isLowPowerItem(node) && !isColumnEnergy(colProp))
						gc.setBackground(barColorDec1);
					else if(event.item.getData() instanceof SystemSubNodeBase){ 
						SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
						if(snode.type == SystemSubNodeBase.Type.BatteryLife)
							gc.setBackground(barColorDec1);				
					}
				}else{
					gc.setBackground(barColorInc2);
					if(isLowPowerItem(node) && !isColumnEnergy(colProp))
						gc.setBackground(barColorDec2);
					else if(event.item.getData() instanceof SystemSubNodeBase){ 
						SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
						if(snode.type == SystemSubNodeBase.Type.BatteryLife)
							gc.setBackground(barColorDec2);				
					}
				}
			}else{
				if(nodeLevel % 2 == 0){
					gc.setBackground(barColorDec1);
					if(isLowPowerItem(node)&& !isColumnEnergy(colProp))
						gc.setBackground(barColorInc1);
					else if(event.item.getData() instanceof SystemSubNodeBase){ 
						SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
						if(snode.type == SystemSubNodeBase.Type.BatteryLife)
							gc.setBackground(barColorInc1);				
					}
				}else{
					gc.setBackground(barColorDec2);
					if(isLowPowerItem(node)&& !isColumnEnergy(colProp))
						gc.setBackground(barColorInc2);
					else if(event.item.getData() instanceof SystemSubNodeBase){ 
						SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
						if(snode.type == SystemSubNodeBase.Type.BatteryLife)
							gc.setBackground(barColorInc2);				
					}
				}
			}
			
			gc.fillRectangle(x, y, Math.abs(wid), h);
			gc.drawRectangle(x, y, Math.abs(wid), h-2);
			gc.setBackground(oldBackgrnd);
			gc.setForeground(oldForegrnd);
		}

		public void drawPercentDiffBarLog(Node node, Event event, double percent, double diff){
			if(Double.isNaN(diff))
				return;
			double linDiff = Math.abs(diff);
			linDiff *= 10.0;
			if(linDiff < 1.0)
				linDiff = 1.0;
			else if( linDiff > 1000 )
				linDiff = 1000;
			linDiff = Math.log10(linDiff);
			
			if(displayProperty.leafOnly && node !=null && !node.isLeaf())
				return;
		
			GC gc = event.gc;
	
			int xmargin = 5;
			int textWid = 30;
			int nodeLevel = 2;
			if(node!=null)
				nodeLevel = node.getLevel();
			int xoffset = nodeLevel * xmargin;
			Column colProp = displayProperty.columns.get(event.index);
			if(colProp.refNode != null || node==null)
				xoffset = xmargin;
			int yoffset = 4;
	
			int x = event.x + xoffset;
			int y = event.y +yoffset;
			int w = event.width - xoffset - xmargin - textWid;
			if(w<0)
				w = 0;
			int h = event.height - 2*yoffset;
			
			Color oldBackgrnd = gc.getBackground();
			Color oldForegrnd = gc.getForeground();
			gc.setBackground(colorWidgetBackground);
			gc.setForeground(colorWidgetBorder);
			gc.fillRectangle(x, y, w, h);
			if(nodeLevel % 2 == 0)
				gc.setBackground(barColor1);
			else 
				gc.setBackground(barColor2);	
			
			final int range = 3;
			int wid = (int) (w*linDiff/ range);
			if(diff == 0)
				wid = 0;
			assert(wid <=w);

			gc.setForeground(barColorBorder);
			if(diff > 0){
				if(nodeLevel % 2 == 0){ 
					gc.setBackground(barColorInc1);
					if(isLowPowerItem(node) && !isColumnEnergy(colProp))
						gc.setBackground(barColorDec1);
					else if(event.item.getData() instanceof SystemSubNodeBase){ 
						SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
						if(snode.type == SystemSubNodeBase.Type.BatteryLife)
							gc.setBackground(barColorDec1);				
					}
				}else{
					gc.setBackground(barColorInc2);
					if(isLowPowerItem(node) && !isColumnEnergy(colProp))
						gc.setBackground(barColorDec2);
					else if(event.item.getData() instanceof SystemSubNodeBase){ 
						SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
						if(snode.type == SystemSubNodeBase.Type.BatteryLife)
							gc.setBackground(barColorDec2);				
					}
				}
			}else{
				if(nodeLevel % 2 == 0){
					gc.setBackground(barColorDec1);
					if(isLowPowerItem(node)&& !isColumnEnergy(colProp))
						gc.setBackground(barColorInc1);
					else if(event.item.getData() instanceof SystemSubNodeBase){ 
						SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
						if(snode.type == SystemSubNodeBase.Type.BatteryLife)
							gc.setBackground(barColorInc1);				
					}
				}else{
					gc.setBackground(barColorDec2);
					if(isLowPowerItem(node)&& !isColumnEnergy(colProp))
						gc.setBackground(barColorInc2);
					else if(event.item.getData() instanceof SystemSubNodeBase){ 
						SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
						if(snode.type == SystemSubNodeBase.Type.BatteryLife)
							gc.setBackground(barColorInc2);				
					}
				}
			}
			
			gc.fillRectangle(x, y, Math.abs(wid), h);
			gc.drawRectangle(x, y, Math.abs(wid), h-2);
			gc.setBackground(oldBackgrnd);
			gc.setForeground(oldForegrnd);
		}
		
	}
	
	/**
	 * Maps the model to rows: the model input stands for startNode's children, SystemNodes get
	 * synthetic sub-node rows, and sub-nodes give their statistics rows.
	 */
	public class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
		
		/**
		 * Returns null without a model; when the input is the model, startNode's children are the
		 * top rows, so startNode itself is not shown.
		 */
		public Object[] getElements(Object parent) {
			if(model == null)
				return null;
			if(parent.equals(model))
				return getChildren(startNode);
			return getChildren(parent);
		}
	
		public Object[] getChildren(Object parent) {
			if(parent instanceof SystemNode){
				return getSystemNodeChildren(parent);
			}else if(parent instanceof SystemSubNodeBase){
				return ((SystemSubNodeBase) parent).getChildren();
			}else if(parent instanceof Node){
				Node parentNode = (Node) parent;
				Object[] children = parentNode.getChildren().toArray();
				// In energy-only mode the start node shows only its first SystemNode child, hiding
				// the other branches.
				if(parent == startNode && isEnergyOnlyMode()){
					for(int i=0;i<children.length;i++){
						if(children[i] instanceof SystemNode)
							return new Object[]{children[i]}; 
					}
				}
				// The peripheral group lists only children whose isVisible is true; the filtered
				// list is rebuilt on every call.
				if(parentNode.getName().equals(DeviceStateRegister.G_PERIF)){
					ArrayList<Node> visibleChildren = new ArrayList<Node>();
					for(Node node: parentNode.getChildren()){						
						if (node.isVisible())
							visibleChildren.add(node);
					}
					return visibleChildren.toArray();
				}
				return children;
			}
			else{
				return new Object[0];
			}
		}
		public Object getParent(Object child) {
			if (child instanceof Node) {
				return ((Node) child).getParent();
			}
			return null;
		}
		/**
		 * Reports true for every SystemNode without building its sub-nodes; outside energy-only
		 * mode getChildren then returns none.
		 */
		public boolean hasChildren(Object parent) {
			if(parent instanceof SystemNode)
					return true;
			if(parent instanceof SystemSubNodeBase){
				if(((SystemSubNodeBase) parent).getChildren().length > 0)
					return true;
				else
					return false;
			}
			
			if (parent instanceof Node)
				return ((Node) parent).hasChildren();
			return false;
		}
	}
	
	class ViewLabelProvider extends LabelProvider {
		public Image getImage(Object element) {
			return super.getImage(element);
		}
		
		public String getText(Object element) {
			if(element instanceof Node){
				String displayName = ((Node) element).getLongName();
				if(displayName == null || displayName.length() == 0)
					displayName = ((Node) element).getName();
				return displayName;
			}
			
			return element.toString();
		}
	}
	
	
	
	/**
	 * Sorts sibling nodes: on level 1 by a fixed category order, deeper by the sortBy measurement
	 * in descending order.
	 */
	class ValueSorter extends ViewerSorter{
		
		String sortBy = null;
		
		 public ValueSorter(String sortBy) {
			this.sortBy = sortBy;
		}

		public int category(Object element) {
			return super.category(element);
		}
		
		/**
		 * Higher priority sorts first: System 10, CPU 8, PERIF 6, CLK 4, anything else 0.
		 */
		private int getCatPriority(Node node){
			if(node.getName().equals("System")){
				return 10;
			}
			if(node.getName().equals("CPU")){
				return 8;
			}
			if(node.getName().equals("PERIF")){
				return 6;
			}
			if(node.getName().equals("CLK")){
				return 4;
			}
			return 0;			
		}
		
		public int compare(Viewer viewer, Object e1, Object e2) {
			if(sortBy == null)
				return super.compare(viewer, e1, e2);
			if((e1 instanceof Node) && (e2 instanceof Node) ){
				Node node1 = (Node) e1;
				Node node2 = (Node) e2;
				int level1 = node1.getLevel();
				int level2 = node2.getLevel();
				assert(level1==level2);
				// p2 - p1 puts higher priorities first; System against CPU gives 8 - 10 = -2, so
				// System comes first, and equal priorities compare as 0.
				if(level1==1){ //sort by category
					int p1 = getCatPriority(node1);
					int p2 = getCatPriority(node2);					
					return p2 - p1;
				}
				// NaN readings count as 0, so such rows sort after positive values.
				double val1 = node1.getMeasurementValue(sortBy);
				if(Double.isNaN(val1))
					val1 = 0;
				double val2 = node2.getMeasurementValue(sortBy);
				if(Double.isNaN(val2))
					val2 = 0;
				// The difference is cast to int, so values less than 1 apart compare equal: 5.7
				// and 2.0 give -3.7, cast to -3, putting the 5.7 node first. Differences beyond
				// the int range saturate at its limits.
				double diff = val2 - val1; //reversed order
				return (int) diff;
			}
			return 0;
		}
		public boolean isSorterProperty(Object element, String property) {
			return super.isSorterProperty(element, property);
		}
		public void sort(Viewer viewer, Object[] elements) {
			super.sort(viewer, elements);
		}
	}	

	
	/**
	 * Running minimum and maximum; the opposite extreme starting values let the first sample set
	 * both, and a Range with no samples keeps them.
	 */
	class Range{
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		
		public void reset(){
			max = -Double.MAX_VALUE;
			min = Double.MAX_VALUE;
		}
		
		public void newSample(double value){
			if(Double.isNaN(value))
				return;
			max = Math.max(max, value);
			min = Math.min(min, value);			
		}
	}

	/**
	 * Supplies text, icon, color and tooltip for one column, holding that column's Column directly
	 * rather than looking it up by index.
	 */
	class FieldLabelProvider extends ColumnLabelProvider{
		Column columnProperty;
		String TooltipULP = "ULP Advice available, see Advice View for more details.";
		Image ulpIcon;
		
		public FieldLabelProvider(Column columnProperty){
			this.columnProperty = columnProperty;
		}
		
		public Color getBackground(Object element) {
			return super.getBackground(element);
		}

		public Font getFont(Object element) {
			return super.getFont(element);
		}

		/**
		 * Sub-node rows take their color from the sub-node for this column's type, falling back to
		 * the default when it gives null; node rows always use the default.
		 */
		public Color getForeground(Object element) {
			if(!(element instanceof Node)){
				Color color = null;
				if( element instanceof SystemSubNodeBase){
					SystemSubNodeBase snode = (SystemSubNodeBase) element;
					color = snode.getForeground(columnProperty.displayType);
				}
				if (color == null) {
					color = super.getForeground(element);
				}
				return color;
			}
			
			return super.getForeground(element);
		}

		/**
		 * The info icon appears only in the Name column for FuncNodes marked with the P_ULP_MARKER
		 * property; it is created once per provider and reused.
		 */
		public Image getImage(Object element) {
			if(isFuncWithULPAdvice(element)==true){
				if(columnProperty.displayType == DisplayType.Name) {
					ImageDescriptor desc = Activator.getImageDescriptor("icons/icon_info_red.png");
					if(ulpIcon == null)
						ulpIcon = desc.createImage();
					return ulpIcon;
				}
			}
			return super.getImage(element);
		}
		
		/**
		 * Releases the lazily created icon, if any, when the viewer disposes the provider.
		 */
		public void dispose() {
			if(ulpIcon != null)
				ulpIcon.dispose();
			super.dispose();
		}
		
		private boolean isFuncWithULPAdvice(Object element) {
			if(element instanceof StatModel.FuncNode){
				StatModel.FuncNode	node = (FuncNode) element;
				// Boolean.valueOf is true only for the text "true" in any case, so a missing
				// property reads as false.
				if(Boolean.valueOf(node.getProperties().getProperty(StatModel.P_ULP_MARKER)) == true )
					return true;
			}
			return false;
		}

		public String getToolTipText(Object element) {
			//use same logic as for icon
			if(isFuncWithULPAdvice(element)==true){
				if(columnProperty.displayType == DisplayType.Name) {
					return TooltipULP;
				}
			}
			return super.getToolTipText(element);
		}

		/**
		 * Sub-node rows ask the sub-node for text by display type. For node rows, lock and
		 * leafOnly can suppress text, then each display type computes its value; types without a
		 * case return null.
		 */
		public String getText(Object element) {
			if(!(element instanceof Node)){
				String retText = null;
				if( element instanceof SystemSubNodeBase){
					SystemSubNodeBase snode = (SystemSubNodeBase) element;
					retText = snode.getText(columnProperty.displayType);
				}
				return retText;
			}
			
			Node node = (Node) element;
			
			if(displayProperty.isLocked())
				return null;
			
			//not show text in this column for non-leaf nodes. E.g. power.
			if(displayProperty.leafOnly && !node.isLeaf() && columnProperty.displayType!=DisplayType.Name)
				return null;
			
			String retText = null;
			double val=Double.NaN;
			double val2=Double.NaN;
			
			switch(columnProperty.displayType){
			case Name:
				String displayName = node.getLongName();
				if(displayName == null || displayName.length() == 0)
					displayName = node.getName();
				retText = displayName;
				
		
				break;
				
			case Value:
				val = node.getMeasurementValue(columnProperty.dataField);
				val2 = node.getMeasurementValue(columnProperty.dataField, true);
				if(columnProperty.dataField == StatModel.FIELD_CYCLE){
					val /= 1000000;
					val2 /= 1000000;
				}
				// Values are truncated toward zero; with diffVisible and a reference value, 1234.9
				// against 1200.0 reads "1234 (34)".
				if(!Double.isNaN(val)){
					retText = Long.toString((long)val);
					if(displayProperty.diffVisible && !Double.isNaN(val2)){
						double diff = val - val2;
						retText += " (" + Long.toString((long)diff) + ")";
					}
				}
				break;
			case ValueInPercent:
			case ValueInPercentAndBar:
				// Peripheral percentages need a reference node; without one the cell stays empty.
				if( node instanceof PeripheralNode){
					if(columnProperty.refNode != null){
						val = calPerifActivePercent((PeripheralNode)node, columnProperty.dataField);
						val2 = calPerifActivePercent((PeripheralNode)node, columnProperty.dataField, true);
					}
				} else if( node instanceof SystemNode ){
					if(columnProperty.dataField != null){
						// SystemNode energy is shown relative to reference power: 2.0 against 2.5
						// reads 80, and a missing or zero reference shows 100. The cycle field
						// always reads 100 for a SystemNode.
						if(columnProperty.dataField.equalsIgnoreCase(StatModel.FIELD_ENERGY)){
							val = calSystemPower((SystemNode)node, false);
							val2 = calSystemPower((SystemNode)node, true);
							if(Double.isNaN(val2) || val2 ==0 ){
								val = 100;
							}else
								val = (val*100)/val2;
							val2 = 100;
							
						}else if(columnProperty.dataField.equalsIgnoreCase(StatModel.FIELD_CYCLE)){
							val = 100;
						}
					}
				}else{
					val = node.getMeasurementValuePercentage(columnProperty.dataField, columnProperty.refNode);
					val2 = node.getMeasurementValuePercentage(columnProperty.dataField, columnProperty.refNode, true);
				}				
				
				// Values of 100 or more drop the decimal by truncation: 100.7 shows "100" and
				// 42.37 shows "42.4", while 99.96 is under 100 and rounds to "100.0".
				if(!Double.isNaN(val)){			
					if(val >= 100)
						retText = doubleToString(val, 0, true);
					else
						retText = doubleToString(val, 1, true);						
				}
				break;
				
			case ValueInPercentDiff:
			case ValueInPercentDiffAndBar:
				double diff = Double.NaN;
				if( node instanceof PeripheralNode){
					if(columnProperty.refNode != null){
						val = calPerifActivePercent((PeripheralNode)node, columnProperty.dataField);
						val2 = calPerifActivePercent((PeripheralNode)node, columnProperty.dataField, true);
					}
				} else if(node instanceof SystemNode){
					if(columnProperty.dataField != null){
						if(columnProperty.dataField.equalsIgnoreCase(StatModel.FIELD_ENERGY)){
							val = calSystemPower((SystemNode)node, false);
							val2 = calSystemPower((SystemNode)node, true);
							if(Double.isNaN(val2) || val2 ==0 ){
								val = 100;
							}else
								val = (val*100)/val2;
							val2 = val2/val2 * 100;
						}else if(columnProperty.dataField.equalsIgnoreCase(StatModel.FIELD_CYCLE)){
							val = 100;
							val2 = 100;
						}
					}
				}else{
					val = node.getMeasurementValuePercentage(columnProperty.dataField, columnProperty.refNode);
					val2 = node.getMeasurementValuePercentage(columnProperty.dataField, columnProperty.refNode, true);
				}

				// The difference appears only when both readings exist; its decimals follow the
				// current value, so 120 against 100 shows "20" while 60 against 40 shows "20.0".
				if(!Double.isNaN(val) && !Double.isNaN(val2))
					diff = val - val2;
				
				if(!Double.isNaN(diff)){			
					if(val >= 100)
						retText = doubleToString(diff, 0, true);
					else
						retText = doubleToString(diff, 1, true);
				}
				break;

			// Reference columns show only the reference reading; for a SystemNode energy or cycle
			// field that is the 100 baseline.
			case ValueInPercentRef:
			case ValueInPercentRefAndBar:
				if( node instanceof PeripheralNode){
					if(columnProperty.refNode != null){
						val = calPerifActivePercent((PeripheralNode)node, columnProperty.dataField, true);
					}
				} else if(node instanceof SystemNode){
					if(columnProperty.dataField.equalsIgnoreCase(StatModel.FIELD_ENERGY)){
						val = 100;						
					}else if(columnProperty.dataField.equalsIgnoreCase(StatModel.FIELD_CYCLE)){
						val = 100;	
					}
				}else{
					val = node.getMeasurementValuePercentage(columnProperty.dataField, columnProperty.refNode, true);
				}				
				
				if(!Double.isNaN(val)){			
					if(val >= 100)
						retText = doubleToString(val, 0, true);
					else
						retText = doubleToString(val, 1, true);						
				}
				break;
				
			}
			return retText;
		}
		
		public void update(ViewerCell cell) {
			super.update(cell);
		}
	}	
		
	public int getExpandLevel() {
		return expandLevel;
	}

	/**
	 * No-op when unchanged; before the viewer exists the value is only stored, and init applies
	 * it.
	 */
	public void setExpandLevel(int expandLevel) {
		if(this.expandLevel == expandLevel)
			return;
		this.expandLevel = expandLevel;
		if(treeViewer!=null)
			treeViewer.setAutoExpandLevel(expandLevel);
	}
	
	RuntimeParameter.Battery getBattery(){
		return Activator.getDefault().getRuntimeParameter().getBattery();
	}
	
	/**
	 * Formats val with decPt decimals from 0 to 4; 0 truncates toward zero through a long cast, so
	 * -2.7 gives "-2", and any other decPt yields an empty string. The no-argument Formatter uses
	 * the default format locale, so the decimal separator follows it.
	 */
	public static String doubleToString(double val, int decPt, boolean percent){
		Formatter formatter = new Formatter();
		String str = "";
		switch(decPt){
		case 0:
			long lval = (long)val;
			str = formatter.format("%d", lval).toString();
			break;
		case 1:
			str = formatter.format("%.1f", val).toString();
			break;
		case 2:
			str = formatter.format("%.2f", val).toString();
			break;
		case 3:
			str = formatter.format("%.3f", val).toString();
			break;
		case 4:
			str = formatter.format("%.4f", val).toString();
			break;
		}
		formatter.close();
		return str;
	}
	
	public StatModel getModel(){
		return model;
	}
	
	/**
	 * Sub-nodes exist only in energy-only mode and are made once per SystemNode, then cached in
	 * its properties, so every call returns the same row objects.
	 */
	public Object[] getSystemNodeChildren(Object parent){
		if( !( parent instanceof SystemNode) )
			return new Object[0];
		
		if(isEnergyOnlyMode()){
			SystemNode sysParent = (SystemNode) parent;
			// sub nodes are cached in the system node's properties
			SystemSubNode[] subNodes = (SystemSubNode[]) sysParent.getProperties().get("SystemSubNodes");
			if (subNodes == null){
				// This order is the display order, since the sorter only orders Node pairs and
				// returns 0 for sub-nodes.
				subNodes = new SystemSubNode[6];
				subNodes[0] = new SystemSubNode(sysParent, SystemSubNode.Type.Time, model);
				subNodes[1] = new SystemSubNode(sysParent, SystemSubNode.Type.Energy, model);
				subNodes[2] = new SystemSubNode(sysParent, SystemSubNode.Type.Power, model);
				subNodes[3] = new SystemSubNode(sysParent, SystemSubNode.Type.Voltage, model);
				subNodes[4] = new SystemSubNode(sysParent, SystemSubNode.Type.Current, model);
				subNodes[5] = new SystemSubNode(sysParent, SystemSubNode.Type.BatteryLife, model);
				sysParent.getProperties().put("SystemSubNodes", subNodes);
			}
			return subNodes;
		}else
			return new Object[0];

	}
	
	public class SystemSubNode extends SystemSubNodeBase{
		
		StatModel model;
		SystemNode parent;
		SystemSubStatNode[] statNodes;
		
		/**
		 * Power and Current get Mean, Min and Max child rows, Voltage only Mean, and Time, Energy
		 * and BatteryLife none.
		 */
		public SystemSubNode(SystemNode parent, Type type, StatModel model){
			this.parent = parent;
			this.type = type;
			this.model = model;
			switch(type){
			case Time:
			case Energy:
			case BatteryLife:
				statNodes = new SystemSubStatNode[0];
				break;
			case Power:
			case Current:
				statNodes = new SystemSubStatNode[3];
				statNodes[0] = new SystemSubStatNode(this, SystemSubNodeBase.Type.Mean);
				statNodes[1] = new SystemSubStatNode(this, SystemSubNodeBase.Type.Min);
				statNodes[2] = new SystemSubStatNode(this, SystemSubNodeBase.Type.Max);
				break;
			case Voltage:
				statNodes = new SystemSubStatNode[1];
				statNodes[0] = new SystemSubStatNode(this, SystemSubNodeBase.Type.Mean);
				break;		
			}
		}
	
		public Object[] getChildren() {
			return statNodes;
		}
	
		/**
		 * Integer division drops the fraction: 2,500,000,000 ns reads "2 sec".
		 */
		String modelElapsedTimeInSec(StatModel model){
			if(model==null)
				return null;
			long elapsedTime = model.getTargetStopWatch().getElapsedTime();
			elapsedTime /= 1000000000; //convert to sec
			String result = Long.toString(elapsedTime);
			result += " sec";
			return result;
		}
		
		/**
		 * Reads current then reference into the same TParameter and keeps the change. Example: 12
		 * against 10 gives 20 with percent, shown "20.0", or 2 shown "2.0000" without. A NaN or
		 * zero reference clears both value and text.
		 */
		public void calMsDiff(TParameter tparam, boolean percent){
			updateMsValue(tparam, false);
			double val1 = tparam.value;
			updateMsValue(tparam, true);
			double val2 = tparam.value;
			if(!Double.isNaN(val1) && !Double.isNaN(val2) && val2!=0 ){
				double diff = val1 - val2;
				if(percent){
					diff = diff *100/val2;
					tparam.value = diff;
					tparam.retText = doubleToString(tparam.value, 1, false);
				}else{
					tparam.value = diff;
					tparam.retText = doubleToString(tparam.value, 4, false);
				}					
			} else{
				tparam.retText = null;
				tparam.value = Double.NaN;
			}
		}
		
		/**
		 * Time sets only text, Power only value, Energy both, and BatteryLife a battery estimate;
		 * Voltage and Current have no case and leave tparam unchanged.
		 */
		void updateMsValue(TParameter tparam, boolean isRef){
			if(tparam==null)
				return;
			
			switch(type){
			// Time text comes from the model's stopwatch, or from refModel's for the reference;
			// value stays NaN.
			case Time:
				if(!isRef)
					tparam.retText = modelElapsedTimeInSec(model);
				else{
					if(refModel != null)
						tparam.retText = modelElapsedTimeInSec(refModel);
				}
				break;
				
			case Energy:
				if(tparam.ms == null)
					break;
				double total;
				if(isRef)
					total = tparam.ms.getCompareValue();
				else
					total = tparam.ms.getValue();
				if(Double.isNaN(total))
					break;
				// With Energy's scale of 1e-9, a raw 2.5e9 becomes 2.5 and reads "2.500 mJ".
				total *= tparam.scale;
				tparam.value = total;
				tparam.retText = doubleToString(total, 3, false);
				tparam.retText += " " + tparam.unit;
				break;
				
			case Power:
				if(tparam.ms == null)
					break;
				double val;
				if(isRef)
					val = tparam.ms.getCompareValue();
				else
					val = tparam.ms.getValue();
				if(Double.isNaN(val))
					break;
				val *= tparam.scale;
				tparam.value = val;
				break;

			case BatteryLife:
				if(tparam.ms == null)
					break;
				
				// The reading is scaled by 1e-6 before calLife, which also gets the elapsed time
				// in whole seconds.
				double energyUJ;
				if(isRef)
					energyUJ = tparam.ms.getCompareValue() * 1e-6;
				else
					energyUJ = tparam.ms.getValue() * 1e-6;
				if(Double.isNaN(energyUJ))
					break;
				
				long elapsedTime = model.getTargetStopWatch().getElapsedTime(); //ns
				elapsedTime = (long) (elapsedTime * 1e-9); //sec
				
				double life=Double.NaN;					
				RuntimeParameter.Battery defaultBattery = getBattery();
				assert(defaultBattery!=null);
				life = defaultBattery.calLife(energyUJ, elapsedTime);
				tparam.value = life;
				// Text joins the battery name, FormatLifetime's reading and " (est.)"; for 400.5
				// days the middle part is "1 year 1 month ", leaving two spaces before "(est.)". A
				// NaN lifetime reads "0 day".
				tparam.retText = defaultBattery.getName() + ": ";
				String displayUnit = tparam.unit;
				String displayValue;
				if(Double.isNaN(life))
					displayValue = "0";
				else 
					displayValue = doubleToString(life, 1, false);
				boolean adjust = true;
				if( adjust )
				{	tparam.retText += (new FormatLifetime(life)).getString();
				}
				else
				{
					tparam.retText += displayValue + " " + displayUnit;
				}
				tparam.retText += " (est.)";
				break;
			}
		}
		
		/**
		 * Percentage change against the reference, NaN when either reading is missing or the
		 * reference is 0; TreeListener sizes the sub-node difference bar from it.
		 */
		public double calDiffPercent(){
			TParameter tparam = prepareTParam();
			calMsDiff(tparam, true);
			return tparam.value;
		}
		
		/**
		 * Name gives the type name, with BatteryLife spelled "Battery Life"; only Energy and
		 * BatteryLife give difference text; ValueRef gives the reference reading. Any other
		 * combination returns null.
		 */
		public String getText(DisplayType displayType) {
			TParameter tparam = prepareTParam();
			
			switch(displayType){
			case Name:
				tparam.retText = type.name();

				switch(type){
				case BatteryLife:
					tparam.retText="Battery Life";
				}
				
				break;
			case Value:				
				updateMsValue(tparam, false);
				break;
			case ValueInPercentDiff:
			case ValueInPercentDiffAndBar:
				switch(type){
					case Energy:
					case BatteryLife:
						calMsDiff(tparam, true);
						
						return tparam.retText;
				}
				break;
			case ValueRef:
				updateMsValue(tparam, true);
				break;
			}
			return tparam.retText;
		}
		
		/**
		 * Picks the parent SystemNode's measurement plus the scale and unit for this type; Time
		 * has no measurement. A Voltage reading of 3300 times 1e-3 reads 3.3 V.
		 */
		private TParameter prepareTParam(){
			
			TParameter tparam = new TParameter();
			
			switch(type){
			case Time:
				tparam.scale = 1e-9;
				tparam.unit = "sec";
				break;
			case Energy:
				tparam.ms = parent.getMeasurement(StatModel.FIELD_ENERGY);
				tparam.scale = 1e-9;
				tparam.unit = "mJ";
				break;
			case Power:
				tparam.ms = parent.getMeasurement(StatModel.FIELD_POWER);
				tparam.scale = 1;
				tparam.unit = "mW";
				break;
			case Voltage:
				tparam.ms = parent.getMeasurement(StatModel.FIELD_VOLTAGE);
				tparam.scale = 1e-3;
				tparam.unit = "V";
				break;
			case Current:
				tparam.ms = parent.getMeasurement(StatModel.FIELD_CURRENT);
				tparam.scale = 1e-6;
				tparam.unit = "mA";
				break;
			case BatteryLife:
				tparam.ms = parent.getMeasurement(StatModel.FIELD_ENERGY);
				tparam.scale = 1;
				tparam.unit = "day";
				break;
			}
			
			return tparam;
		}		
	
		/**
		 * Battery life text turns red when the peak current exceeds the default battery's
		 * continuous or pulse limit; the parent must have a current measurement.
		 */
		public Color getForeground(DisplayType displayType){
			
			Color color = super.getForeground(displayType);
			
			switch(type){
			case BatteryLife:
				switch(displayType){
				case Value:
					Measurement current = parent.getMeasurement(StatModel.FIELD_CURRENT);
					double currentMax =current.getWatermarks().getHi() * 1e-6;	// nA to mA, the unit of the cell's peak currents
					RuntimeParameter.Battery defaultBattery = getBattery();
					assert(defaultBattery!=null);
					
					if(defaultBattery.exceedCurrentLimitContinuous(currentMax)
							|| defaultBattery.exceedCurrentLimitPulse(currentMax))
						color = Display.getDefault().getSystemColor(SWT.COLOR_RED);
					break;
				}
			}
			return color;
		}
		
		private class FormatLifetime {
			
			/**
			 * Lifetimes whose minute count would pass Integer.MAX_VALUE are clamped to 2147483647
			 * / 1440 = 1491308 days first, because format casts minutes to int.
			 */
			public FormatLifetime(double days) {
				if(days * minPerDay >Integer.MAX_VALUE){
					days = Integer.MAX_VALUE / minPerDay;
				}
				inputDays = days;
				reset();
				format();
			}
			private double inputDays;
	        int years;
	        int months;
	        int days;
	        int hours;
	        int minutes;
	        
	        int minPerHour = 60;
	        int minPerDay = 60*24;
	        /**
	         * Truncated to whole minutes: 43833 per month and 525945 per year.
	         */
	        int minPerMonth = (int) (60*24*30.44);
	        int minPerYear =(int) (60*24*365.24);
	        
	        void reset()
	        {
	        	years = months = days = hours = minutes = 0;
	        }
	        void format()
	        {
	        	// Splits the total minutes greedily from years down. Example: 400.5 days = 576720
	        	// minutes, giving 1 year (50775 left), 1 month (6942 left), 4 days (1182 left), 19
	        	// hours and 42 minutes.
	        	int remainder = (int) (inputDays*minPerDay);	        	
	        	
	        	years = remainder / minPerYear;
	        	remainder = remainder % minPerYear;
	        	months = remainder / minPerMonth;
	        	remainder = remainder % minPerMonth;
	        	days = remainder / minPerDay;
	        	remainder = remainder % minPerDay;
	        	hours = remainder / minPerHour;
	        	remainder = remainder % minPerHour;
	        	minutes = remainder;
	        }
	        String getString()
	        {
	        	if(Double.isNaN(inputDays))
	        		return "0 day";	        	
	        		
	        	int dcount = 0;
	        	// Only the first two nonzero units are kept, so the example above reads "1 year 1
	        	// month "; NaN, zero and negative inputs read "0 day".
	        	int nLimit = 2;
	        	String result = "";
	        	if(years > 0) if(++dcount <=nLimit) result += Integer.toString(years) + " year ";	        	
	        	if(months > 0) if(++dcount <=nLimit) result += Integer.toString(months) + " month ";
	        	if(days > 0) if(++dcount <=nLimit) result += Integer.toString(days) + " day ";
	        	if(hours > 0) if(++dcount <=nLimit) result += Integer.toString(hours) + " hour ";
	        	if(minutes > 0) if(++dcount <=nLimit) result += Integer.toString(minutes) + " minute ";	        	
	        	if(result.isEmpty())
	        		result = "0 day";
	        	return result;
	        }
		};		
		
		/**
		 * Statistics row under a SystemSubNode; it uses the parent's measurement, scale and unit
		 * through prepareTParam and has no children.
		 */
		public class SystemSubStatNode extends SystemSubNodeBase{
	
			SystemSubNode parent=null;
	
			public SystemSubStatNode(SystemSubNode parent, Type stype){
				this.parent = parent;
				type = stype;
			}
	
			public Object[] getChildren() {
				return new Object[0];
			}
	
			public void calMsDiff(TParameter tparam, boolean percent){
				updateMsValue(tparam, false);
				double val1 = tparam.value;
				updateMsValue(tparam, true);
				double val2 = tparam.value;
				if(!Double.isNaN(val1) && !Double.isNaN(val2) && val2!=0 ){
					double diff = val1 - val2;
					if(percent){
						diff = diff *100/val2;
						tparam.value = diff;
						tparam.retText = doubleToString(tparam.value, 1, false);
					}else{
						tparam.value = diff;
						tparam.retText = doubleToString(tparam.value, 4, false);
					}					
				} else{
					tparam.value = Double.NaN;
					tparam.retText = null;
				}
			}
			
			/**
			 * Mean divides the scaled accumulated total by the sample count; Min and Max read the
			 * low or high watermark and scale it.
			 */
			void updateMsValue(TParameter tparam, boolean isRef){
				if(tparam==null || tparam.ms == null)
					return;
					
				double val;
				long count;
				Measurement.Range watermark;
				switch(type){
				case Mean:
					if(tparam.ms.getCount()==0)
						break;
					double total;
					if(isRef){
						total = tparam.ms.getCompareAccTotal()*tparam.scale;
						count = tparam.ms.getCompareCount();
					}
					else{
						// For Current with scale 1e-6, a total of 9e6 over 3 samples gives 3.0000
						// mA; a zero count gives a mean of 0.
						total = tparam.ms.getAccTotal()*tparam.scale;
						count = tparam.ms.getCount();
					}
					if(Double.isNaN(total))
						break;
					double mean = 0;
					if(count != 0)
						mean = total/count;
					
					tparam.value = mean;
					tparam.retText = doubleToString(mean, 4, false);
					tparam.retText += " " + tparam.unit;
					break;
				case Min:                                      
				case Max:
					if(isRef)
						watermark = tparam.ms.getCompareWatermarks();
					else
						watermark = tparam.ms.getWatermarks();
					if(watermark==null)
						break;
					if(type == Type.Min){
						val = watermark.getLo();
						// A low watermark still at Double.MAX_VALUE means no sample was recorded,
						// so nothing is shown.
						if(val==Double.MAX_VALUE)
							val = Double.NaN;
					}else{
						val = watermark.getHi();
						if(val==Double.MIN_VALUE)
							val = Double.NaN;
					}
					if(Double.isNaN(val))
						break;
					val *= tparam.scale;         

					tparam.value = val;
					tparam.retText = doubleToString(val, 4, false);
					tparam.retText += " " + tparam.unit;
					break;
				}
				
			}
			
			
			public double calDiffPercent(){
				// Uses the enclosing sub-node's parameters, so statistics share its measurement
				// and unit.
				TParameter tparam = SystemSubNode.this.prepareTParam();
				calMsDiff(tparam, true);
				return tparam.value;
			}
			
			public String getText(DisplayType displayType) {
				TParameter tparam = SystemSubNode.this.prepareTParam();
				
				switch(displayType){
				case Name:
					tparam.retText = type.name();
					break;
				case Value:
					updateMsValue(tparam, false);
					break;
				// Percentage change with one decimal, computed inline; NaN readings or a zero
				// reference give no text.
				case ValueInPercentDiff:
				case ValueInPercentDiffAndBar:
					updateMsValue(tparam, false);
					double val1 = tparam.value;
					updateMsValue(tparam, true);
					double val2 = tparam.value;
					if(!Double.isNaN(val1) && !Double.isNaN(val2) && val2!=0 ){
						double diff = val1 - val2;
						diff = diff *100/val2;
						tparam.retText = doubleToString(diff, 1, false);
					}else
						tparam.retText = null;
					break;
				case ValueRef:
					updateMsValue(tparam, true);
					break;
				}
				return tparam.retText;
			}
		}
	}
	
	/**
	 * Common shape of the synthetic rows below a SystemNode: type picks what a row reports,
	 * TParameter carries one computation's inputs and results, and the null default foreground
	 * makes the label provider fall back to its own.
	 */
	static abstract class SystemSubNodeBase{
		
		public static enum Type {Time, Energy, Power, Voltage, Current, Mean, Min, Max, BatteryLife}
		
		Type type;
		public abstract Object[] getChildren();
		public abstract void calMsDiff(TParameter tparam, boolean percent);
		public abstract String getText(DisplayType displayType);
		public abstract double calDiffPercent();		
		public Color getForeground(DisplayType displayType){
			return null;
		}
		
		/**
		 * Per-call scratch: ms, scale and unit come from prepareTParam, value and retText from the
		 * update methods; each text or percentage request makes a fresh one.
		 */
		class TParameter{
			String retText = null;
			Measurement ms = null;
			double scale = 1;
			String unit = "";
			double value = Double.NaN;
		}
	}
	
	double calPerifActivePercent(PeripheralNode node, String measName){
		return calPerifActivePercent(node, measName, false);
	}
	
	/**
	 * Active cycles as a percentage of elapsed stopwatch time, capped at 100; the compare flag
	 * switches both to reference readings. Example: 3e8 over 1e9 gives 30, and 1.2e9 over 1e9
	 * gives 100. A nonpositive total yields NaN.
	 */
	double calPerifActivePercent(PeripheralNode node, String measName, boolean useCompare){
		if(model==null || node==null || measName==null)
			return Double.NaN;
		double cycles = node.getMeasurementValue(measName);
		double total = model.getTargetStopWatch().getElapsedTime();
		if(useCompare){
			cycles = node.getMeasurementCompareValue(measName);
			total = model.getTargetStopWatch().getCompareElapsedTime();			
		}
		double percent = Double.NaN;
		if(Double.isNaN(cycles) || Double.isNaN(total))
			return Double.NaN;
		if(total >0){
			percent = cycles * 100/total;
			if(percent > 100)
				percent = 100;
		}
		return percent;
	}
	
	/**
	 * Energy per elapsed time, current or reference; callers here only divide one by the other, so
	 * the units cancel. A NaN or nonpositive timespan yields NaN.
	 */
	double calSystemPower(SystemNode node, boolean useCompare){
		if(model==null || node==null)
			return Double.NaN;
		double energy = node.getMeasurementValue(StatModel.FIELD_ENERGY);
		double timespan = model.getTargetStopWatch().getElapsedTime();
		if(useCompare){
			energy = node.getMeasurementCompareValue(StatModel.FIELD_ENERGY);
			timespan = model.getTargetStopWatch().getCompareElapsedTime();
		}
		if(Double.isNaN(timespan) || timespan<= 0)
			return Double.NaN;
		return energy / timespan;
	}

	/**
	 * Refreshes labels and bars for the current input; needs the viewer from create.
	 */
	public void repaint(){
		treeViewer.refresh();
	}
}
