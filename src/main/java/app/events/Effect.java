package app.events;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Effect
// A single effect: its type, its values and whether it is a bad change
public class Effect {
    public String type;
    public ArrayList<String> values = new ArrayList<>();
    public boolean bad = false;

    /**
     * type and values are required, and bad defaults to false. Values stay strings; the formatter
     * treats a leading '-' as a negative change.
     */
    public Effect(JSONObject obj) throws JSONException {
        this.type = obj.getString("type");
        JSONArray jsonValues = obj.getJSONArray("values");
        this.bad = obj.optBoolean("bad", false);
        for (int i = 0; i < jsonValues.length(); ++i) {
            String val = jsonValues.getString(i);
            this.values.add(val);
        }
    }

}
