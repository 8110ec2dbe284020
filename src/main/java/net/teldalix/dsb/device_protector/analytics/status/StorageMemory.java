/*
 * Three long counters for total, free and consumed memory, each defaulting to zero, with their tag
 * strings.
 */
package net.teldalix.dsb.device_protector.analytics.status;

public class StorageMemory {

	public long allMemory = 0;
	public long freeMemory = 0;
	public long consumedMemory = 0;
	
	public static String ALL_MEMORY_TAG = "allMemory";
	public static String FREE_MEMORY_TAG = "freeMemory";
	public static String CONSUMED_MEMORY_TAG = "consumedMemory";
	
}
