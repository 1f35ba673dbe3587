// Stand-in for the maker's helpers library action trace: marks the start of a traced action in
// the log (android.util.Log, tag "ActionTrace") with its name and start time.
package helpers;

import android.util.Log;

public class ActionTrace {

    public ActionTrace(String name) {
        Log.i("ActionTrace", "start " + name + " at " + System.currentTimeMillis());
    }
}
