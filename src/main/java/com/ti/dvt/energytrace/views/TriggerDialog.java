/*
 * Lets the user edit a start condition and a stop condition for logging, each on its own tab and
 * each built by an ExpressionBuilder. Each builder has an enable check box, a source radio group
 * and operator, value and unit controls. Widget listeners write into the TriggerParam of the
 * selected source and call configChanged, which refreshes the read-only summary line for each
 * side. On OK, updateParam captures the selected param of each enabled side, and the getDvtExp
 * getters render it as a compact text form, which the setters parse back. The setters are meant to
 * run before open, or to be followed by reset and redraw as when a favorite is picked.
 */
package com.ti.dvt.energytrace.views;

import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.core.DeviceStateRegister;
import com.ti.dvt.energytrace.core.EngineeringUnitUtil;
import com.ti.dvt.energytrace.core.EngineeringUnitUtil.DayTimeSubUnit;
import com.ti.dvt.energytrace.core.EngineeringUnitUtil.DayTimeUnit;
import com.ti.dvt.energytrace.core.EngineeringUnitUtil.EngineeringUnit;
import com.ti.dvt.energytrace.core.EngineeringUnitUtil.SubUnit;
import com.ti.dvt.energytrace.core.Node;
import com.ti.dvt.energytrace.core.StatModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class TriggerDialog extends Dialog {

	String title = "Trigger";
	Composite dialog;
	protected TabFolder tabFolder;

	protected TabItem tabOne;
	protected TabItem tabTwo;

	protected Composite startTab = null;
	protected Composite stopTab = null;

	protected Composite buttonbar;
	
	protected Text expStart;
	protected Text expStop;
	
	protected Label errorMsg;

	/**
	 * Assigned by updateParam from the selected source of each enabled builder, on OK and before a
	 * favorite is saved, and cleared by cancelPressed. They point at the builders' own
	 * TriggerParam objects, so later edits to the same param show through.
	 */
	protected TriggerParam paramStart;
	protected TriggerParam paramStop;
	
	/**
	 * Comparison symbols written into both the display form and the DVT form of an expression;
	 * valueOfOp maps a symbol back when parsing or when the operator combo changes.
	 */
	public static enum CompareOperator
	{
		GE(">="),
		EQ("=="),
		LE("<="),
		GT(">"),
		LT("<"),
		HISTORY("<<<");
		
		String op;
		
		CompareOperator(String op)
		{
			this.op = op;
		}
		
		public String getOp() {
			return this.op;
		}
		
		/**
		 * Linear scan by exact symbol match; text matching no symbol, such as " >=" with a leading
		 * space, gives null.
		 */
		public static CompareOperator valueOfOp(String op)
		{
			CompareOperator result = null;
			for (CompareOperator elm : values()) {
				if (elm.op.equals(op)) {
					result = elm;
					break;
				}
			}
			return result;
		}
	}
	
	/**
	 * Actions offered on the Stop side. The label is the radio text, name() is what follows the
	 * pipe in a stop string, and id is the widget data key for the action radios.
	 */
	enum EAction
	{
		Suspend("Suspend logging"),
		Stop("Stop logging"),
		Halt("Halt target");
		
		static String id = "EAction";
		String label;
		
		EAction(String label)
		{
			this.label = label;
		}
		
		String getLabel()
		{
			return label;
		}
	}

	/**
	 * For the four measured sources, the sub-unit is the scale of the integer written by
	 * getDVTExpression and the nominal unit restored by fromDVTExpression. Time is converted
	 * separately and Peripheral has no number. The declaration order matters because
	 * findSourcefromDVTExpression scans values() in this order.
	 */
	enum ESource
	{
		Time(SubUnit.Nano),
		Voltage(SubUnit.Milli),
		Current(SubUnit.Nano),
		Energy(SubUnit.Micro),
		Power(SubUnit.Milli),
		Peripheral(null);
		
		static String id = "Source";

		SubUnit dvtSubUnit;
		
		ESource(SubUnit subUnit)
		{
			dvtSubUnit = subUnit;
		}
		
		SubUnit getSubUnit()
		{
			return dvtSubUnit;
		}
		
	}
	
	enum EType 
	{
		Start,
		Stop
	}

	/**
	 * The model is used only to list peripheral signals; with a null model the Peripheral unit
	 * combo stays empty.
	 */
	public TriggerDialog(Shell parentShell, StatModel model) {
		super(parentShell);	
		this.model = model;
	}

	public TriggerDialog(Shell parentShell, String title, StatModel model) {
		super(parentShell);
		this.title = title;
		this.model = model;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The second constructor can pass a null title, in which case the shell text is left
		// unset.
		if (title != null) {
			newShell.setText(title);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Builds the tabs, the summary line, the optional favorites row and the error label, then
		// fills the summary from builder state that the setters may have loaded before open.
		Composite composite = (Composite) super.createDialogArea(parent);

		dialog = composite;

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);

		// Fixed width hint of 440 pixels with the default height.
		GridData layoutDataMain = new GridData(440, SWT.DEFAULT);
		composite.setLayoutData(layoutDataMain);

		tabFolder = new TabFolder(composite, 11);

		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

		createStartTab();
		createStopTab();
		
		Composite compositeSummary = new Group(composite, SWT.NO_REDRAW_RESIZE);
		compositeSummary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		compositeSummary.setLayout(new GridLayout(2, false));
		
		Label lblStart = new Label(compositeSummary, SWT.NONE);
		lblStart.setText("Start");
		expStart = new Text(compositeSummary, SWT.BORDER | SWT.SINGLE);
		expStart.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
		// Display only; these texts are written solely by configChanged.
		expStart.setEnabled(false);
		
		Label lblStop = new Label(compositeSummary, SWT.NONE);
		lblStop.setText("Stop");
		expStop = new Text(compositeSummary, SWT.BORDER | SWT.SINGLE);
		expStop.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
		expStop.setEnabled(false);
		
		// The favorites row appears only when a caller assigned the map before open. Add and
		// remove change that map in place, so the caller sees the edits afterwards. Each control's
		// "sid" tag routes its events in AddRemoveListener.
		if (favorites != null) {
			Group grpFav = new Group(composite, SWT.NONE);
			GridLayout layout1 = new GridLayout(4, false);
			grpFav.setLayout(layout1);
			grpFav.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			Label labelFav = new Label(grpFav, SWT.NONE);
			labelFav.setText("Favorites: ");

			comboFav = new Combo(grpFav, 781);
			comboFav.setLayoutData(new GridData(SWT.FILL, SWT.RIGHT, true, false));
			comboFav.setData("sid", "select");
			comboFav.addSelectionListener(addRemoveListener);
			
			Button buttonAdd = new Button(grpFav, SWT.NONE);
			buttonAdd.setImage(Activator.getImageDescriptor("icons/add.png").createImage());
			// createImage allocates a native image for each button, so it is disposed together
			// with the button.
			buttonAdd.addDisposeListener(e -> buttonAdd.getImage().dispose());
			buttonAdd.setData("sid", "add");
			buttonAdd.addSelectionListener(addRemoveListener);
			
			Button buttonRemove = new Button(grpFav, SWT.NONE);
			buttonRemove.setImage(Activator.getImageDescriptor("icons/delete.png").createImage());
			buttonRemove.addDisposeListener(e -> buttonRemove.getImage().dispose());
			buttonRemove.setData("sid", "remove");
			buttonRemove.addSelectionListener(addRemoveListener);
			
			// The combo is filled in HashMap iteration order, which is unspecified; favorites
			// added later are placed at index 0.
			Iterator<String> iter = favorites.keySet().iterator();
			while (iter.hasNext()) {
				comboFav.add(iter.next());
			}	
		}
		
		errorMsg = new Label(composite, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalIndent = 40;
		errorMsg.setLayoutData(layoutData);
		errorMsg.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));

		// The summary texts now exist, so this fills them from the current builder state.
		configChanged();

		return composite;
	}

	/**
	 * Maps a favorite name to {start, stop} DVT strings. Either element may be "", but add never
	 * stores a pair in which both are empty.
	 */
	HashMap<String, String[]> favorites= null;
	Combo comboFav;
	AddRemoveListener addRemoveListener = new AddRemoveListener();

	/**
	 * One listener serves the favorites combo and both buttons, and dispatches on the "sid" string
	 * each widget carries.
	 */
	class AddRemoveListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			super.widgetSelected(e);
			Widget src = (Widget) e.getSource();
			String sid = (String) src.getData("sid");
			
			if (sid.compareToIgnoreCase("add") == 0) {
				// The name field is prefilled with the current combo text, so saving again under
				// the same name overwrites that favorite.
				AddFavDialog dialog = new AddFavDialog(getShell());
				dialog.name = comboFav.getText();
				int ret = dialog.open();
				if (ret == Window.OK) {
					// A blank name after trimming saves nothing.
					String key = dialog.name.trim();
					if (key == null || key.isEmpty()) {
						return;
					}
					// Captures the selected params first so the getters reflect the tabs. A side
					// whose builder is disabled keeps whatever param it held before.
					updateParam();
					String strStart =getDvtExpStart();
					if (strStart == null) strStart = "";
					String strStop = getDvtExpStop();
					if (strStop == null) strStop = "";
					if (strStart.isEmpty() && strStop.isEmpty()) {
						return;
					}
					// put replaces an existing entry with the same key. The combo item is removed
					// and re-added at the top, so names never appear twice and the new one is
					// selected.
					favorites.put(key, new String[]{strStart, strStop});
					int idx = comboFav.indexOf(key);
					if (idx >= 0) {
						comboFav.remove(idx);
					}						
					comboFav.add(key, 0);
					comboFav.select(0);
				}
			} 
			else if (sid.compareToIgnoreCase("remove") == 0) {
				// Does nothing when no favorite is selected. Otherwise it removes the first combo
				// item with that text and the map entry under the same key.
				if (comboFav.getSelectionIndex() < 0) return;
				String name = comboFav.getText();
				comboFav.remove(name);
				comboFav.select(-1);
				comboFav.redraw();
				assert (favorites.get(name) != null);
				favorites.remove(name);
			}
			else if (sid.compareToIgnoreCase("select") == 0) {
				// Loads the stored pair into both builders. The stop setter also restores the
				// action after the pipe, and the final configChanged refreshes the summary.
				String key = comboFav.getText();
				String[] exprs = favorites.get(key);
				assert (exprs != null);
				// The order matters here. reset clears the enabled flag of every parameter, the
				// setters enable only the one parsed source, and redraw then makes the radio
				// buttons match those flags (Energy for a side that is empty).
				startExprBuilder.reset();
				stopExprBuilder.reset();
				setDvtExpStart(exprs[0]);
				setDvtExpStop(exprs[1]);
				startExprBuilder.redraw();
				stopExprBuilder.redraw();
				configChanged();
			}
		}
	}
		
	/**
	 * Small name prompt. The name field is both the prefill on entry and the result on exit;
	 * Cancel resets it to "".
	 */
	class AddFavDialog extends Dialog {
		Text textSaveAs;
		String name = "";
		
		public AddFavDialog(Shell parentShell) {
			super(parentShell);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);
			new Label(composite, SWT.NONE).setText("Save as:");

			textSaveAs = new Text(composite, SWT.NONE);
			textSaveAs.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			if (!name.isEmpty()) {
				textSaveAs.setText(name);
			}
			
			return composite;
		}
		
		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			// Reuses the parent dialog's title.
			newShell.setText(this.getParentShell().getText());        
		}

		@Override
		protected void okPressed() {
			name = textSaveAs.getText();
			super.okPressed();
		}
		
		@Override
		protected void cancelPressed() {
			name = "";
			super.cancelPressed();
		}
	}

	/**
	 * The builder places its controls inside the tab composite before the tab item takes that
	 * composite as its control; createStopTab repeats this for the stop side.
	 */
	private void createStartTab() {
		startTab = new Composite(tabFolder, SWT.NONE);

		startTab.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		startTab.setLayout(layout);

		startExprBuilder.createControl(startTab);

		tabOne = new TabItem(tabFolder, SWT.NONE);
		tabOne.setText("Start");
		tabOne.setToolTipText("");
		tabOne.setControl(startTab);
	}

	private void createStopTab() {
		stopTab = new Composite(tabFolder, SWT.NONE);
		stopTab.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		stopTab.setLayout(layout);

		stopExprBuilder.createControl(stopTab);

		tabTwo = new TabItem(tabFolder, SWT.NONE);
		tabTwo.setText("Stop");
		tabTwo.setToolTipText("");
		tabTwo.setControl(stopTab);
	}

	/**
	 * Shows the readable form from getExpression, not the DVT form. Each text is cleared first, so
	 * a disabled side or an empty value leaves it blank. The null checks matter because listeners
	 * can fire while the tabs are being built, before the summary texts exist.
	 */
	void configChanged()
	{
		if (expStart != null) {
			expStart.setText("");
			if (startExprBuilder.isEnabled()) {
				TriggerParam param = startExprBuilder.getSelectedSource();
				expStart.setText(param.getExpression());

			}
		}
		if (expStop != null) {
			expStop.setText("");
			if (stopExprBuilder.isEnabled()) {
				TriggerParam param = stopExprBuilder.getSelectedSource();
				expStop.setText(param.getExpression());
			}
		}
	}

	/**
	 * Built as field initializers so that setDvtExpStart and setDvtExpStop can load state before
	 * the dialog creates any widgets.
	 */
	ExpressionBuilder startExprBuilder = new ExpressionBuilder(EType.Start);
	ExpressionBuilder stopExprBuilder = new ExpressionBuilder(EType.Stop);

	StatModel model;
	
	/**
	 * One condition, made of a source, an operator and a unit holding the value. getExpression
	 * renders it for display, getDVTExpression renders the stored form, and fromDVTExpression
	 * parses that form back into this object.
	 */
	public static class TriggerParam
	{
		static String STR_Space = " ";
		static String STR_And = "&&";
		static String STR_Not = "!";
		static String STR_PeriPrefix = "PERIF.";
		
		static String STR_Pipe = "|";
		
		/**
		 * Marks the param whose source radio is selected; addButton and SourceMgr.redraw select
		 * radios from this flag.
		 */
		boolean enabled = false;
		ESource source;
		CompareOperator operator;
		EngineeringUnit unit;

		public TriggerParam (ESource source, CompareOperator operator, EngineeringUnit unit)
		{
			this.source = source;
			this.operator = operator;
			this.unit = unit;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		/**
		 * Empty value text yields "". Otherwise it joins the source name, operator, value text and
		 * unit symbol with single spaces.
		 */
		public String getExpression()
		{
			String strVal = unit.getStrValue();
			if (strVal == null || strVal.isEmpty()) {
				return "";
			}

			String exp = source.name();

			exp += STR_Space + operator.op + STR_Space +  unit.getStrValue() + STR_Space +  unit.getSymbol();
			
			return exp;
		}

		public String getDVTExpression() {
			String exp = null;

			if (source == null) {
				assert (false);
				return null;
			}

			switch (source) {
			case Time:
				DayTimeUnit tunit = (DayTimeUnit) unit;
				// milliseconds to nanoseconds
				double value = tunit.getValueAs(DayTimeSubUnit.Milli);
				// Worked example: a duration of 2.5 ms becomes 2.5 * 1000000 = 2500000
				// nanoseconds.
				value *= 1000000;
				exp = source.name();
				// The cast to long truncates, so any fraction of a nanosecond is dropped; the
				// result looks like "Time >= 2500000".
				exp += STR_Space + operator.op + STR_Space + Long.toString((long) value);
				break;

			case Voltage:
			case Current:
			case Energy:
			case Power:
				// The value is converted to the source's sub-unit and truncated toward zero, so
				// 1234.7 in that sub-unit is written as 1234.
				value = unit.getValueAs(source.getSubUnit());
				exp = source.name();
				exp += STR_Space + operator.op + STR_Space + Long.toString((long) value);
				break;

			case Peripheral:
				// The operator is not written for Peripheral. Each "&&" token is trimmed and
				// prefixed with "PERIF.", with a leading "!" kept in front of the prefix, so "A &&
				// !B" becomes "PERIF.A && !PERIF.B".
				String strVal = unit.getStrValue();
				exp = "";
				for (String token : strVal.split(STR_And)) {
					if (!exp.isEmpty()) {
						exp += STR_Space;
						exp += STR_And;
						exp += STR_Space;
					}
					token = token.trim();
					if (token.startsWith(STR_Not)) {
						token = token.substring(1);
						exp += STR_Not;
					}
					exp += STR_PeriPrefix;
					exp += token;
				}
				break;

			default:
				assert (false);
			}

			return exp;
		}

		public void fromDVTExpression(String exp) {

			// Cleared first, so any input that is rejected below leaves this param unselected.
			enabled = false;
			if (exp == null || exp.isEmpty()) {
				return;
			}
			exp = exp.trim();

			ESource _src = findSourcefromDVTExpression(exp);		
			if (_src == null) {
				assert (false);
				return;
			}

			if (_src.equals(ESource.Energy) || _src.equals(ESource.Power) ||
				_src.equals(ESource.Voltage) || _src.equals(ESource.Current) ||
				_src.equals(ESource.Time)){
				String _srcStr = null;
				String _op = null;
				String _val = null;
				// Measured and Time forms must be exactly three tokens split on single spaces,
				// such as "Voltage >= 1500"; a doubled space adds an empty token and the input is
				// rejected.
				String[] tokens = exp.split(STR_Space);
				if (tokens.length != 3) {
					assert (false);
					return;
				}
				_srcStr = tokens[0].trim();
				_op = tokens[1].trim();
				_val = tokens[2].trim();
				source = ESource.valueOf(_srcStr);
				enabled = true;
				switch (source) {
				case Time:
					// nanoseconds to seconds
					((DayTimeUnit)unit).setNominalUnit(DayTimeSubUnit.Second);
					operator = CompareOperator.valueOfOp(_op);
					long lval = Long.parseLong(_val);
					// Reverse of the Time output: 2500000 / 1e9 = 0.0025, stored as a value in
					// seconds.
					double dval = lval/ 1e9;
					unit.setValue(dval);
					break;

				case Energy:			
				case Power:				
				case Voltage:				
				case Current:					
					// The integer text is stored as written, with the nominal unit switched to the
					// sub-unit used on output, so "Voltage >= 1500" comes back as 1500 in that
					// sub-unit and round-trips unchanged.
					unit.setNominalUnit(source.getSubUnit());
					operator = CompareOperator.valueOfOp(_op);
					unit.setStrValue(_val);
					break;

				default:
					assert (false);
				}
			}
			else if (exp.contains(STR_PeriPrefix)) {
				// Inverse of the Peripheral output: the operator is forced to EQ, each "PERIF."
				// prefix is stripped and any "!" is kept, so "PERIF.A && !PERIF.B" becomes "A &&
				// !B".
				source = ESource.Peripheral;
				operator = CompareOperator.EQ;
				enabled = true;
				
				
				String[] tokens = exp.split(STR_And);
				String _sval = "";
				for (String token : tokens) {
					token = token.trim();
					boolean isNeg = false;
					if (token.startsWith(STR_Not)) {
						isNeg = true;
						token = token.substring(STR_Not.length());
					}
					if (token.startsWith(STR_PeriPrefix)) {
						token = token.substring(STR_PeriPrefix.length());
					}
					if (!_sval.isEmpty()) { 
						_sval += STR_Space; 
						_sval += STR_And;
						_sval += STR_Space;
					}
					if (isNeg) {
						_sval += STR_Not;
					}
					_sval+=token;
				}
				unit.setStrValue(_sval);
			}
			else {
				assert (false);
			}

		}
		
		/**
		 * Returns the first source, in enum order, whose name begins the trimmed text. Peripheral,
		 * checked last, also matches when "PERIF." appears anywhere in the text. Returns null for
		 * null or unmatched text.
		 */
		static ESource findSourcefromDVTExpression(String exp)
		{
			ESource src = null;
			if (exp == null) {
				return src;
			}
			exp = exp.trim();
			for (ESource item : ESource.values()) {
				if (exp.startsWith(item.name())) {
					src = item;
					break;
				}
				if (	
					item == ESource.Peripheral &&
					exp.contains(STR_PeriPrefix)) {
					src = item;
					break;
				}
			}
			
			return src;
		}

	}

	/**
	 * Owns the controls for one side. It keeps up to six params, created lazily one per source, so
	 * switching sources keeps each source's own operator and value. The selected radio decides
	 * which param is active.
	 */
	class ExpressionBuilder
	{
		String P_PARAM = "Param";

		TriggerParam paramT = null;
		TriggerParam paramE = null;
		TriggerParam paramP = null;
		TriggerParam paramV = null;
		TriggerParam paramI = null;
		TriggerParam paramPeri = null;

		EType type = null;
		/**
		 * Used when no live check box exists: it is set by the setters before open and by the
		 * Enable listener, and answers isEnabled once the widgets are disposed.
		 */
		boolean enabled = false;

		Button btnEnable;
		EnableSelectListener enableSelectListener;

		SourceMgr mgrSource = new SourceMgr();

		Group grConfig;
		Label lblOperator;
		Label lblValue;
		Label lblUnit;

		Combo comboOperator;
		Text textValue;
		Combo comboUnit;

		OperatorSelectListener operatorSelectListener;
		UnitSelectListener unitSelectListener;
		ValueModifyListener valueModifyListener;
		
		StopActionMgr stopAction;

		/**
		 * Only the Stop builder gets an action manager. buildPipedString checks the type, reset
		 * and redraw check for null, and extractPipedString is called only on the Stop builder.
		 */
		public ExpressionBuilder(EType type)
		{
			this.type = type;
			if (type == EType.Stop) {
				stopAction = new StopActionMgr();
			}
		}

		Control createControl(Composite parent)
		{
			Composite composite = new Composite(parent, SWT.NO_REDRAW_RESIZE);
			composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			layout.horizontalSpacing = 0;
			layout.verticalSpacing = 0;

			composite.setLayout(layout);

			btnEnable = new Button(composite, SWT.CHECK);
			// Shows any enabled state the setters loaded before open.
			btnEnable.setSelection(enabled);
			btnEnable.setText("Enable");
			enableSelectListener = new EnableSelectListener();
			btnEnable.addSelectionListener(enableSelectListener);

			// The source group must exist before the operator and unit lists are built, because
			// both read the selected source from its radios.
			mgrSource.createControl(composite);

			grConfig = new Group(composite, SWT.NO_REDRAW_RESIZE);
			grConfig.setText("Condition");
			grConfig.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			GridLayout layoutConfig = new GridLayout(3, false);
			grConfig.setLayout(layoutConfig);

			lblOperator = new Label(grConfig, SWT.NONE);
			lblOperator.setText("Operator");
			lblOperator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			lblValue = new Label(grConfig, SWT.NONE);
			lblValue.setText("Value");
			lblValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			lblUnit = new Label(grConfig, SWT.NONE);
			lblUnit.setText("Unit");
			lblUnit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			operatorSelectListener = new OperatorSelectListener();
			comboOperator = new Combo(grConfig, 777);
			GridData gdOp = new GridData(SWT.FILL, SWT.CENTER, true, false);
			comboOperator.setLayoutData(gdOp);
			buildOperatorList();
			comboOperator.addSelectionListener(operatorSelectListener);

			valueModifyListener = new ValueModifyListener();
			textValue = new Text(grConfig, SWT.BORDER | SWT.SINGLE);
			GridData gdValue = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gdValue.widthHint = 200;
			textValue.setLayoutData(gdValue);
			
			textValue.addModifyListener(valueModifyListener);

			unitSelectListener = new UnitSelectListener();
			comboUnit = new Combo(grConfig, 777);
			GridData gdUnit = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gdUnit.widthHint = 60;
			comboUnit.setLayoutData(gdUnit);
			buildUnitList();
			comboUnit.addSelectionListener(unitSelectListener);
			
			// The modify listener is already attached, so this initial fill also passes through
			// ValueModifyListener, which stores the same text and refreshes the summary.
			TriggerParam param = getSelectedSource();
			if (param != null) {
				String v = param.unit.getStrValue();
				textValue.setText(v);
			}	
			
			if (type == EType.Stop) {
				stopAction.createControl(composite);
			}
						
			return composite;
		}

		/**
		 * Called after a source change. The lists and value are rebuilt for the new param;
		 * updateValue's setText fires the modify listener, which writes the same text back.
		 */
		void refreshConfigGroup()
		{
			buildOperatorList();
			buildUnitList();
			updateValue();
			TriggerDialog.this.configChanged();
		}

		/**
		 * Each measured source offers its own range of unit symbols. For Peripheral the combo
		 * lists signal names instead, and the current symbol is shown again after the rebuild.
		 */
		void buildUnitList()
		{
			Combo combo = comboUnit;
			combo.removeAll();

			TriggerParam param = getSelectedSource();
			if (param == null) return;

			ESource src = param.source;
			if (src == null) {
				assert (false);
				return;
			}
			List<String> symbols = null;
			EngineeringUnit engUnit = param.unit;
			lblUnit.setText("Unit");
			switch (src) {
			case Time:
				symbols = engUnit.getSymbols(-3, 2);
				break;
			case Voltage:
				symbols = engUnit.getSymbols(-6, 0);
				break;
			case Current:
				symbols = engUnit.getSymbols(-9, 0);
				break;
			case Energy:
				symbols = engUnit.getSymbols(-6, 6);
				break;
			case Power:
				symbols = engUnit.getSymbols(-9, 0);
				break;
			case Peripheral:
				lblUnit.setText("Signal");
				if (model != null) {
					symbols = new ArrayList<String>();
					// With a null model the list stays null and nothing is added. If the
					// peripheral node is missing the list is empty. Otherwise the plain names and
					// the "!"-negated names each follow a blank entry.
					final Node pNode = model.findNode(model.getRoot(), DeviceStateRegister.G_PERIF, true);
					if (pNode != null) {
						symbols.add("");
						for (final Node cNode : pNode.getVisibleChildren()) {
							symbols.add(cNode.getName());
						}
						symbols.add("");
						for (final Node cNode : pNode.getVisibleChildren()) {
							symbols.add("!" + cNode.getName());
						}
					}
				}
				break;

			default:
				break;
			}

			if (symbols != null) {
				for (String symbol : symbols) {
					combo.add(symbol);
				}
				combo.setText(param.unit.getSymbol());
			}

		}

		/**
		 * Time offers ">=", plus the history operator on the Start side only. Measured sources
		 * offer all five comparisons and Peripheral offers only "==". The param's current operator
		 * is then shown.
		 */
		void buildOperatorList()
		{
			Combo combo = comboOperator;
			combo.removeAll();

			TriggerParam param = getSelectedSource();
			if (param == null) return;

			ESource src = param.source;
			if (src == null) {
				assert (false);
				return;
			}
			switch (src) {
			case Time:
				combo.add(CompareOperator.GE.getOp());
				if (type == EType.Start) combo.add(CompareOperator.HISTORY.getOp());
				break;
			case Voltage:
			case Current:
			case Energy:
			case Power:
				combo.add(CompareOperator.GE.getOp());
				combo.add(CompareOperator.EQ.getOp());
				combo.add(CompareOperator.LE.getOp());
				combo.add(CompareOperator.GT.getOp());
				combo.add(CompareOperator.LT.getOp());
				break;
			case Peripheral:
				combo.add(CompareOperator.EQ.getOp());
				break;
			default:
				break;
			}

			combo.setText(param.operator.getOp());
		}


		/**
		 * setText fires ValueModifyListener unless the caller has detached it, as redraw does.
		 */
		void updateValue()
		{
			TriggerParam param = getSelectedSource();
			textValue.setText(param.unit.getStrValue());
		}

		TriggerParam getSelectedSource()
		{
			return mgrSource.getSelectedSource();
		}

		/**
		 * Every new param defaults to GE, except Peripheral, which uses EQ. The initial nominal
		 * units for Current (Micro) and Energy (None) are not the DVT sub-units; fromDVTExpression
		 * switches them when a string is loaded. An unknown source returns null.
		 */
		TriggerParam getOrCreateParam(ESource src)
		{
			TriggerParam param = null;
			assert (src != null);
			
			switch (src) {
			case Time:
				if (paramT == null) {
					DayTimeUnit unitT = EngineeringUnitUtil.createDayTime();
					paramT = new TriggerParam(ESource.Time, CompareOperator.GE, unitT);	
				}
				param = paramT;
				break;

			case Voltage:
				if (paramV == null) {
					EngineeringUnit unitV = EngineeringUnitUtil.createVoltage();
					unitV.setNominalUnit(SubUnit.Milli);
					paramV = new TriggerParam(ESource.Voltage, CompareOperator.GE, unitV);	
				}
				param = paramV;
				break;

			case Current:
				if (paramI == null) {
					EngineeringUnit unitI = EngineeringUnitUtil.createCurrent();
					unitI.setNominalUnit(SubUnit.Micro);
					paramI = new TriggerParam(ESource.Current, CompareOperator.GE, unitI);
				}
				param = paramI;
				break;

			case Energy:
				if (paramE == null) {
					EngineeringUnit unitE = EngineeringUnitUtil.createEnergy();
					unitE.setNominalUnit(SubUnit.None);
					paramE = new TriggerParam(ESource.Energy, CompareOperator.GE, unitE);
				}
				param = paramE;
				break;

			case Power:
				if (paramP == null) {
					EngineeringUnit unitP = EngineeringUnitUtil.createPower();
					unitP.setNominalUnit(SubUnit.Milli);
					paramP = new TriggerParam(ESource.Power, CompareOperator.GE, unitP);
				}
				param = paramP;
				break;

			case Peripheral:
				if (paramPeri == null) {
					EngineeringUnit unitPeri = EngineeringUnitUtil.createEmpty();
					paramPeri = new TriggerParam(ESource.Peripheral, CompareOperator.EQ, unitPeri);
				}
				param = paramPeri;
				break;				

			default:
				assert (false);
			}
			return param;
		}

		/**
		 * Source radio group. Each button carries its param under P_PARAM and its source under
		 * ESource.id, and this object listens to all six buttons.
		 */
		class SourceMgr extends SelectionAdapter
		{

			String label = "Source";

			Group grSource;			
			Button btnT;
			Button btnE;
			Button btnP;
			Button btnV;
			Button btnI;
			Button btnPeri;

			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				Button src = (Button) e.getSource();
				sourceChanged(src);
			}

			void sourceChanged(Button button)
			{
				// SWT sends a selection event to the radio being deselected as well as the one
				// being selected, so the flag follows both. Only the newly selected radio triggers
				// a rebuild.
				boolean sel = button.getSelection();

				TriggerParam param = (TriggerParam) button.getData(P_PARAM);
				param.setEnabled(sel);

				if (sel == true) {
					refreshConfigGroup();
					grConfig.redraw();	
				}
			}

			Control createControl(Composite parent)
			{
				grSource = new Group(parent, SWT.NONE);
				grSource.setText(label);

				grSource.setLayout(new GridLayout(6, false));
				grSource.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

				btnT = addButton(grSource, ESource.Time);
				btnE = addButton(grSource, ESource.Energy);
				btnP = addButton(grSource, ESource.Power);
				btnV = addButton(grSource, ESource.Voltage);
				btnI = addButton(grSource, ESource.Current);
				btnPeri = addButton(grSource, ESource.Peripheral);

				// Energy is the fallback when no param arrives enabled.
				if (getSelectedSource() == null) {
					btnE.setSelection(true);
				}
				return grSource;
			}

			Button addButton(Composite parent, ESource src)
			{
				Button newButton = new Button(parent, SWT.RADIO);
				newButton.setText(src.name());
				newButton.setData(ESource.id, src);
				TriggerParam param = getOrCreateParam(src);
				newButton.setData(P_PARAM, param);
				if (param.isEnabled()) newButton.setSelection(true);
				newButton.addSelectionListener(this);
				return newButton;
			}

			/**
			 * Returns the param of the first selected radio, or null. Every child of grSource is a
			 * button added by addButton.
			 */
			TriggerParam getSelectedSource() {
				TriggerParam result = null;
				Control children[] = grSource.getChildren();
				for (Control item : children) {
					Button btn = (Button) item;
					boolean sel = btn.getSelection();
					if (sel) {
						result = (TriggerParam) btn.getData(P_PARAM);	
						break;
					}
				}
				return result;
			}


			/**
			 * Clears every flag and radio. redraw must follow to restore a selection.
			 */
			void reset() {
				Control children[] = grSource.getChildren();
				for (Control item : children) {
					Button btn = (Button) item;
					TriggerParam param = (TriggerParam) btn.getData(P_PARAM);	
					param.setEnabled(false);
					btn.setSelection(false);
				}
			}

			/**
			 * Syncs each radio with its param flag and falls back to Energy when none is set.
			 */
			void redraw() {
				Control children[] = grSource.getChildren();
				for (Control item : children) {
					Button btn = (Button) item;
					TriggerParam param = (TriggerParam) btn.getData(P_PARAM);	
					if (param.isEnabled()) {
						btn.setSelection(true);
					}
					else {
						btn.setSelection(false);
					}
				}
				if (getSelectedSource() == null) {
					btnE.setSelection(true);
				}
			}
		}

		class EnableSelectListener extends SelectionAdapter
		{
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				Button src = (Button) e.getSource();
				// Stores the flag so it survives disposal of the check box.
				enabled = src.getSelection();
				TriggerDialog.this.configChanged();
			}		
		}

		/**
		 * Reads the live check box while it exists. okPressed calls updateParam before the dialog
		 * closes, so it sees the live state.
		 */
		boolean isEnabled()
		{
			if (btnEnable == null || btnEnable.isDisposed()) {
				return enabled;
			}
			else {
				return btnEnable.getSelection();
			}
		}

		class OperatorSelectListener extends SelectionAdapter
		{

			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				Combo src = (Combo) e.getSource();
				// Writes the chosen symbol's operator straight into the selected param.
				CompareOperator op = CompareOperator.valueOfOp(src.getText());
				TriggerParam param = getSelectedSource();
				param.operator = op;
				TriggerDialog.this.configChanged();
			}		
		}

		class UnitSelectListener extends SelectionAdapter
		{
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				Combo src = (Combo) e.getSource();
				String sym = src.getText();

				TriggerParam param = getSelectedSource();
				// The symbol is applied to the unit before the value text is refreshed below.
				param.unit.setSymbol(sym);

				
				ESource eSource = param.source;
				if (eSource == null) {
					assert(false);
					return;
				}
					
				// For Peripheral, each chosen signal is appended to the value with " && ", so "A"
				// followed by choosing "!B" gives "A && !B". Other sources show the unit's value
				// text again after the symbol change.
				if (eSource.equals(ESource.Peripheral)) {
					String sval = param.unit.getStrValue();
					if (sval == null || sval.isEmpty()) {
						sval = sym;
					}
					else {
						sval += " && " + sym;
					}
					param.unit.setStrValue(sval);
					textValue.setText(sval);
				} else {
					textValue.setText(param.unit.getStrValue());
				}

				TriggerDialog.this.configChanged();
			}		
		}

		class ValueModifyListener implements ModifyListener
		{
			@Override
			public void modifyText(ModifyEvent e) {
				Text src = (Text) e.getSource();
				String val = src.getText();

				TriggerParam param = getSelectedSource();
				// Stores the raw text on each change, with no parsing; conversion happens only in
				// getDVTExpression.
				param.unit.setStrValue(val);
				TriggerDialog.this.configChanged();
			}
		}
		
		/**
		 * Action radio group for the Stop side. eAction starts as Stop and changes only when a
		 * radio becomes selected, since deselection events are ignored.
		 */
		class StopActionMgr extends SelectionAdapter
		{
			String label = "Action";
						
			EAction eAction = EAction.Stop;
			
			Group grStopAction;
			Button btnSuspend;
			Button btnStop;
			Button btnHalt;
			
			@Override
			public void widgetSelected(SelectionEvent e) {

				super.widgetSelected(e);
				Button src = (Button) e.getSource();
				handleChange(src);
			}

			void handleChange(Button newSrc)
			{
				boolean sel = newSrc.getSelection();

				if (sel) {
					eAction = (EAction)newSrc.getData(EAction.id);
				}
			}

			Control createControl(Composite parent)
			{
				grStopAction = new Group(parent, SWT.NONE);
				grStopAction.setText(label);

				grStopAction.setLayout(new GridLayout(3, false));
				grStopAction.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

				btnStop = addButton(grStopAction, EAction.Stop);
				btnSuspend = addButton(grStopAction, EAction.Suspend);
				btnHalt = addButton(grStopAction, EAction.Halt);

				return grStopAction;
			}

			Button addButton(Composite parent, EAction etype)
			{
				Button newButton = new Button(parent, SWT.RADIO);
				newButton.setText(etype.getLabel());
				newButton.setData(EAction.id, etype);
				if (etype.equals(eAction)) {
					newButton.setSelection(true);	
				}
				newButton.addSelectionListener(this);
				return newButton;
			}
			
			/**
			 * Clears the radios but keeps eAction; redraw then selects the radio that matches it.
			 */
			void reset() {
				Control children[] = grStopAction.getChildren();
				for (Control item : children) {
					Button btn = (Button) item;
					btn.setSelection(false);
				}
			}

			void redraw() {
				Control children[] = grStopAction.getChildren();
				for (Control item : children) {
					Button btn = (Button) item;
					EAction etype = (EAction) btn.getData(EAction.id);	
					if (etype.equals(eAction)) {
						btn.setSelection(true);
					}
					else {
						btn.setSelection(false);
					}
				}
			}
		}

		/**
		 * Start strings pass through unchanged. For Stop, the Stop action adds nothing, while
		 * Suspend or Halt append a suffix, e.g. "Power >= 50 | Halt".
		 */
		String buildPipedString(String input)
		{			
			String output = input;
			if (type != EType.Stop) return output;		
			
			switch (stopAction.eAction) {
			case Suspend:
			case Halt:
				output += TriggerParam.STR_Space;
				output += TriggerParam.STR_Pipe;
				output += TriggerParam.STR_Space;
				output += stopAction.eAction.name();
			}
				
			return output;
		}
		
		String extractPipedString(String input)
		{
			String output = input;
			// Starts from Stop, so a string without a pipe loads the Stop action.
			stopAction.eAction = EAction.Stop;
			
			int idxPipe = input.lastIndexOf(TriggerParam.STR_Pipe);
			// Splits at the last pipe; a pipe at index 0 is ignored. An unknown action name still
			// strips the suffix but leaves the action at Stop; "Voltage >= 1500 | Suspend" yields
			// "Voltage >= 1500" and Suspend.
			if (idxPipe > 0) {
				output = input.substring(0, idxPipe).trim();
				
				String action = input.substring(idxPipe + TriggerParam.STR_Pipe.length());
				action = action.trim();
				if (action != null) {
					try { 
						stopAction.eAction = EAction.valueOf(action);
					} catch (IllegalArgumentException e) {}
				}
			}
					
			return output;
		}
		
		/**
		 * First half of reloading a side; redraw must follow.
		 */
		void reset() {	
			mgrSource.reset();
			
			if (stopAction!= null) {
				stopAction.reset();
			}
		}
		
		void redraw() {
			
			btnEnable.setSelection(enabled);
					
			mgrSource.redraw();
	
			// The modify listener is detached so that rebuilding the value text neither writes
			// back into the param nor refreshes the summary; the caller calls configChanged
			// afterwards.
			textValue.removeModifyListener(valueModifyListener);	
			buildOperatorList();
			buildUnitList();
			updateValue();
			textValue.addModifyListener(valueModifyListener);
			
			if (stopAction!= null) {
				stopAction.redraw();
			}
		}
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		return super.createButtonBar(parent);
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		// Both buttons are created with the default flag false.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
	}

	void updateParam()
	{
		if (startExprBuilder.isEnabled()) {
			paramStart = startExprBuilder.getSelectedSource();	
		}
		if (stopExprBuilder.isEnabled()) {
			paramStop = stopExprBuilder.getSelectedSource();	
		}
	}

	@Override
	protected void okPressed() {	
		// Returns null, which okPressed takes as valid input. A non-null message would stay in the
		// red label and keep the dialog open.
		String err = validate();
		if (err == null) {
			updateParam();
			super.okPressed();
		}
		else {
			errorMsg.setText(err);
		}
	}
	
	@Override
	protected void cancelPressed() {
		// Cleared so both getters return null after Cancel.
		paramStart = null;
		paramStop = null;
		super.cancelPressed();
	}

	@Override
	public boolean close() {
		return super.close();
	}

	String validate()
	{
		String error = null;
		
		return error;
	}
	
	/**
	 * Null unless a start param was captured by OK or by saving a favorite.
	 */
	public String getDvtExpStart() {
		String str = null;
		if (paramStart != null) {
			str = paramStart.getDVTExpression();
		}
		return str;
	}

	/**
	 * An empty or unrecognised string disables the start side. Otherwise the string is parsed into
	 * the param of its source, and that param's enabled flag later selects its radio.
	 */
	public void setDvtExpStart(String str) {
		if (str == null || str.isEmpty()) {
			startExprBuilder.enabled = false;
		}
		else {
			ESource src =  TriggerParam.findSourcefromDVTExpression(str);
			if (src == null) {
				startExprBuilder.enabled = false;
				assert (false);
				return;
			}
			TriggerParam param = startExprBuilder.getOrCreateParam(src);
			if (param != null) {
				param.fromDVTExpression(str);
			}
			startExprBuilder.enabled = true;
		}
	}

	public String getDvtExpStop() {
		String str = null;
		if (paramStop != null) {
			str = paramStop.getDVTExpression();
		}
		
		// The action suffix is appended only when there is an expression.
		if (str != null) {
			str = stopExprBuilder.buildPipedString(str);
		}
		
		return str;
	}

	public void setDvtExpStop(String str) {
		if (str == null || str.isEmpty()) {
			stopExprBuilder.enabled = false;
		}
		else {
			// The suffix is removed first so that source detection and the three-token parse see
			// the bare expression.
			str = stopExprBuilder.extractPipedString(str);
			ESource src =  TriggerParam.findSourcefromDVTExpression(str);
			if (src == null) {
				assert (false);
				return;
			}
			TriggerParam param = stopExprBuilder.getOrCreateParam(src);
			if (param != null) {
				param.fromDVTExpression(str);
			}
			stopExprBuilder.enabled = true;
		}
	}
}
