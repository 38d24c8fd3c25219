/*
 * Provides one shared java.util.logging Logger whose records a wrapping handler sends to the
 * console, a file, a memory buffer or nowhere, according to a static type. getLogger creates the
 * logger on its first call, detaches the parent handlers and attaches a LogHandler, which picks
 * its inner handler from _type when it is constructed. setType only stores the type, so it must be
 * called before the first getLogger to have any effect. Each inner handler formats records with
 * the shared LogFormatter.
 */
package com.ti.dvt.energytrace.uia;

import com.ti.dvt.energytrace.Activator;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class UIALogger {
	public enum Type { None, Console, File, Live };
	
	// live outputs to a MemoryHandler
	public static String EVENT_CALL="CALL";
	public static String EVENT_CALLRET="CALLRET";

	static Logger _logger = null;
	static LogHandler _logHandler = null;
	static LogFormatter _logFormatter = null;
	static Type _type = Type.None;
	
	public static void setType(Type type) {
		_type = type;
	}

	public static Logger getLogger() {
		if (_logger != null) {
			return _logger;
		}

		// need to create
		_logger = java.util.logging.Logger.getLogger("com.ti.dvt.energytrace");
		// The formatter must exist before LogHandler is built, because createHandler passes
		// _logFormatter to the inner handler.
		_logFormatter = new LogFormatter();
		_logHandler = new LogHandler();
		// Without this, records would also reach the root logger's handlers, which print to the
		// console by default.
		_logger.setUseParentHandlers(false);
		_logger.addHandler(_logHandler);
		
		return _logger;
	}
	
	public static class LogHandler extends Handler {
		Handler _handler = null;
		
		public LogHandler() {
			createHandler();
		}
		
		void createHandler() {
			// The None type, or a file handler that fails to open, leaves _handler null, so
			// publish, flush and close then do nothing.
			switch (_type) {
			case None:
				_handler = null;
				break;
			case Console:
				_handler = new MyConsoleHandler();
				break;
			case File:
				try {
					// The no-argument FileHandler takes its file pattern and limits from the
					// LogManager configuration.
					_handler = new MyFileHandler();
				} catch (SecurityException e) {
					e.printStackTrace();
					_handler = null;
				} catch (IOException e) {
					e.printStackTrace();
					_handler = null;
				}
				break;
			case Live:
				_handler = new MyMemoryHandler();
				break;
			}
			
			if (_handler != null) {
				// Level.ALL on the inner handler leaves all filtering to the logger's own level.
				_handler.setLevel(Level.ALL);
				_handler.setFormatter(_logFormatter);
			}
		}

		@Override
		public void publish(LogRecord record) {
			// check for null (for NONE case)
			if (_handler == null)
				return;

			_handler.publish(record);
		}

		@Override
		public void flush() {
			// check for null (for NONE case)
			if (_handler == null)
				return;

			_handler.flush();
		}

		@Override
		public void close() throws SecurityException {
			// check for null (for NONE case)
			if (_handler == null)
				return;

			_handler.close();
		}
		
	}
	
	public static class MyConsoleHandler extends StreamHandler {
		public MyConsoleHandler() {
			// Output goes to System.out. A ConsoleHandler would open System.err first, and
			// replacing its stream would close System.err for the whole process.
			super(System.out, new SimpleFormatter());
		}

		// As a ConsoleHandler: each record is flushed, and close leaves the console open.
		@Override
		public synchronized void publish(LogRecord record) {
			super.publish(record);
			flush();
		}

		@Override
		public synchronized void close() {
			flush();
		}
	}
	
	public static class MyFileHandler extends FileHandler {
		public MyFileHandler() throws IOException, SecurityException {
			super();
		}

		public MyFileHandler(String pattern) throws SecurityException,
				IOException {
			super(pattern);
		}

		public MyFileHandler(String pattern, boolean append)
				throws SecurityException, IOException {
			super(pattern, append);
		}

		public MyFileHandler(String pattern, int limit, int count)
				throws SecurityException, IOException {
			super(pattern, limit, count);
		}

		public MyFileHandler(String pattern, int limit, int count,
				boolean append) throws SecurityException, IOException {
			super(pattern, limit, count, append);
		}
	}
	
	public static class MyMemoryHandler extends MemoryHandler {
	}

	public static class LogFormatter extends Formatter {
		// This method is called for every log records
		public String format(LogRecord rec) {
			StringBuilder _str = new StringBuilder();

			// For a record with message "m" and parameters p1 and p2, the output is the product
			// name, a space, then "[millis]", two spaces, "m ", "p1 p2 " and a newline.
			_str.append(Activator.ProductName);
			_str.append(" ");
			_str.append("[");
			_str.append(rec.getMillis());
			_str.append("] ");
			_str.append(" ");
			if (rec.getMessage() != null) {
				_str.append(rec.getMessage());
				_str.append(" ");
			}
			
			// A lower intValue means finer detail, so the source class and method are added only
			// at FINER, FINEST or ALL; a FINE record has a larger value and omits them.
			if (rec.getLevel().intValue() <= Level.FINER.intValue()) {
				if (rec.getSourceClassName() != null)
					_str.append(rec.getSourceClassName());
				if (rec.getSourceMethodName() != null) {
					_str.append(".");
					_str.append(rec.getSourceMethodName()); 
					_str.append("()"); 
					_str.append(" ");
				}
				else {
					_str.append(" ");
				}
			}
			
			// log any additional parameters
			Object[] _parms = rec.getParameters();
			if (_parms != null)
			{
				for (int i = 0; i < _parms.length; ++i) {
					// Parameters are appended in order, a null one as "null".
					_str.append(_parms[i]);
					_str.append(" ");
				}
			}
			_str.append("\n");
			return _str.toString();
		}
	}

}
