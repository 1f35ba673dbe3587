package com.mileren.wrapper;

/**
 * The main activity as the rest of the app sees it (WrapperActivity.getInstance()); its generated
 * subclass MainActivity_ is the launcher activity.
 */
public abstract class MainActivityContract extends WrapperActivity {
}
