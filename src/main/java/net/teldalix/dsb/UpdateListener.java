package net.teldalix.dsb;

/**
 * This interface is an aggregation point for Update callbacks.
 */
public interface UpdateListener {

    /**
     * This method will be executed before the DSB SDK will be updated.
     */
    public void onPreUpdate();

    /**
     * This method will be executed after the DSB SDK will be updated.
     */
    public void onPostUpdate();

}
