/*
 * Filters rows by their boolean flag fields. parseExpression splits an expression of field names
 * joined by "&&", each optionally prefixed with "!", into per-field tests held in fieldOps.
 * evaluate then checks one row of input fields against those tests. Both methods return the same
 * BooleanFlag instance, so parseExpression must run before evaluate, and each evaluate call
 * overwrites the flag that earlier callers hold.
 */
package com.ti.dvt.energytrace.dp;

import com.ti.dvt.datamodel.core.BooleanFlag;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.expressionParser.ExpressionParser;
import com.ti.dvt.datamodel.expressionParser.ParseException;

import java.util.ArrayList;

public class PerifExpressionParser extends ExpressionParser {

	/**
	 * One test: index is the field's position from findField, and op is the flag value required,
	 * which is false when the part began with "!".
	 */
	class FieldOp {
		int index;
		String name;
		boolean op;

		public FieldOp(int index, String name, boolean op) {
			super();
			this.index = index;
			this.name = name;
			this.op = op;
		}
	}

	ArrayList<FieldOp> fieldOps;
	BooleanFlag result;
	
	public PerifExpressionParser() {
		super();
		fieldOps = new ArrayList<FieldOp>();
		result = new BooleanFlag();
	}

	public String getExpression() {
		return super.getExpression();
	}

	/**
	 * Only the whole expression is trimmed here; parseExpression trims each part between "&&".
	 */
	public void setExpression(String s) {
		if(s!=null)
			s = s.trim();
		super.setExpression(s);
	}
	
	String STR_OpAnd = "&&";
	String STR_OpNot = "!";
	
	@Override
	public IDataField parseExpression(IChannelDescriptor fmt, DataModel model) throws ParseException {
		// Clearing first stops tests from an earlier expression being evaluated as well.
		fieldOps.clear();
		String expr = getExpression();

		// allow no filter
		if (expr == null)
			return null;
		
		String[] parts = expr.split(STR_OpAnd);
		for (String part : parts) {
			// Each part is trimmed before "!" is stripped, and not after, so "! B" leaves " B"
			// with its space; only one leading "!" is removed.
			part = part.trim();
			boolean testFor = true;
			
			if (part.startsWith(STR_OpNot))
			{
				testFor = false;
				part  = part.substring(STR_OpNot.length());
			}
			
			try {
				// each part is actually a field name
				int index = fmt.findField(part);
				FieldOp fop = new FieldOp(index, part, testFor);
				fieldOps.add(fop);
			} catch (NoSuchFieldException e) {
				assert (false);
			}
		}
		
		return result;
	}

	@Override
	/** return true if all rules match */
	public IDataField evaluate(IDataField[] input) {
		// Starting from false means a row with a mismatch, or with no checkable field, reports
		// false.
		result.setFlag(false);

		int failed = 0;
		int passed = 0;
		
		for (FieldOp fop: fieldOps)
		{
			// Out-of-range, non-BooleanFlag or invalid fields are skipped and count as neither
			// passed nor failed.
			if (fop.index < 0 || fop.index >= input.length)
				continue;

			// for each desired field to test
			IDataField field = input[fop.index];
			if (!(field instanceof BooleanFlag))
				continue;
			
			BooleanFlag bflag = (BooleanFlag) field;
			
			if (!bflag.isValid()) {
				System.out.println(input[0].toString() + " - " + input[5].toString() + " - " + input[15].toString());
				continue;
			}
			
			boolean flag = bflag.getFlag();
			
			// The first mismatch ends the loop, since one failure already decides the result.
			if (flag != fop.op) {
				failed++;
				break;
			}
			passed++;
		}
		
		// For "A && !B" with A true and B false, passed is 2 and failed is 0, giving true; if
		// every test was skipped, passed stays 0 and the result stays false.
		if (failed == 0 && passed > 0)
		{
			result.setFlag(true);
		}
		
		return result;
	}

}
