/*
 * Single-method callback that takes a text description of a blocked connection.
 */
package net.teldalix.dsb;

public interface BlockedConnectionListener {

    public void onBlockedConnection(String description);
}
