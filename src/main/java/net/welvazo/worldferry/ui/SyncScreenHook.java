package net.welvazo.worldferry.ui;

/**
 * Tick hook implemented onto another class by a mixin, hence the prefixed method name.
 */
public interface SyncScreenHook {
	/**
	 * Implementing classes are mixin targets; the prefix keeps this merged method's name distinct.
	 */
	void worldferry$tick();
}
