package net.teldalix.dsb.licensing.events;

import android.util.Log;

import com.rennera.ada.easy.ObjectSet;
import com.rennera.ada.easy.exceptions.AdaFrameworkException;

import java.util.ArrayList;
import java.util.List;

import net.teldalix.dsb.licensing.LicensingDAOContext;

/**
 * Reads and writes Event rows through the context's shared eventDAO set.
 */
public class EventProvider {

    // DAO
    private LicensingDAOContext dataContext;
    private ObjectSet<Event> DAO;
    private String eventTable;
    // SINGLETON
    private static EventProvider instance = null;


    /**
     * Factory instance.
     */
    public static EventProvider getInstance(final LicensingDAOContext _dataContext) {
        // The first call's context wins; arguments on later calls are ignored.
        if (instance == null) {
            instance = new EventProvider(_dataContext);
        }

        return instance;
    }

    /**
     * Private constructor.
     */
    private EventProvider(final LicensingDAOContext _dataContext) {
        dataContext = _dataContext;

        DAO = dataContext.eventDAO;

        // Requires eventDAO to be non-null, so the context must have built its sets successfully.
        eventTable = DAO.getDataBaseTableName();
    }

    /**
     * Reloads the set from the database. A failure is only printed, and callers then read whatever
     * the set already holds.
     */
    private void fill() {
        try {
            DAO.fill();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
    }

    public synchronized ArrayList<Event> getAllEvents() {
        fill();
        ArrayList<Event> events = new ArrayList<>();
        Event event;

        for (int i = 0; i < DAO.size(); i++) {
            event = DAO.get(i);
            events.add(event);
        }

        return events;
    }

    /**
     * Stops at the first install event, so row order does not affect the result.
     */
    public synchronized boolean existInstallEvent() {
        fill();

        Event event;
        for (int i = 0; i < DAO.size(); i++) {
            event = DAO.get(i);
            if (event.eventtype.equals(EventType.INSTALL_EVENT.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Errors are logged rather than thrown, so callers cannot tell whether the event was stored.
     */
    public synchronized void saveNewEvent(final Event event) {
        try {
            // The two save methods differ only in the status they set before add and save.
            event.setStatus(1);

            DAO.add(event);

            DAO.save();

        } catch (Exception exc) {
            Log.e("Androcode", "Error guardando evento: " + exc.getMessage());
        }
    }

    public synchronized void saveUpdateEvent(final Event event) {
        try {
            event.setStatus(2);

            DAO.add(event);

            DAO.save();

        } catch (Exception exc) {
            Log.e("Androcode", "Error guardando evento: " + exc.getMessage());
        }
    }


    /**
     * Returns the events whose send flag is false, read after a fresh fill.
     */
    public synchronized ArrayList<Event> getNotSendEvents() {
        fill();
        ArrayList<Event> events = new ArrayList<>();
        Event event;

        for (int i = 0; i < DAO.size(); i++) {
            event = DAO.get(i);
            if (!event.send) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Search for events in a given interval
     * @param start Start of the interval
     * @param end End of the interval
     * @return List of events within the interval, ordered by date
     */
    public List<Event> getEventsByInterval(String start, String end) {
        // Both bounds are inclusive and compared as text. The order is only correct when stored
        // and given values share one fixed-width format with the most significant field first.
        String selection = String.format("%s BETWEEN '%s' AND '%s'", Event.DATE_TIME, escapeLiteral(start), escapeLiteral(end));
        String orderBy = Event.DATE_TIME;
        List<Event> events = getEventsBySelection(selection, orderBy);
        return events;
    }

    /**
     * Doubles single quotes so the value stays inside its SQL string literal.
     */
    private static String escapeLiteral(String value) {
        // For example, a'b becomes a''b. A null stays null and is formatted as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Basic search for events using column values
     * @param _selection A WHERE formed query
     * @param orderBy The column to use to order the results
     * @return List of events matching the selection
     */
    private List<Event> getEventsBySelection(String _selection, String orderBy) {
        List<Event> events = new ArrayList<Event>();

        try {
            // Only the selection and the order are set, with distinct false. On error the empty
            // list created above is returned.
            events = DAO.search(eventTable, false, null, _selection,
                    null, orderBy, null, null, null,
                    null);
        } catch (Exception exc) {
            Log.e("Androcode", "Error Cargando evento: " + exc.getMessage());
        }

        return events;
    }




}
