// Stand-in for the JS-bridge library's parsed call: module, identifier and JSON parameters.
package com.qualator.lib.wdjsbridge.model;

import org.json.JSONObject;

public class ParamData {
    public String module;
    public String identifier;
    /** null when the call has no parameters */
    public JSONObject param;
}
