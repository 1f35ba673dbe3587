/*
 * Builds an application error payload from message and exceptionName on each getEventData call.
 * The constructor never sets exceptionName, so it is sent as null unless a caller assigns it
 * before the event goes out.
 */
package trackingevents;

import com.mileren.wrapper.EventTypes;
import com.mileren.wrapper.JsonTypes;

import java.util.HashMap;
import java.util.UUID;

/** An error the app reports without a throwable (e.g. a web view that failed), tracked as a Snowplow application error. */
public class ExceptionEvent extends EventTypes.SelfDescribingEvent {
    public static final String SCHEMA = "iglu:com.snowplowanalytics.snowplow/application_error/jsonschema/1-0-2";

    public String message;
    public UUID id;
    public String exceptionName;

    public ExceptionEvent(String message, UUID id) {
        super(new JsonTypes.SelfDescribingJson(SCHEMA));
        this.message = message;
        this.id = id;
    }

    @Override
    public JsonTypes.SelfDescribingJson getEventData() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("programmingLanguage", "JAVA");
        data.put("message", message);
        data.put("exceptionName", exceptionName);
        // The language is always JAVA and the error is always marked non-fatal, whatever the
        // message.
        data.put("isFatal", false);
        return new JsonTypes.SelfDescribingJson(SCHEMA, data);
    }
}
