/*
 * Builds the router's route table once all plugin bundles are installed in the main process.
 * Assets from every loaded plugin that has resources are merged into one AssetManager, and the
 * kdrouter_*.json route files and wds_route.json are read from it. The registration callback
 * handed to KDRouter loads those files first. It then adds alias routes declared in activity
 * meta-data unless the manifest already has that alias and scheme. Finally it maps Flutter pages
 * from wds_route.json onto the Flutter container activity. Meta-data aliases come from the host's
 * plugin info, with the package manager as fallback.
 */
package com.fenvolin.jalbelor.boostbus.init;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvolin.android.lib.wdutils.WDAppUtils;
import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.router.KDRouter;
import com.fenvolin.lib.router.KDRouterConfig;
import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.route.ComponentActivity;
import com.fenvolin.lib.router.route.RouteManifest;
import com.fenvolin.lib.router.utils.RouterReport;
import com.fenvolin.jalbelor.boostbus.kdrouter.handler.DefaultHandler;
import com.qualator.framework.Framework;
import com.qualator.framework.annotation.CheckTask;
import com.qualator.framework.bundle.Bundle;
import com.qualator.framework.bundle.BundleManager;
import com.qualator.framework.bundle.Host;
import com.qualator.framework.hack.ReflectUtil;
import com.qualator.framework.init.InitTask;
import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

@CheckTask
public class KDRouterInitTask extends InitTask {

    private static Logger logger = Logger.getLogger("kdrouter");

    public KDRouterInitTask(){
        //仅在主进程中注册
        if(WDAppUtils.isMainProcess(Framework.appContext())){
            BundleManager.getInstance(Framework.app()).registerBundleLifecycleCallback(
                    new BundleManager.DefaultBundleLifecycleCallback(){
                        public void onAllBundleInstalled(Collection<Bundle> bundles) {
                            // Waits until every bundle is installed so that collectPluginAssets
                            // sees all plugin archives.
                            KDRouterInitTask.this.execute(TaskRuntime.application);
                        }
                    }
            );
        }

    }

