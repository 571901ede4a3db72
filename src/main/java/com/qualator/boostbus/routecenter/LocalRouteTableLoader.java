/*
 * Loads the offline route table from the app's assets on a background executor: each top-level
 * asset whose name ends in ".map" is read as JSON and handed to RouteMapParser to fill this map.
 * loadLocalMap starts the task. loadTable runs off the main thread, and applyResult runs in
 * onPostExecute to record completion in the inherited isLoaded and isLoadSuccess flags. Loading
 * finishes asynchronously, so callers should check those flags before relying on the table.
 */
package com.qualator.boostbus.routecenter;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qualator.boostbus.AssetReader;
import com.qualator.boostbus.BoostBusEnv;
import com.qualator.boostbus.DebugLogger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 从asset本地文件加载离线路由表
 */
public class LocalRouteTableLoader extends RouteMap {

    @Override
    void loadLocalMap(){
        AsyncTask<String,Void,Boolean> task = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                return loadTable(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                applyResult(result);
            }

            protected Boolean loadTable(String... scheme){
                boolean ret = false;
                try {
                    DebugLogger.getInstance().log("BoostBus","start load local route table");
                    AssetManager assetManager = BoostBusEnv.getInstance().getContext().getAssets();
                    if(assetManager == null){
                        return ret;
                    }

                    // list("") returns only the top-level asset names, so .map files inside
                    // subfolders are not found.
                    String[] assets = assetManager.list("");
                    if(assets != null){
                        for (String asset : assets) {
                            DebugLogger.getInstance().log("BoostBus",asset);

                            if(!TextUtils.isEmpty(asset) && asset.endsWith(".map")){
                                DebugLogger.getInstance().log("BoostBus","map file is " + asset);
                                loadMapFile(asset);
                            }
                        }
                        // The result is true only when the listing succeeded and every map file
                        // parsed. An IOException or JSONException from any file stops the loop and
                        // leaves the result false; files parsed before it are not undone here.
                        ret = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return ret;
            }

            protected void applyResult(Boolean result){
                super.onPostExecute(result);
                // This is set even when loading failed; isLoadSuccess tells whether the table loaded.
                isLoaded = true;
                // A null result keeps whatever isLoadSuccess already held.
                if(result != null){
                    isLoadSuccess = result;
                }
                DebugLogger.getInstance().log("BoostBus","finish load local route table,result is " + isLoadSuccess);
            }
        };
        task.executeOnExecutor(BoostBusEnv.getInstance().getExecutor(),".map");
    }

    /**
     * Reads one asset as text and parses it as a single JSON object. Malformed JSON throws
     * JSONException back to loadTable, which ends the whole load.
     */
    private void loadMapFile(String fileName) throws IOException, JSONException {
        String str = AssetReader.read(BoostBusEnv.getInstance().getContext(),fileName);
        DebugLogger.getInstance().log("BoostBus",str);

        JSONObject jsonObject = new JSONObject(str);
        RouteMapParser.parse(this,jsonObject);
    }

    @Override
    void init() throws IllegalStateException {

    }
}
