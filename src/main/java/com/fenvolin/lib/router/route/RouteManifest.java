/*
 * Keeps the router's registry in memory. Handlers and URI parsers are keyed by lowercased scheme;
 * activity and service routes by node name, then lowercased scheme; providers by name, then flag;
 * interceptors by integer priority. addAll fills these maps from a JSON manifest and may be called
 * repeatedly, with later entries replacing earlier ones under the same keys. The add overloads log
 * when a different class replaces an existing one. Getters hand out the live maps themselves, so
 * callers see later additions.
 */
package com.fenvolin.lib.router.route;

import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvolin.lib.router.handle.IRouteHandler;
import com.fenvolin.lib.router.interceptor.IRouteInterceptor;
import com.fenvolin.lib.router.uri.IRouterUriParser;
import com.fenvolin.lib.router.utils.InstanceUtils;
import com.fenvolin.lib.router.utils.RouterLogger;
import com.fenvolin.lib.router.utils.TextUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 路由核心 类
 */
public class RouteManifest {

    /**
     * A single static logger, tagged "RoutePool", is shared by every RouteManifest instance.
     */
    static RouterLogger logger = new RouterLogger("RoutePool");


    /**
     * 基于 Scheme 的 路由处理器
     */
    private Map<String /* scheme */, IRouteHandler> mRouteHandlers;
    /**
     * 基于 Activity 节点的 路由表
     */
    private Map<String /*activity name */, HashMap<String/* scheme */, ComponentActivity>> mRouteActivity;
    /**
     * 基于 Service 节点的 路由表
     */
    private Map<String /*service name */, HashMap<String /* scheme */, ComponentService>> mRouteService;
    /**
     * 基于 Provider 节点的 路由表
     */
    private Map<String /* provider name */, HashMap<String /* flag */, Provider>> mRouteProvider;
    /**
     * 路由全局拦截器, 以优先级为键
     */
    private SparseArray<IRouteInterceptor> mGlobalInterceptor;
    /**
     * 基于组件的 路由拦截器
     */
    private Map<String /* context name */, SparseArray<String> /* interceptor */> mInterceptor;

    /**
     * 基于 Scheme 的 Uri 路由处理器
     */
    private Map<String /* scheme */, IRouterUriParser> mUriParser;

    /**
     * Every table starts empty, so a lookup before addAll returns null instead of throwing.
     */
    public RouteManifest() {
        mRouteHandlers = new HashMap<>();

        mRouteActivity = new HashMap<>();
        mRouteService = new HashMap<>();
        mRouteProvider = new HashMap<>();

        // SparseArray keeps its keys sorted ascending, so iterating by index visits interceptors
        // from the lowest priority number to the highest.
        mGlobalInterceptor = new SparseArray<>();
        mInterceptor = new HashMap<>();

        mUriParser = new HashMap<>();
    }

