package app.events;

import java.util.ArrayList;

/**
 * Data holder with no logic; title and options default to null, so readers must check them.
 */
public class Outcome {
    public Event event;
    public int centerY;
    public double ratio;
    public String title = null;

    public int optionCount  = 0;
    public ArrayList<String> options = null;
}
