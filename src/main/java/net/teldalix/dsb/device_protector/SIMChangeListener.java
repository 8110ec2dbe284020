/*
 * Callback contract for reacting to a SIM change, given the SIM's details as a string-to-string
 * map.
 */
package net.teldalix.dsb.device_protector;

import java.util.Map;

public interface SIMChangeListener {
    void onChangedSIM(Map<String, String> simInfo);
}