    protected void execute(TaskRuntime runtime) {
        // Can be null when ReflectUtil cannot create an AssetManager. In that case assets.list
        // throws inside the try below and routeFiles stays empty.
        final AssetManager assets = collectPluginAssets();
        Log.d("KDRouterInitTask", "execute");
        final List<String> routeFiles = new ArrayList<>();
        try {
            // Keeps only direct children of the "kdrouter" asset directory named
            // kdrouter_<anything>.json, so "kdrouter_shop.json" is kept and "shop.json" is not.
            String[] files = assets.list("kdrouter");
            if(files != null && files.length != 0) {
                for(String file : files) {
                    if(file.startsWith("kdrouter_") && file.endsWith(".json")) {
                        routeFiles.add(file);
                    }
                }
            } else {
                // An empty or missing directory is only logged, and init proceeds with no JSON
                // route files.
                logger.eu("boostbus", "kdrouter_init");
                Log.d("KDRouterInitTask", "kdrouter_init");
            }
            logger.d("route config files:" + routeFiles.toString());
            Log.d("KDRouterInitTask", "route config files:" + routeFiles.toString());
        } catch (Exception e) {
            logger.e(e);
            Log.d("KDRouterInitTask", "exception .. ", e);
        }
        // The schemes flutter, weex and kdbridge are passed in that priority order, and
        // DefaultHandler is set as the default route handler.
        KDRouter.init(KDRouterConfig.newBuilder((Application)Framework.appContext())
                .setSchemePriority("flutter","weex", "kdbridge")
                .setDefaultRouteHandler(new DefaultHandler())
                .setRouterReport(new RouterReport(){
                    @Override
                    public void onReportMessage(String key, String msg) {
                        super.onReportMessage(key, msg);
                    }

                    @Override
                    public void onURIParseFail(Uri uri) {
                        super.onURIParseFail(uri);
                    }

                    @Override
                    public void onUndefinedProvider(String key, String msg) {
                        super.onUndefinedProvider(key, msg);
                    }

                    @Override
                    public void onInterruptProvider(String key, String msg) {
                        super.onInterruptProvider(key, msg);
                    }


                    @Override
                    public void onFound(RouteIntent routeIntent) {
                        super.onFound(routeIntent);
                    }

                    @Override
                    public void onUndefined(RouteIntent routeIntent) {
                        super.onUndefined(routeIntent);
                    }

                    @Override
                    public void onInterrupt(RouteIntent routeIntent) {
                        super.onInterrupt(routeIntent);
                    }

                    @Override
                    public void onException(RouteIntent routeIntent, Exception e) {
                        super.onException(routeIntent, e);
                    }
                })
                .setOnRouteRegister(new KDRouterConfig.OnRouteRegister() {
                    @Override
                    public void onRegister(Application application, RouteManifest manifest) {
                        // Runs when KDRouter asks for routes. It reads the files listed in execute
                        // from the same AssetManager captured here; a file that fails to read is
                        // skipped and the rest still load.
                        for(String file : routeFiles) {
                            try {
                                JSONObject root = readJsonAsset(assets, "kdrouter/" + file);
                                manifest.addAll(root);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        //获取Android 的别名透传路由
                        HashMap<String, List<RouteTarget>> allPageAlias = collectPageAliases();
                        for(String alias : allPageAlias.keySet()) {
                            List<RouteTarget> routeTargets = allPageAlias.get(alias);
                            for(RouteTarget routeTarget : routeTargets) {
                                // An alias and scheme that are already defined, for instance by a
                                // kdrouter JSON file, keep that definition; meta-data only fills
                                // the gaps.
                                if(manifest.getActivity(alias, routeTarget.scheme) != null) {
                                    //已经存在就不再额外添加了
                                    continue;
                                }
                                logger.d(String.format("add alias[%s],activity[%s]", alias, routeTarget.activityName));
                                if("TopicHomePage".equals(routeTarget.activityName)) {
                                    Log.d("xx", "TopicHomePage");
                                }
                                manifest.add(alias, routeTarget.scheme, new ComponentActivity(
                                        routeTarget.activityName, routeTarget.scheme));
                            }
                        }

                        //获取一遍路由表，批量注册 跳转到 FlutterContainerActivity 的 flutterPage
                        try {
                            // Keys containing "demo" or "im_" anywhere are skipped, as are entries
                            // whose downgradeUri is "flutter". All others go to
                            // FlutterContainerActivity under scheme "flutter". Any exception ends
                            // the loop and is logged, and keys added before it stay registered.
                            JSONObject jsonObject = readJsonAsset(assets, "wds_route.json");
                            for (String key : jsonObject.keySet()) {
                                if (key.contains("demo")) {
                                        logger.d("flutter demo 页面不进行注册 --- " + key);
                                        continue;
                                }

                                if (key.contains("im_")) {
                                    logger.d("flutter  IM 相关页面不进行自动注册，请在容器（FlutterContainerActivity）中显式注册 --- " + key);
                                    continue;
                                }

                                JSONObject router = jsonObject.getJSONObject(key);
                                // An entry without downgradeUri yields null, which is not
                                // "flutter", so its key is still registered.
                                String downgradeUri = router.getString("downgradeUri");
                                if ("flutter".equals(downgradeUri)) {
                                    logger.d("flutter downgradeUri 值为 flutter 不注册 --- " + key);
                                } else {
                                    ComponentActivity componentActivity =
                                            new ComponentActivity(
                                                    "com.fenvolin.jalbelor.flutter.FlutterContainerActivity",
                                                    "flutter");
                                    logger.d("flutter 已注册页面 --- "+ key);
                                    manifest.add(key, "flutter", componentActivity);
                                }
                            }
                        } catch (Exception e) {
                            logger.e(e);
                        }
                    }
                })
                .build()
        );
        try {
            // Pauses the calling thread for 100 ms after init. An interrupt ends the pause early
            // and is not re-raised.
            Thread.sleep(100);
        } catch (InterruptedException ignored) {

        }
        Log.d("KDRouterInitTask","finished");
    }

    private JSONObject readJsonAsset(AssetManager assets, String filename) throws IOException {
        // Concatenates lines without separators, which leaves JSON intact because newlines are
        // only whitespace between tokens. A missing asset surfaces as an IOException from open.
        BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(filename)));
        StringBuilder jsonStr = new StringBuilder();
        String temp;
        while ((temp = reader.readLine()) != null) {
            jsonStr.append(temp);
        }
        reader.close();
        return JSON.parseObject(jsonStr.toString());
    }

    private AssetManager collectPluginAssets() {
        final List<String> resources = new ArrayList<>();
        // Only bundles flagged as having resources contribute their archive path, so assets inside
        // plugins without resources are not visible to the router setup.
        Collection<Bundle> bundles = BundleManager.getInstance(Framework.appContext()).getAllLoadedBundles().values();
        for(Bundle bundle : bundles) {
            if(bundle.mPluginInfo.hasResource) {
                resources.add(bundle.mPluginInfo.archiveFilePath);
            }
        }
        String[] resourceArr = new String[resources.size()];
        resources.toArray(resourceArr);
        return  createAssetManager(resourceArr);

    }

