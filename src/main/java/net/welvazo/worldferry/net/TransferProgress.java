/*
 * Keeps a transfer's progress in atomic fields so one thread can advance it while another reads
 * it. begin sets the stage and totals and zeroes the done counts; startFile, addBytes and
 * finishFile then advance them, and fraction reports progress by bytes. begin leaves currentFile
 * and the cancel flag as they were.
 */
package net.welvazo.worldferry.net;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Progress of a transfer, safe to update and read from different threads.
 */
public final class TransferProgress {
	private final AtomicLong bytesDone = new AtomicLong();
	private final AtomicLong bytesTotal = new AtomicLong();
	private final AtomicLong filesDone = new AtomicLong();
	private final AtomicLong filesTotal = new AtomicLong();
	private final AtomicReference<String> currentFile = new AtomicReference<>("");
	private final AtomicReference<String> stage = new AtomicReference<>("");
	/**
	 * Volatile so that a cancel from one thread is seen by another thread's next isCancelled;
	 * nothing here clears it again.
	 */
	private volatile boolean cancelled;

	/** Resets all counters at the start of a transfer. */
	public void begin(String stage, long files, long bytes) {
		this.stage.set(stage);
		filesTotal.set(files);
		bytesTotal.set(bytes);
		filesDone.set(0);
		bytesDone.set(0);
	}

	public void stage(String stage) {
		this.stage.set(stage);
	}

	public void startFile(String path) {
		currentFile.set(path);
	}

	public void addBytes(long delta) {
		bytesDone.addAndGet(delta);
	}

	public void finishFile() {
		filesDone.incrementAndGet();
	}

	public String stage() {
		return stage.get();
	}

	public String currentFile() {
		return currentFile.get();
	}

	public long bytesDone() {
		return bytesDone.get();
	}

	public long bytesTotal() {
		return bytesTotal.get();
	}

	public long filesDone() {
		return filesDone.get();
	}

	public long filesTotal() {
		return filesTotal.get();
	}

	/** 0..1, measured in bytes rather than files. */
	public float fraction() {
		long total = bytesTotal.get();
		// A zero or negative total gives 0 instead of dividing by zero, as for a pull with nothing
		// to download.
		if (total <= 0) {
			return 0;
		}
		// Clamping caps an overshoot, so 300 bytes done of 200 gives 1.5, reported as 1.
		return Math.clamp((float) bytesDone.get() / total, 0f, 1f);
	}

	/** Marks the transfer as cancelled. */
	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
