// Stand-in for the maker's logging helper: a logger with a tag (the wrapper only creates it).
package helpers;

public class Logger {

    public Logger(String tag) {
    }
}
