// Stand-in for the DVT data model's expression parser (com.ti.dvt.datamodel.expressionParser.ExpressionParser).
package com.ti.dvt.datamodel.expressionParser;

import com.ti.dvt.datamodel.core.BooleanFlag;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Numeric;

/**
 * Parses an expression over the fields of a record format and evaluates it on records.
 * <pre>
 * or      := and ("||" and)*
 * and     := unary ("&amp;&amp;" unary)*
 * unary   := "!" unary | compare
 * compare := operand (("==" | "!=" | "&lt;" | "&gt;" | "&lt;=" | "&gt;=") operand)?
 * operand := number | "-" operand | field name | "(" or ")"
 * </pre>
 * Field names may hold letters, digits, '_' and '.' (for example "PERIF.ADC"). A flag field counts
 * as 1 when set and 0 when clear. A field without a value makes a comparison false and leaves
 * logic unknown; an unknown result is reported as an unset flag.
 */
public class ExpressionParser {
	/** A parsed part of the expression; evaluates to a number, 1/0 for true/false, NaN when unknown. */
	interface Node {
		double eval(IDataField[] rec);

		boolean isLogical();
	}

	String expression;
	Node root;
	IDataField result;

	// parse state
	private String text;
	private int pos;
	private IChannelDescriptor format;

	public ExpressionParser() {
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String s) {
		expression = s;
		root = null;
		result = null;
	}

	/**
	 * Parses the expression against the record format.
	 * @return the field that {@link #evaluate} fills: a BooleanFlag for a condition, otherwise a
	 *         FloatingPoint; null when there is no expression
	 */
	public IDataField parseExpression(IChannelDescriptor fmt, DataModel model) throws ParseException {
		root = null;
		result = null;
		if (expression == null || expression.trim().isEmpty())
			return null;
		text = expression;
		pos = 0;
		format = fmt;
		Node n = parseOr();
		skipSpace();
		if (pos < text.length())
			throw new ParseException("Unexpected '" + text.substring(pos) + "' in: " + text);
		root = n;
		result = n.isLogical() ? new BooleanFlag() : new FloatingPoint();
		return result;
	}

	/** Evaluates the parsed expression on a record; returns the same field object each time. */
	public IDataField evaluate(IDataField[] input) {
		if (root == null)
			return null;
		double v = root.eval(input);
		if (result instanceof BooleanFlag) {
			if (Double.isNaN(v))
				((BooleanFlag) result).setUninitialized();
			else
				((BooleanFlag) result).setFlag(v != 0);
		} else if (Double.isNaN(v)) {
			((FloatingPoint) result).setUninitialized();
		} else {
			((FloatingPoint) result).assign(v);
		}
		return result;
	}

	// ---- parsing ----

	private Node parseOr() throws ParseException {
		Node left = parseAnd();
		while (accept("||")) {
			final Node l = left, r = parseAnd();
			left = logical(rec -> {
				double a = truth(l.eval(rec));
				if (a == 1)
					return 1;
				double b = truth(r.eval(rec));
				return b == 1 ? 1 : (Double.isNaN(a) || Double.isNaN(b) ? Double.NaN : 0);
			});
		}
		return left;
	}

	private Node parseAnd() throws ParseException {
		Node left = parseUnary();
		while (accept("&&")) {
			final Node l = left, r = parseUnary();
			left = logical(rec -> {
				double a = truth(l.eval(rec));
				if (a == 0)
					return 0;
				double b = truth(r.eval(rec));
				return b == 0 ? 0 : (Double.isNaN(a) || Double.isNaN(b) ? Double.NaN : 1);
			});
		}
		return left;
	}

	private Node parseUnary() throws ParseException {
		skipSpace();
		if (text.startsWith("!", pos) && !text.startsWith("!=", pos)) {
			pos++;
			final Node n = parseUnary();
			return logical(rec -> {
				double a = truth(n.eval(rec));
				return Double.isNaN(a) ? a : 1 - a;
			});
		}
		return parseCompare();
	}

	private Node parseCompare() throws ParseException {
		final Node l = parseOperand();
		for (String op : new String[] { "==", "!=", "<=", ">=", "<", ">" }) {
			if (accept(op)) {
				final Node r = parseOperand();
				final String o = op;
				return logical(rec -> {
					double a = l.eval(rec), b = r.eval(rec);
					if (Double.isNaN(a) || Double.isNaN(b))
						return 0;
					boolean c;
					switch (o) {
					case "==": c = a == b; break;
					case "!=": c = a != b; break;
					case "<=": c = a <= b; break;
					case ">=": c = a >= b; break;
					case "<": c = a < b; break;
					default: c = a > b; break;
					}
					return c ? 1 : 0;
				});
			}
		}
		return l;
	}

	private Node parseOperand() throws ParseException {
		skipSpace();
		if (pos >= text.length())
			throw new ParseException("Operand missing at the end of: " + text);
		char c = text.charAt(pos);
		if (c == '(') {
			pos++;
			Node n = parseOr();
			if (!accept(")"))
				throw new ParseException("')' missing in: " + text);
			return n;
		}
		if (c == '-') {
			pos++;
			final Node n = parseOperand();
			return value(rec -> -n.eval(rec));
		}
		if (Character.isDigit(c) || c == '.') {
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
				pos++;
			if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
				pos++;
				if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
					pos++;
				while (pos < text.length() && Character.isDigit(text.charAt(pos)))
					pos++;
			}
			try {
				final double v = Double.parseDouble(text.substring(start, pos));
				return value(rec -> v);
			} catch (NumberFormatException e) {
				throw new ParseException("Bad number '" + text.substring(start, pos) + "' in: " + text);
			}
		}
		if (Character.isLetter(c) || c == '_') {
			int start = pos;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.'))
				pos++;
			String name = text.substring(start, pos);
			if (format == null)
				throw new ParseException("No record format for field " + name);
			final int idx;
			try {
				idx = format.findField(name);
			} catch (NoSuchFieldException e) {
				throw new ParseException("Unknown field '" + name + "' in: " + text);
			}
			return value(rec -> fieldValue(rec, idx));
		}
		throw new ParseException("Unexpected '" + c + "' in: " + text);
	}

	private static double fieldValue(IDataField[] rec, int idx) {
		if (rec == null || idx >= rec.length)
			return Double.NaN;
		IDataField f = rec[idx];
		if (f instanceof Numeric)
			return ((Numeric) f).isValidNumber() ? ((Numeric) f).doubleValue() : Double.NaN;
		if (f instanceof BooleanFlag)
			return f.isValid() ? (((BooleanFlag) f).getFlag() ? 1 : 0) : Double.NaN;
		return Double.NaN;
	}

	private static double truth(double v) {
		return Double.isNaN(v) ? v : (v != 0 ? 1 : 0);
	}

	private interface Eval {
		double eval(IDataField[] rec);
	}

	private static Node logical(Eval e) {
		return node(e, true);
	}

	private static Node value(Eval e) {
		return node(e, false);
	}

	private static Node node(final Eval e, final boolean logical) {
		return new Node() {
			public double eval(IDataField[] rec) {
				return e.eval(rec);
			}

			public boolean isLogical() {
				return logical;
			}
		};
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private boolean accept(String token) {
		skipSpace();
		if (text.startsWith(token, pos)) {
			pos += token.length();
			return true;
		}
		return false;
	}
}
