package net.welvazo.worldferry.net;

/**
 * A world locked for the duration of a transfer; closing it releases the lock.
 */
public interface WorldLock extends AutoCloseable {
	/**
	 * close throws no checked exception, so try-with-resources needs no catch.
	 */
	@Override
	void close();
}
