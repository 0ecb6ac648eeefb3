/*
 * Static state shared across the app: DataLoader fills events and icons, ServerLoader sets
 * country, and UI code reads the values directly or through snapshot.
 */
package app.events;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

// EventStore
// Any and every event data that needs to be loaded into the app
public class EventStore {
    public static ArrayList<Event> events = new ArrayList<>();
    public static ArrayList<Drawable> icons = new ArrayList<>();
    public static boolean loaded = false;
    /**
     * Icon bounds are set from this value when icons load, so it must be set first.
     */
    public static int iconSize = 0;
    public static String country = "unknown";

    /**
     * Copies list references, not contents, so a later clear or add on EventStore's lists also
     * shows in the snapshot.
     */
    public static Snapshot snapshot() {
        Snapshot snapshot = new Snapshot();
        snapshot.events = EventStore.events;
        snapshot.iconSize = EventStore.iconSize;
        snapshot.icons = EventStore.icons;
        snapshot.loaded = EventStore.loaded;
        return snapshot;
    }

    public static class Snapshot {
        public ArrayList<Event> events = new ArrayList<>();
        public ArrayList<Drawable> icons = new ArrayList<>();
        public int iconSize = 0;
        public boolean loaded = false;
    }

}
