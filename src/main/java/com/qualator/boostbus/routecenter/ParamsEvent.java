package com.qualator.boostbus.routecenter;

/**
 * Opens a page with its params as JSON text; PageRouter parses them into a Bundle off the main
 * thread and opens the page.
 */
public class ParamsEvent {

    public final String pageName;
    public final String params;

    public ParamsEvent(String pageName, String params) {
        this.pageName = pageName;
        this.params = params;
    }
}
