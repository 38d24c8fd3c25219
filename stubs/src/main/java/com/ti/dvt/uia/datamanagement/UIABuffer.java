// Stand-in for the DVT UIA data buffer (com.ti.dvt.uia.datamanagement.UIABuffer).
package com.ti.dvt.uia.datamanagement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A byte buffer kept in a file "&lt;name&gt;.dat". Kinds:
 * <ul>
 * <li>FIFO: what is written can be read at once;</li>
 * <li>write-before-read: writes are held until {@link WritePort#flush()}, and reading is locked
 * until {@link #lockRead(boolean) lockRead(false)};</li>
 * <li>read-only: a saved buffer, without a write port.</li>
 * </ul>
 * With a circular size only about the latest that many bytes are kept (whole writes are dropped
 * from the front). {@link #saveBufferTo(String)} writes "&lt;name&gt;.dat" and the index
 * "&lt;name&gt;.xml" that {@link #createReadOnlyBuffer} and {@link #createFIFO} read back.
 */
public class UIABuffer {
	static final int HOLD = 64 * 1024;
	static final Pattern SIZE = Pattern.compile("size=\"(\\d+)\"");

	final String name;
	final File file;
	final boolean ownsFile;
	final boolean holdWrites;
	RandomAccessFile raf;
	long base;   // offset of the file's first byte
	long start;  // first byte kept
	long end;    // end of the committed bytes
	long circularSize;
	long tempFileSize = 2 * 1024 * 1024;
	final ArrayDeque<Long> writeStarts = new ArrayDeque<Long>();
	volatile boolean readLocked;
	final ReadPort readPort = new ReadPort();
	final WritePort writePort;

	/** Reads the kept bytes from a position. */
	public class ReadPort {
		long pos;

		/** Moves to that offset from the first byte kept. */
		public void resetReadPosition(long offset) {
			synchronized (UIABuffer.this) {
				pos = start + offset;
			}
		}

		/** @return how many bytes can be read (0 while reading is locked). */
		public int available() throws IOException {
			synchronized (UIABuffer.this) {
				check();
				if (readLocked)
					return 0;
				return (int) Math.min(Integer.MAX_VALUE, end - Math.max(pos, start));
			}
		}

		/** Reads up to b.length bytes. @return the number read, -1 when none is available */
		public int read(byte[] b) throws IOException {
			synchronized (UIABuffer.this) {
				int n = Math.min(b.length, available());
				if (n <= 0)
					return b.length == 0 ? 0 : -1;
				pos = Math.max(pos, start);
				raf.seek(pos - base);
				raf.readFully(b, 0, n);
				pos += n;
				return n;
			}
		}
	}

	/** Appends bytes. */
	public class WritePort {
		final ByteArrayOutputStream held = new ByteArrayOutputStream();

		public void write(byte[] b) throws IOException {
			synchronized (UIABuffer.this) {
				check();
				if (circularSize > 0)
					writeStarts.add(end + held.size());
				held.write(b, 0, b.length);
				if (!holdWrites || held.size() >= HOLD)
					commit();
			}
		}

		/** Makes what was written readable. */
		public void flush() {
			synchronized (UIABuffer.this) {
				try {
					if (raf != null)
						commit();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}

		void commit() throws IOException {
			if (held.size() == 0)
				return;
			raf.seek(end - base);
			raf.write(held.toByteArray());
			end += held.size();
			held.reset();
			trim();
		}
	}

	UIABuffer(String name, File file, boolean ownsFile, boolean readOnly, boolean holdWrites, long size) throws IOException {
		this.name = name;
		this.file = file;
		this.ownsFile = ownsFile;
		this.holdWrites = holdWrites;
		this.readLocked = holdWrites;
		this.raf = new RandomAccessFile(file, readOnly ? "r" : "rw");
		if (ownsFile)
			raf.setLength(0);
		this.end = Math.min(size, raf.length());
		this.writePort = readOnly ? null : new WritePort();
	}

	/** Creates (if needed) the folders root/parts[0]/parts[1]/... @return the innermost path */
	public static String createDir(String root, String[] parts) {
		File dir = new File(root);
		for (String p : parts)
			dir = new File(dir, p);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** A new, empty write-before-read buffer in the folder. */
	public static UIABuffer createWriteBeforeReadBuffer(String name, String dir) {
		try {
			return new UIABuffer(name, new File(dir, name + ".dat"), true, false, true, 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A FIFO buffer in the folder, holding the buffer saved there if there is one. */
	public static UIABuffer createFIFO(String name, String dir) {
		try {
			long saved = savedSize(name, dir);
			return new UIABuffer(name, new File(dir, name + ".dat"), saved < 0, false, false, Math.max(saved, 0));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The buffer saved in the folder, read-only. */
	public static UIABuffer createReadOnlyBuffer(String name, String dir) throws FileNotFoundException {
		long saved = savedSize(name, dir);
		if (saved < 0)
			throw new FileNotFoundException(new File(dir, name + ".xml").getPath());
		try {
			return new UIABuffer(name, new File(dir, name + ".dat"), false, true, false, saved);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** @return the size recorded in the folder's index of that buffer, -1 without one */
	static long savedSize(String name, String dir) {
		File xml = new File(dir, name + ".xml");
		if (!xml.isFile() || !new File(dir, name + ".dat").isFile())
			return -1;
		try {
			Matcher m = SIZE.matcher(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));
			return m.find() ? Long.parseLong(m.group(1)) : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	public ReadPort getReadPort() {
		return readPort;
	}

	/** @return the write port, null for a read-only buffer */
	public WritePort getWritePort() {
		return writePort;
	}

	/** Locks (true) or unlocks (false) reading. */
	public void lockRead(boolean lock) {
		readLocked = lock;
	}

	/** Keeps only about the latest size bytes. */
	public synchronized void setCircularSize(long size) {
		circularSize = size;
		writeStarts.clear();
	}

	/** Keeps everything again. */
	public synchronized void resetCircularSize() {
		circularSize = 0;
		writeStarts.clear();
	}

	/** Bytes dropped from the front are removed from the file once there are more than this. */
	public synchronized void setTempFileSize(long size) {
		tempFileSize = size;
	}

	private void trim() throws IOException {
		while (circularSize > 0 && writeStarts.size() > 1 && end - writeStarts.peekFirst() > circularSize) {
			writeStarts.pollFirst();
			start = writeStarts.peekFirst();
		}
		if (start - base > tempFileSize && start - base > end - start)
			compact();
	}

	/** Moves the kept bytes to the start of the file. */
	private void compact() throws IOException {
		if (start != base) {
			byte[] kept = new byte[(int) (end - start)];
			raf.seek(start - base);
			raf.readFully(kept);
			raf.seek(0);
			raf.write(kept);
			raf.setLength(kept.length);
			base = start;
		}
	}

	/** Writes the kept bytes as "&lt;name&gt;.dat" and the index "&lt;name&gt;.xml" into the folder. */
	public synchronized void saveBufferTo(String dir) throws FileNotFoundException {
		File dat = new File(dir, name + ".dat");
		File xml = new File(dir, name + ".xml");
		try {
			check();
			if (dat.getCanonicalFile().equals(file.getCanonicalFile())) {
				compact();
			} else {
				try (FileOutputStream out = new FileOutputStream(dat)) {
					byte[] b = new byte[64 * 1024];
					for (long p = start; p < end;) {
						int n = (int) Math.min(b.length, end - p);
						raf.seek(p - base);
						raf.readFully(b, 0, n);
						out.write(b, 0, n);
						p += n;
					}
				}
			}
			try (PrintWriter w = new PrintWriter(xml, "UTF-8")) {
				w.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				w.println("<UIABuffer name=\"" + name + "\" file=\"" + dat.getName() + "\" size=\"" + (end - start) + "\"/>");
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Closes the file; with discard a file this buffer created is deleted. */
	public synchronized void close(boolean discard) throws IOException {
		if (raf == null)
			return;
		if (writePort != null && !discard)
			writePort.commit();
		raf.close();
		raf = null;
		if (discard && ownsFile)
			file.delete();
	}

	private void check() throws IOException {
		if (raf == null)
			throw new IOException("Buffer " + name + " is closed.");
	}
}
