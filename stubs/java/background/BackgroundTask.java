// Stand-in for the maker's background-task library: only its class name is used (Utils' list of
// background components).
package background;

public class BackgroundTask {
}