    /**
     * 增加 route pool
     *
     * @param json route pool json
     */
    public void addAll(JSONObject json) {
        // Each handle entry has a className and a scheme array. A single handler instance is
        // created per entry and shared by all of its schemes.
        JSONArray handleArray = json.getJSONArray("handle");
        if (handleArray != null) {
            for (int i = 0; i < handleArray.size(); i++) {
                JSONObject object = handleArray.getJSONObject(i);
                String className = object.getString("className");
                JSONArray scheme = object.getJSONArray("scheme");
                // Any failure for one entry, such as a class that cannot be created or a missing
                // scheme array, is printed and skipped, and the remaining entries still load.
                try {
                    IRouteHandler handler = InstanceUtils.get(className, true);
                    // Stored lowercased, as getHandler lowercases its argument.
                    for (int j = 0; j < scheme.size(); j++) {
                        mRouteHandlers.put(TextUtil.getLowerCase(scheme.getString(j)), handler);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The activity object maps each node name to an array of entries, each carrying className
        // and scheme. Two entries with the same name and lowercased scheme leave only the later
        // one.
        JSONObject activity = json.getJSONObject("activity");
        if (activity != null) {
            Set<String> keys = activity.keySet();
            for (String key : keys) {
                JSONArray activityArray = activity.getJSONArray(key);
                for (int i = 0; i < activityArray.size(); i++) {
                    JSONObject object = activityArray.getJSONObject(i);
                    ComponentActivity item = new ComponentActivity(object);
                    add(key, item.getScheme(), item);
                }
            }
        }

        // Same layout as the activity block. Each entry also supplies mainThread to
        // ComponentService.
        JSONObject service = json.getJSONObject("service");
        if (service != null) {
            Set<String> keys = service.keySet();
            for (String key : keys) {
                JSONArray activityArray = service.getJSONArray(key);
                for (int i = 0; i < activityArray.size(); i++) {
                    JSONObject object = activityArray.getJSONObject(i);
                    ComponentService item = new ComponentService(object);
                    add(key, item.getScheme(), item);
                }
            }
        }

        // Each provider entry may list several names. The same Provider object is registered under
        // every name with its tag as the flag. A missing tag gives a null flag, which HashMap
        // accepts, so getProvider(name, null) finds it.
        JSONArray provider = json.getJSONArray("provider");
        if (provider != null) {
            for (int i = 0; i < provider.size(); i++) {
                JSONObject object = provider.getJSONObject(i);
                JSONArray nameArray = object.getJSONArray("name");
                String tag = object.getString("tag");
                Provider item = new Provider(object);
                for (int j = 0; j < nameArray.size(); j++) {
                    add(nameArray.getString(j), tag, item);
                }
            }
        }

        JSONObject interceptor = json.getJSONObject("interceptor");
        if (interceptor != null) {
            // the "" entry holds the global interceptors
            JSONObject globalInterceptor = (JSONObject) interceptor.remove("");
            if (globalInterceptor != null) {
                Set<String> priorityKeys = globalInterceptor.keySet();
                // Priority keys are strings parsed as integers; for example "10" becomes 10. A
                // non-numeric key throws NumberFormatException, which is caught, and that
                // interceptor is skipped.
                for (String priority : priorityKeys) {
                    String clsName = globalInterceptor.getString(priority);
                    try {
                        // The instance is created before the priority is parsed. An interceptor
                        // with the same priority as an earlier one replaces it in the SparseArray.
                        IRouteInterceptor item = InstanceUtils.get(clsName, false);
                        mGlobalInterceptor.put(Integer.parseInt(priority), item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Per-component interceptors are stored only as class names, not instances. Turning
            // them into objects is left to whoever calls getInterceptors.
            Set<String> keys = interceptor.keySet();
            for (String key : keys) {
                JSONObject priorityObj = interceptor.getJSONObject(key);
                Set<String> priorityKeys = priorityObj.keySet();
                for (String priority : priorityKeys) {
                    String clsName = priorityObj.getString(priority);
                    try {
                        // The priority array for a component is created on first use, and later
                        // priorities for the same component are added to it.
                        SparseArray<String> sparseArray = mInterceptor.get(key);
                        if (sparseArray == null) {
                            sparseArray = new SparseArray<>();
                            mInterceptor.put(key, sparseArray);
                        }
                        sparseArray.put(Integer.parseInt(priority), clsName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Same layout as the handle block: one parser instance per entry, shared by all the
        // schemes it lists.
        JSONArray uriParser = json.getJSONArray("uri_parser");
        if (uriParser != null) {
            for (int i = 0; i < uriParser.size(); i++) {
                JSONObject object = uriParser.getJSONObject(i);
                String className = object.getString("className");
                JSONArray scheme = object.getJSONArray("scheme");
                try {
                    IRouterUriParser parser = InstanceUtils.get(className, true);
                    for (int j = 0; j < scheme.size(); j++) {
                        // Stored lowercased; getUriParser lowercases its argument before lookup.
                        mUriParser.put(TextUtil.getLowerCase(scheme.getString(j)), parser);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 增加一个 Activity 路由节点
     *
     * @param name      节点名称
     * @param scheme    路由 scheme
     * @param component 路由节点
     */
    public void add(String name, String scheme, ComponentActivity component) {
        // Lowercasing makes "KDBridge" and "kdbridge" the same key, matching the lowercasing done
        // in getActivity.
        String lowerCaseScheme = TextUtil.getLowerCase(scheme);
        HashMap<String, ComponentActivity> components = mRouteActivity.get(name);
        if (components == null) {
            components = new HashMap<>();
            mRouteActivity.put(name, components);
        }
        // The error is logged only when a different class takes the slot. Registering the same
        // class again is silent, and in both cases the new component is stored.
        ComponentActivity lastActivity = components.get(lowerCaseScheme);
        if (lastActivity != null) {
            String lastClass = lastActivity.getClassName();
            if (!lastClass.equals(component.getClassName())) {
                logger.e(String.format("name=%s scheme=%s  重复定义 Activity [%s] 被 [%s] 覆盖了!!!", name, lowerCaseScheme, lastClass, component.getClassName()));
            }
        }
        components.put(lowerCaseScheme, component);
    }

    /**
     * 增加一个 Service 路由节点
     *
     * @param name      节点名称
     * @param scheme    路由 scheme
     * @param component 路由节点
     *
     */
    public void add(String name, String scheme, ComponentService component) {
        // Same rules as the activity overload: the scheme is lowercased, and a different class
        // under the same name and scheme is logged, then replaced.
        String lowerCaseScheme = TextUtil.getLowerCase(scheme);
        HashMap<String, ComponentService> components = mRouteService.get(name);
        if (components == null) {
            components = new HashMap<>();
            mRouteService.put(name, components);
        }
        ComponentService lastService = components.get(lowerCaseScheme);
        if (lastService != null) {
            String lastClass = lastService.getClassName();
            if (!lastClass.equals(component.getClassName())) {
                logger.e(String.format("name=%s scheme=%s  重复定义 Service [%s] 被 [%s] 覆盖了!!!", name, lowerCaseScheme, lastClass, component.getClassName()));
            }
        }
        components.put(lowerCaseScheme, component);
    }

    /**
     * 增加一个 Provider 路由节点
     *
     * @param name     节点名称
     * @param flag     flag 用于区分一个类的多个实例
     * @param provider 路由节点
     *
     */
    public void add(String name, String flag, Provider provider) {
        // Unlike scheme, the flag is used exactly as given, case included, and may be null.
        HashMap<String, Provider> components = mRouteProvider.get(name);
        if (components == null) {
            components = new HashMap<>();
            mRouteProvider.put(name, components);
        }
        // As with activities and services, a differing class is logged, and the new provider
        // always ends up stored.
        Provider lastProvider = components.get(flag);
        if (lastProvider != null) {
            String lastClass = lastProvider.getClassName();
            if (!lastClass.equals(provider.getClassName())) {
                logger.e(String.format("name=%s   重复定义 Provider [%s] 被 [%s] 覆盖了!!!", name, lastProvider.getClassName(), provider.getClassName()));
            }
        }
        components.put(flag, provider);
    }

    /**
     * 根据 name 和 scheme 获取 activity 路由节点,  scheme 为小写,
     *
     * @param name   组件 名称
     * @param scheme 路由 scheme
     */
    public ComponentActivity getActivity(String name, String scheme) {
        // The name must match exactly, while the scheme is lowercased. For example,
        // getActivity("home", "KDBRIDGE") finds the entry added with "kdbridge". It returns null
        // when either key is unknown.
        HashMap<String, ComponentActivity> activityHashMap = mRouteActivity.get(name);
        if (activityHashMap != null) {
            return activityHashMap.get(TextUtil.getLowerCase(scheme));
        }
        return null;
    }

    /**
     * 根据 name 获取全部的 activity 路由节点
     *
     * @param name 组件名称
     */
    public HashMap<String, ComponentActivity> getActivities(String name){
        // Returns null for an unknown name. Otherwise it returns the live scheme map for that
        // name.
        return mRouteActivity.get(name);
    }

    /**
     * 获取全部的 activity 路由节点
     */
    public Map<String, HashMap<String, ComponentActivity>> getActivities() {
        // The live outer map, keyed by name. Changes to it alter routing directly.
        return mRouteActivity;
    }

    /**
     * 根据 name 和 scheme 获取 service 路由节点, scheme 为小写
     *
     * @param name   组件 名称
     * @param scheme 路由 scheme
     */
    public ComponentService getService(String name, String scheme) {
        // Same lookup as getActivity: the name matches exactly, the scheme is lowercased, and a
        // miss returns null.
        HashMap<String, ComponentService> serviceHashMap = mRouteService.get(name);
        if (serviceHashMap != null) {
            return serviceHashMap.get(TextUtil.getLowerCase(scheme));
        }
        return null;
    }

    /**
     * 根据 name 获取全部的 service 路由节点
     *
     * @param name 组件名称
     */
    public HashMap<String, ComponentService> getServices(String name){
        // Returns null for an unknown name. Otherwise it returns the live scheme map.
        return mRouteService.get(name);
    }

    /**
     * 获取全部的 service 路由节点
     */
    public Map<String, HashMap<String, ComponentService>> getServices() {
        // The live outer service map.
        return mRouteService;
    }

    /**
     * 根据 name 和 flag 获取 provider 路由节点
     *
     * @param name 组件 名称
     * @param flag 路由 flag
     */
    public Provider getProvider(String name, String flag) {
        // Both name and flag are matched exactly, without changing case.
        HashMap<String, Provider> provider = mRouteProvider.get(name);
        if (provider != null) {
            return provider.get(flag);
        }
        return null;
    }

    /**
     * 根据 name 获取全部的 provider 路由节点
     *
     * @param name 组件名称
     */
    public HashMap<String, Provider> getProviders(String name){
        // Returns null for an unknown name. Otherwise it returns the live flag map.
        return mRouteProvider.get(name);
    }

    /**
     * 获取全部的 provider 路由节点
     */
    public Map<String, HashMap<String, Provider>> getProviders() {
        // The live outer provider map.
        return mRouteProvider;
    }

    /**
     * 根据 scheme 获取对应的 uriParser , scheme 为小写
     *
     * @param scheme 路由 scheme
     *
     * @return parser
     */
    public IRouterUriParser getUriParser(String scheme) {
        // Returns null when no parser is registered for the scheme.
        return mUriParser.get(TextUtil.getLowerCase(scheme));
    }

    /**
     * 根据 scheme 获取对应的 handler
     *
     * @param scheme 路由 scheme
     *
     * @return handler
     */
    public IRouteHandler getHandler(String scheme) {
        // Returns null when no handler is registered for the scheme.
        return mRouteHandlers.get(TextUtil.getLowerCase(scheme));
    }

    /**
     * 获取全部的 Handler
     *
     * @return Handler Map
     */
    public Map<String, IRouteHandler> getHandlers() {
        // The live scheme-to-handler map, with keys already lowercased.
        return mRouteHandlers;
    }

    /**
     * 根据组件名获取对应的拦截器集
     *
     * @param name 组件名称
     *
     * @return 拦截器集
     */
    public SparseArray<String> getInterceptors(String name) {
        // Returns class names ordered by ascending priority, or null when the component has no
        // interceptors.
        return mInterceptor.get(name);
    }

    /**
     * 获取全局拦截器集
     *
     * @return 全局拦截器集
     */
    public SparseArray<IRouteInterceptor> getGlobalInterceptor() {
        // Never null but possibly empty. It holds instances, unlike the per-component arrays of
        // class names.
        return mGlobalInterceptor;
    }
}
