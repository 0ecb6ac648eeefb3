package app.events;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds an event option's effects separated by category
 */
public class EventPage {
    public String title;  // Option Name.
    public ArrayList<EventSection> sections = new ArrayList<>();

    /**
     * "name" and "blocks" are required, and one malformed block makes the whole page throw. A
     * title such as "Yes ..." becomes "Yes…".
     */
    public EventPage(JSONObject chunk) throws JSONException {
        // Strip spaces and normalize the various ellipsis forms
        this.title = chunk.getString("name").replace(" ", "")
                .replaceAll("・・・","…").replaceAll("･･･", "…").replaceAll("\\.\\.\\.", "…");
        JSONArray chunks = chunk.getJSONArray("blocks");
        for (int i = 0; i < chunks.length(); ++i) {
            JSONObject chunkJson = chunks.getJSONObject(i);
            EventSection chunkObj = new EventSection(chunkJson);
            this.sections.add(chunkObj);
        }
    }
}
