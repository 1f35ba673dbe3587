/*
 * getEventData builds the payload anew on each call from the current public fields, so changes to
 * name or id after construction are sent. The constructor gives the parent a JSON that has the
 * schema only.
 */
package events;

import com.mileren.wrapper.EventTypes;
import com.mileren.wrapper.JsonTypes;

import java.util.HashMap;
import java.util.UUID;

/** A web view screen shown, tracked as a Snowplow screen view (name and screen id). */
public class WebViewEvent extends EventTypes.SelfDescribingEvent {
    public static final String SCHEMA = "iglu:com.snowplowanalytics.mobile/screen_view/jsonschema/1-0-0";

    public String name;
    public UUID id;

    public WebViewEvent(String name, UUID id) {
        super(new JsonTypes.SelfDescribingJson(SCHEMA));
        this.name = name;
        this.id = id;
    }

    @Override
    public JsonTypes.SelfDescribingJson getEventData() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("name", name);
        // A null id is sent as a JSON null, not as the text "null".
        data.put("id", id == null ? null : id.toString());
        data.put("type", "webview");
        return new JsonTypes.SelfDescribingJson(SCHEMA, data);
    }
}
