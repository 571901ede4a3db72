/*
 * Picks the route table that fits the running app and hands it to the route center as a JSON
 * string. downloadRouteTable reads a JSON array of candidate tables from app config.
 * parseRouteTable walks those tables in order and keeps the first one whose app-version range,
 * Android SDK range and white list all match this install. App versions are compared part by part
 * with isVersionGreater, while SDK bounds are plain integers. Nothing is kept between calls: the
 * config, app version, cuid and channel are read again each time.
 */
package com.fenvolin.jalbelor.boostbus.update;

import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.fenvolin.android.lib.wdutils.WDAppUtils;
import com.fenvolin.lib.appconfig.AppConfigAgent;
import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.fenvolin.lib.statistics.AnalysisCommonHeader;
import com.qualator.boostbus.routecenter.RouteCallback;
import com.qualator.boostbus.routecenter.RouteResultHandler;
import com.qualator.framework.Framework;

import java.util.ArrayList;
import java.util.List;

public class RouteTableDownloader implements RouteCallback {
    private static Logger logger = LoggerFactory.getLogger("RouteTableDownload");
    
    @Override
    public void downloadRouteTable(String url, String method, String mapVersion, RouteResultHandler routeResultHandler) {
        // The config value under the route_table and fileInfos keys is expected to be a JSON array
        // of RouteTableItem objects.
        String json = AppConfigAgent.getConfigParams(Framework.appContext(), new String[] { "route_table", "fileInfos" });
        logger.d("route_table=" + json);

        // With no config or no handler the call returns without notifying anyone, so the handler
        // is never told that nothing matched.
        if (TextUtils.isEmpty(json) || routeResultHandler == null) {
            return;
        }

        String routeTableItem = parseRouteTable(json);
        logger.d("new_route_table=" + routeTableItem);
        // The handler is called only when some table matched; a null result from parseRouteTable
        // is dropped without a callback.
        if (!TextUtils.isEmpty(routeTableItem)) {
            routeResultHandler.onResult(routeTableItem);
        }
    }

    /**
     * Returns the first matching item serialized back to JSON, or null for empty input or when no
     * item matches.
     */
    public static String parseRouteTable(String routeTableJson) {
        //查询路由表版本列表
        List<RouteTableItem> routeTableList = new ArrayList<RouteTableItem>();
        if (TextUtils.isEmpty(routeTableJson)) {
            return null;
        } else {
            routeTableList = JSON.parseArray(routeTableJson,RouteTableItem.class);
        }
        //获取包版本，SDK版本，用户cuid,渠道信息
        String version = WDAppUtils.getAppVersion(Framework.appContext());
        int sdkVersion = Build.VERSION.SDK_INT;
        String cuid = AnalysisCommonHeader.getKDCuid(Framework.appContext());
        String channelId = WDAppUtils.getAppChannel(Framework.appContext());
        //查询有效路由表
        RouteTableItem routeTableItem = null;
        int i;
        // i outlives the loop. A break leaves it on the chosen item, while running off the end
        // leaves it equal to the list size, which is how a miss is detected after the loop.
        for(i=0;i<routeTableList.size();i++) {
            routeTableItem =routeTableList.get(i);
            String maxVersion;
            String minVersion;
            // Missing bounds are opened up: the minimum app version becomes "0", and the maximum
            // app version and both SDK bounds take the fixed defaults below.
            if(!TextUtils.isEmpty(routeTableItem.getMin_version())) {
                minVersion = routeTableItem.getMin_version();
            }else{
                minVersion = "0";
            }

            if(!TextUtils.isEmpty(routeTableItem.getMax_version())) {
                maxVersion = routeTableItem.getMax_version();
            }else{
                maxVersion= "100.100.100.999";
            }

            int minSdkVersion;
            if(!TextUtils.isEmpty(routeTableItem.getMin_sdk_version())){
                // A non-numeric SDK bound makes Integer.parseInt throw NumberFormatException,
                // which is not caught here and reaches the caller.
                minSdkVersion = Integer.parseInt(routeTableItem.getMin_sdk_version());
            }else{
                minSdkVersion = 0;
            }

            int maxSdkVersion;
            if(!TextUtils.isEmpty(routeTableItem.getMax_sdk_version())){
                maxSdkVersion = Integer.parseInt(routeTableItem.getMax_sdk_version());
            }else{
                maxSdkVersion = 10000;
            }

            //先判断版本，判断有没有在该路由表版本范围内
            if((isVersionGreater(maxVersion,version)&&isVersionGreater(version,minVersion))||minVersion.equals(version)||maxVersion.equals(version)){
                logger.d("verison:"+maxVersion+":"+minVersion+":"+version);
                  if(sdkVersion>=minSdkVersion&&sdkVersion<=maxSdkVersion){
                      logger.d("SDK version:"+maxSdkVersion+":"+minSdkVersion+":"+sdkVersion);
                  }else{
                      continue;
                  }
            }else{
                continue;
            }
            //在判断白名单
            if(routeTableItem.getWhite_list()!=null&&routeTableItem.getWhite_list().size()>0){
                int i1;
                for(i1=0;i1<routeTableItem.getWhite_list().size();i1++){
                    logger.d("white list:"+routeTableItem.getWhite_list().get(i1)+":"+cuid+":"+channelId);
                    if(routeTableItem.getWhite_list().get(i1).equals(cuid)||routeTableItem.getWhite_list().get(i1).equals(channelId)){
                        break;
                    }
                }

                // Reaching the end of the white list means no entry matched, so the outer loop
                // moves on to the next item.
                if(i1==routeTableItem.getWhite_list().size()){
                    continue;
                }else{
                    break;
                }
            }else{
                break;
            }
        }
        //没有找到有效路由表
        if(i==routeTableList.size()){
            routeTableItem = null;
        }
        if(routeTableItem!=null)
            return JSON.toJSONString(routeTableItem);
        else
            return null;
    }

    /**
     * Returns true only when versionOld is strictly newer than versionNew, and returns false if
     * either argument is empty. It skips the shared leading parts and compares the first differing
     * part as integers, e.g. "1.10.2" vs "1.9" gives 10>9, true. If one version is a prefix of the
     * other, the longer one is newer: "1.2.1" vs "1.2" is true, and equal strings give false.
     */
    public static boolean isVersionGreater(String versionOld,String versionNew) {
        boolean ret = false;
        if(TextUtils.isEmpty(versionOld)||TextUtils.isEmpty(versionNew)){
            return false;
        }
        String[] oldVer =  versionOld.split("\\.");
        String[] newVer = versionNew.split("\\.");
        int i;
        for(i=0;i<oldVer.length;i++){
            if(i<newVer.length){
                if(!oldVer[i].equals(newVer[i])){
                    break;
                }
            }else{
                break;
            }
        }
        if(i<oldVer.length&&i<newVer.length){
            //如果都是数字，就需要判断数字的大小
            ret = Integer.valueOf(oldVer[i]).compareTo(Integer.valueOf(newVer[i]))>0?true:false;
        }else{
            if(oldVer.length>newVer.length){
                ret = true;
            }else{
                ret = false;
            }
        }

        return ret;
    }
}