    private AssetManager createAssetManager(String[] resourcePaths) {
        // When ReflectUtil returns null, no paths are added and null is returned to the caller.
        AssetManager assetManager = ReflectUtil.createAssetManager();
        if (assetManager != null) {
            addAssetPaths(assetManager, resourcePaths);
            ReflectUtil.addChromeResourcesPath(assetManager);
        }
        return assetManager;
    }

    private void addAssetPaths(AssetManager assets, String[] paths) {
        // A zero cookie means an entry could not be added. Each zero is logged without naming the
        // path, and the rest of the array is still checked.
        int[] cookies = ReflectUtil.addAssetPaths(assets, paths);
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i] == 0) {
                    logger.e("Cannot add resource path");
                }
            }
        }
    }

    /**
     * One route destination: the scheme it is registered under and the activity class name taken
     * from ActivityInfo.name.
     */
    static class RouteTarget {
        final String scheme;
        final String activityName;

        public RouteTarget(String scheme, String activityName) {
            this.scheme = scheme;
            this.activityName = activityName;
        }
    }

    static HashMap<String, List<RouteTarget>> collectPageAliases() {
        HashMap<String, List<RouteTarget>> routes = null;
        Context context = Framework.app();

        // Uses the host's recorded activities first. Only when that collection is null or empty
        // does it query the package manager, asking for meta-data because the aliases live there.
        // Returns null when neither source lists activities or the lookup fails.
        Collection<ActivityInfo> activityInfos = Host.getInstance(context).mPluginInfo.getActivitys();

        if(activityInfos != null && !activityInfos.isEmpty()) {
            ActivityInfo[] allActivity = new ActivityInfo[activityInfos.size()];
            activityInfos.toArray(allActivity);
            routes = parseActivityAliases(context, allActivity);
        } else {
            try {
                PackageInfo packageInfo = PrivacyProxyCall.Proxy.getPackageInfo(context.getPackageManager(),
                        context.getPackageName(),
                        PackageManager.GET_ACTIVITIES |
                                PackageManager.GET_META_DATA);
                if (packageInfo.activities != null && packageInfo.activities.length > 0) {
                    routes = parseActivityAliases(context,packageInfo.activities);
                }
            } catch (PackageManager.NameNotFoundException e) {
                logger.e("init app app page handler error",e);
            }
        }
        return routes;
    }

    /**
     * Activities without meta-data or without a PAGE_ALIAS entry are skipped, and ROUTE_SCHEME
     * defaults to "kdbridge".
     */
    static HashMap<String, List<RouteTarget>> parseActivityAliases(Context context,
                                                                   ActivityInfo[] allActivity) {
        HashMap<String, List<RouteTarget>> routes;
        if (allActivity == null || allActivity.length == 0) {
            return null;
        }

        routes = new HashMap<>();

        for(ActivityInfo activityInfo : allActivity) {
            String activityName = activityInfo.name;
            android.os.Bundle bundle = activityInfo.metaData;
            if (bundle == null) {
                continue;
            }
            String routeScheme = bundle.getString("ROUTE_SCHEME");
            if(TextUtils.isEmpty(routeScheme)) {
                routeScheme = "kdbridge"; //默认处理Android 的页面
            }
            String pageAliasConfig = bundle.getString("PAGE_ALIAS");
            if(TextUtils.isEmpty(pageAliasConfig)) {
                continue;
            }

            // A value containing a comma is parsed as a JSON array, so ["home","main"] gives two
            // aliases for the same activity. Without a comma the whole string is one alias, so a
            // one-element array such as ["home"] is taken literally, brackets and quotes included.
            if(pageAliasConfig.contains(",")) {
                JSONArray jsonArray = JSON.parseArray(pageAliasConfig);
                if(jsonArray.isEmpty()) {
                    continue;
                }
                for(int j = 0; j < jsonArray.size(); j++) {
                    String pageAlias = jsonArray.getString(j);
                    addAliasEntry(routes, pageAlias, new RouteTarget(routeScheme, activityName));
                }
            } else {
                addAliasEntry(routes, pageAliasConfig, new RouteTarget(routeScheme, activityName));
            }
        }

        return routes;
    }

    /**
     * Appends to the alias's list, creating the list on first use. When several activities declare
     * the same alias, every target is kept in activity order, and duplicates are not filtered.
     */
    static void addAliasEntry(HashMap<String, List<RouteTarget>> routes, String alias, RouteTarget routeTarget) {
        List<RouteTarget> routeTargets = routes.get(alias);
        if(routeTargets == null) {
            routeTargets = new ArrayList<>();
            routes.put(alias, routeTargets);
        }
        routeTargets.add(routeTarget);
    }
}
