package app.events;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event of the list: its title and one EventPage per option.
 */
public class Event {
    public String title;
    public ArrayList<EventPage> options = new ArrayList<>();

    public Event(JSONObject chunk) throws JSONException {
        this.title = chunk.getString("title");
        JSONArray pages = chunk.getJSONArray("options");
        for (int i = 0; i < pages.length(); ++i) {
            this.options.add(new EventPage(pages.getJSONObject(i)));
        }
    }
}
