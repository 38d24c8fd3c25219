// Stand-in for the energy-measuring probe's data stream: replays a samples file as the probe's
// binary records, paced by the sample times.
package com.ti.debug.engine.datastream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Samples file (setting energytrace.stub.samples, default stubs/data/samples.txt): one sample a
 * line, blank lines and '#' lines skipped: time in microseconds, current in nA, voltage in mV,
 * accumulated energy in 0.1 uJ and optionally the 64-bit device-state word in hex. The file is
 * replayed in a loop with time and energy carried on. Each sample is written as one little-endian
 * record: 1-byte id, 7-byte time in 1 MHz ticks, [8-byte device state], current u32, voltage u16,
 * energy u32 (id 8, 18 bytes without the device state; id 7, 26 bytes with it). A sample becomes
 * readable once its time, counted from the first sample's, has passed since the stream was opened.
 */
public class ProbeStream extends InputStream {

	public static final String SAMPLES_PROPERTY = "energytrace.stub.samples";

	/** Samples kept when nobody reads (older ones are dropped, as by the probe's FIFO). */
	private static final long MAX_BACKLOG = 60_000;

	private final long[] time, current, voltage, energy, state;
	private final long origin, timeSpan, energySpan;
	private final int recLen;
	private final byte[] rec;
	private final long startNanos = System.nanoTime();
	private long pos;			// bytes delivered so far
	private long recIndex = -1;	// sample held in rec
	private volatile boolean closed;

	public static ProbeStream open(boolean withState) throws IOException {
		File file = new File(System.getProperty(SAMPLES_PROPERTY, "stubs/data/samples.txt"));
		List<long[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath())) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] t = line.split("[\\s,]+");
			long[] row = new long[5];
			for (int i = 0; i < 4; i++)
				row[i] = Long.parseLong(t[i]);
			if (t.length > 4)
				row[4] = Long.parseUnsignedLong(t[4].replaceFirst("^0[xX]", ""), 16);
			rows.add(row);
		}
		if (rows.size() < 2)
			throw new IOException(file + ": at least two samples are needed");
		return new ProbeStream(rows, withState);
	}

	private ProbeStream(List<long[]> rows, boolean withState) {
		int n = rows.size();
		time = new long[n];
		current = new long[n];
		voltage = new long[n];
		energy = new long[n];
		state = new long[n];
		for (int i = 0; i < n; i++) {
			long[] r = rows.get(i);
			time[i] = r[0] - rows.get(0)[0];
			current[i] = r[1];
			voltage[i] = r[2];
			energy[i] = r[3];
			state[i] = r[4];
		}
		// the records carry the file's times: the device's clock, which does not start at 0
		origin = rows.get(0)[0];
		// one loop lasts up to the last sample plus the last step
		timeSpan = 2 * time[n - 1] - time[n - 2];
		energySpan = 2 * energy[n - 1] - energy[n - 2] - energy[0];
		recLen = withState ? 26 : 18;
		rec = new byte[recLen];
	}

	/** Number of samples whose time has come. */
	private long due() {
		long elapsed = (System.nanoTime() - startNanos) / 1000;
		long loops = elapsed / timeSpan;
		int i = Arrays.binarySearch(time, elapsed - loops * timeSpan);
		int inLoop = i >= 0 ? i + 1 : -i - 1;
		return loops * time.length + inLoop;
	}

	@Override
	public synchronized int available() throws IOException {
		if (closed)
			throw new IOException("Stream closed");
		long due = due();
		long backlog = due - pos / recLen;
		if (backlog > MAX_BACKLOG)
			pos += (backlog - MAX_BACKLOG) * recLen;
		return (int) (due * recLen - pos);
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		int avail;
		while ((avail = available()) <= 0) {
			try {
				wait(1);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		int n = Math.min(len, avail);
		for (int i = 0; i < n; i++, pos++) {
			long k = pos / recLen;
			if (k != recIndex)
				fill(k);
			b[off + i] = rec[(int) (pos % recLen)];
		}
		return n;
	}

	@Override
	public synchronized long skip(long n) throws IOException {
		long skipped = Math.max(0, Math.min(n, available()));
		pos += skipped;
		return skipped;
	}

	@Override
	public void close() {
		closed = true;
	}

	/** Builds the record of sample k. */
	private void fill(long k) {
		int i = (int) (k % time.length);
		long loops = k / time.length;
		int p = put(rec, 0, recLen == 26 ? 7 : 8, 1);
		p = put(rec, p, origin + time[i] + loops * timeSpan, 7);
		if (recLen == 26)
			p = put(rec, p, state[i], 8);
		p = put(rec, p, current[i], 4);
		p = put(rec, p, voltage[i], 2);
		put(rec, p, energy[i] + loops * energySpan, 4);
		recIndex = k;
	}

	private static int put(byte[] b, int p, long value, int bytes) {
		for (int i = 0; i < bytes; i++)
			b[p + i] = (byte) (value >>> (8 * i));
		return p + bytes;
	}
}
