/*
 * Holds the url and md5 strings that RouteTableResponseParser copies from the first component_list
 * entry.
 */
package com.fenvolin.jalbelor.boostbus.update;

import com.fenvolin.jalbelor.network.annotation.HttpResponseParser;

@HttpResponseParser(parser = RouteTableResponseParser.class)
public class ComponentInfo {
    public String url;
    public String md5;
}
