package app.events;

import java.util.ArrayList;

/**
 * Data holder with no logic; label and tags default to null, so readers must check them.
 */
public class Outcome {
    public Event event;
    public int amount;
    public double ratio;
    public String label = null;

    public int level  = 0;
    public ArrayList<String> tags = null;
}
