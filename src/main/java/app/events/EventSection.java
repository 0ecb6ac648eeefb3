package app.events;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// EventSection
// A block of effects, optionally headed by a name such as success/failure
public class EventSection {
    public String name;  // Null when the block has no header
    public ArrayList<Effect> effects = new ArrayList<>();

    /**
     * Throws JSONException when "effects" is missing or any effect in it is malformed; "name" is
     * optional and stays null without it.
     */
    public EventSection(JSONObject chunk) throws JSONException {
        if(chunk.has("name")) {
            // Spaces are stripped, so later header matching and display see the name without them.
            this.name = chunk.getString("name").replace(" ", "");
        }
        JSONArray effects = chunk.getJSONArray("effects");
        for (int i = 0; i < effects.length(); ++i) {
            JSONObject rawEffect = effects.getJSONObject(i);
            Effect effect = new Effect(rawEffect);
            this.effects.add(effect);
        }
    }

}
