/*
 * Carries one candidate route table: the app-version range, SDK-version range and white list that
 * parseRouteTable checks, plus the page and service arrays that travel with it. Getter and setter
 * names keep the underscore spelling of the JSON keys, which fastjson uses when it reads and
 * writes the item.
 */
package com.fenvolin.jalbelor.boostbus.update;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.util.ArrayList;

public class RouteTableItem implements Serializable {
    private String max_version;
    private String  min_version;
    /**
     * SDK bounds are kept as text and parsed as integers only when an item is matched; an empty
     * value means that side is unbounded.
     */
    private String min_sdk_version;
    private String max_sdk_version;
    private ArrayList<String> white_list;
    /**
     * page and service are never inspected by the matcher; they are carried as they are into the
     * JSON passed to the route handler.
     */
    private JSONArray page;
    private JSONArray service;

    public String getMax_version() {
        return max_version;
    }

    public void setMax_version(String max_version) {
        this.max_version = max_version;
    }

    public String getMin_version() {
        return min_version;
    }

    public void setMin_version(String min_version) {
        this.min_version = min_version;
    }

    public String getMax_sdk_version() {
        return max_sdk_version;
    }

    public void setMax_sdk_version(String max_sdk_version) {
        this.max_sdk_version = max_sdk_version;
    }

    public String getMin_sdk_version() {
        return min_sdk_version;
    }

    public void setMin_sdk_version(String min_sdk_version) {
        this.min_sdk_version = min_sdk_version;
    }

    public ArrayList<String> getWhite_list() {
        return white_list;
    }

    public void setWhite_list(ArrayList<String> white_list) {
        this.white_list = white_list;
    }

    public JSONArray getPage() {
        return page;
    }

    public void setPage(JSONArray page) {
        this.page = page;
    }

    public JSONArray getService() {
        return service;
    }

    public void setService(JSONArray service) {
        this.service = service;
    }
}
