// Stand-in for the maker's shared-data library debug callback: what the maker's debug tool asks the
// running app to do (open a URL, start the main process).
package com.mileren.sharedatalib.debug;

public interface DebugActionCallback {

    void onDebugActionOpenUrl(String url, boolean backLink);

    void onDebugStartMainProcess();
}
