/*
 * Opens app pages by alias or activity name, first through KDRouter and, when the router reports
 * the route undefined or throws, through BoostBus. A shared static map, filled once from each
 * activity's "PAGE_ALIAS" metadata (taken from the host plugin's activity list or else from the
 * package's activities), maps simple activity names to alias text; the openers and alias queries
 * run this one-time init through mIsHostInit. Result callbacks wait in mCallbackMap under a
 * generated key carried in the intent, and the local receiver registered in the static block
 * removes and fires them. Fragments that start pages for a result are held weakly until
 * AppPageHandler starts the page from them.
 */
package com.fenvolin.jalbelor.boostbus.pagehandler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.fenvolin.lib.router.KDRouter;
import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.callback.RouteCallbackWrapper;
import com.fenvolin.jalbelor.R;
import com.fenvolin.jalbelor.boostbus.api.IBoostbusService.OpenPageCallback;
import com.fenvolin.jalbelor.build.WDBuild;
import com.qualator.boostbus.BoostBus;
import com.qualator.boostbus.routecenter.PageHandler;
import com.qualator.boostbus.routecenter.PageRequest;
import com.qualator.framework.Framework;
import com.qualator.framework.bundle.Host;
import com.qualator.framework.install.HostRuntimeArgs;
import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class PageManager {
    /**
     * -1 means "none" for both request codes and flags; flags of -1 become 0 for KDRouter and are
     * not added to the Intent by AppPageHandler.
     */
    private static final int INVALID_REQUEST_CODE = -1;
    private static final int INVALID_FLAGS = -1;
    private static Logger logger = LoggerFactory.getDefaultLogger();
    private static Logger kdrouter_logger = LoggerFactory.getLogger("kdrouter");
    /**
     * Keys are simple activity names (last dot segment, trailing "_" removed), and values hold the
     * raw PAGE_ALIAS text, which may be a single alias or an array text such as "['a','b']".
     */
    private static Map<String, PageConfigItem> mPageConfigMap = new ConcurrentHashMap<String, PageConfigItem>();
    /**
     * Keyed by fragment class name, so two instances of one fragment class share a slot and the
     * later put replaces the earlier.
     */
    private static Map<String, WeakReference<Fragment>> mFromFragments = new HashMap<String, WeakReference<Fragment>>();
    /**
     * Keys have the form activityName + "_" + current millis; entries leave the map when the
     * receiver fires, when the BoostBus default handler reports not found, or when a fallback
     * re-keys them.
     */
    private static Map<String, OpenPageCallback> mCallbackMap = new HashMap<String, OpenPageCallback>();
    private static final String KEY_FRAGMENT_NAME = "key_fragment_name";
    private static final String KEY_HYBRID_URL = "url";
    private static boolean mIsHostInit = false;

    static {
        // Runs on first use of the class, so the receiver is registered with the application from
        // HostRuntimeArgs before any callback can be stored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qualator.action.openpage.ok");
        filter.addAction("com.qualator.action.openpage.cancel");
        LocalBroadcastManager.getInstance(HostRuntimeArgs.mApplication).registerReceiver(new CallbackReceiver(), filter);
    }

    private PageManager() {
    }

    /**
     * Fills the alias map and registers BoostBus handlers; the host plugin's activity list wins,
     * and the package's own activities are read only when that list is null or empty.
     */
    private static void initHostPageHandler(Context context) {
        Collection<ActivityInfo> activitys = Host.getInstance(context).mPluginInfo.getActivitys();
        if (activitys != null && !activitys.isEmpty()) {
            ActivityInfo[] allinfo = new ActivityInfo[activitys.size()];
            activitys.toArray(allinfo);
            registerOpenPageHandler(context, allinfo);

        } else {
            try {
                // GET_META_DATA is needed so each ActivityInfo carries the metaData that
                // readPageConfig reads PAGE_ALIAS from.
                PackageInfo packageInfo = PrivacyProxyCall.Proxy.getPackageInfo(context.getPackageManager(), context.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
                ActivityInfo[] appInfo = packageInfo.activities;
                if (appInfo != null && appInfo.length != 0) {
                    registerOpenPageHandler(context, appInfo);
                }
            } catch (PackageManager.NameNotFoundException e) {
                logger.e("init app app page handler error", e);
            }
        }

    }

    public static void openPage(Context context, String addr) {
        openPage(context, addr, null);
    }

    /**
     * The alias is resolved here before the private openPage runs the lazy init, so on the first
     * call ever the map may still be empty and addr passes through unchanged.
     */
    public static void openPage(Context context, String addr, Bundle bundle) {
        addr = getPageID(addr);
        openPage(context, addr, bundle, INVALID_FLAGS);
    }

    public static void openPage(Context context, String addr, Bundle bundle, Runnable callable) {
        addr = getPageID(addr);
        openPage(context, addr, bundle, INVALID_FLAGS, callable);
    }

    public static void openPage(Context context, String addr, int flags) {
        addr = getPageID(addr);
        openPage(context, addr, null, flags);
    }

    /**
     * Unlike the shorter overloads, this one and the Runnable variant below pass the name on
     * without resolving it through getPageID.
     */
    public static void openPage(Context context, String addr, Bundle bundle, int flags) {
        openPage(context, addr, bundle, flags, INVALID_REQUEST_CODE, null, null, null);
    }

    public static void openPage(Context context, String activityName, Bundle bundle, int flags, Runnable called) {
        openPage(context, activityName, bundle, flags, INVALID_REQUEST_CODE, null, null, called);
    }

    public static void openPageForResult(Activity activity, String addr, int requestCode) {
        openPageForResult(activity, addr, null, requestCode);
    }

    public static void openPageForResult(Activity activity, String addr, OpenPageCallback callback) {
        openPageForResult(activity, addr, null, callback);
    }

    public static void openPageForResult(Activity activity, String addr, int flags, int requestCode) {
        openPageForResult(activity, addr, null, flags, requestCode);
    }

    public static void openPageForResult(Activity activity, String addr, int flags, OpenPageCallback callback) {
        openPageForResult(activity, addr, null, flags, callback);
    }

    public static void openPageForResult(Activity activity, String addr, Bundle bundle, int requestCode) {
        openPageForResult(activity, addr, bundle, INVALID_FLAGS, requestCode);
    }

    public static void openPageForResult(Activity activity, String addr, Bundle bundle, OpenPageCallback callback) {
        openPageForResult(activity, addr, bundle, INVALID_FLAGS, callback);
    }

    /**
     * Both result variants accept any Context; a request code only yields a result in
     * AppPageHandler when the source context is an Activity.
     */
    public static void openPageForResult(Context context, String addr, Bundle bundle, int flags, int requestCode) {
        openPage(context, addr, bundle, flags, requestCode, null, null, null);
    }

    public static void openPageForResult(Context context, String addr, Bundle bundle, int flags, OpenPageCallback callback) {
        openPage(context, addr, bundle, flags, INVALID_REQUEST_CODE, null, callback, null);
    }

    public static void openPageFromFragment(Fragment fragment, String pageName, int requestCode) {
        openPageFromFragment(fragment, pageName, null, requestCode);
    }

    public static void openPageFromFragment(Fragment fragment, String pageName, int flags, int requestCode) {
        openPageFromFragment(fragment, pageName, null, flags, requestCode);
    }

    public static void openPageFromFragment(Fragment fragment, String pageName, Bundle bundle, int requestCode) {
        openPageFromFragment(fragment, pageName, bundle, INVALID_FLAGS, requestCode);
    }

    /**
     * If the fragment is detached getActivity() returns null, and the private openPage then falls
     * back to the application context.
     */
    public static void openPageFromFragment(Fragment fragment, String pageName, Bundle bundle, int flags, int requestCode) {
        openPage(fragment.getActivity(), pageName, bundle, flags, requestCode, fragment, null, null);
    }

    /**
     * Core opener shared by all overloads: tries KDRouter with the given name and falls back to
     * openByBoostBus when the router reports undefined, reports an exception, or action() throws.
     */
    private static void openPage(Context context, String activityName, final Bundle bundle, final int flags, final int requestCode, final Fragment fragment, final OpenPageCallback callback, final Runnable called) {
        Context ctx;
        if (context == null)
            ctx = Framework.appContext();
        else
            ctx = context;

        // Init runs before the empty-name check so the alias map is ready for getPageID later in
        // this call and in the BoostBus fallback.
        if (!mIsHostInit) {
            initHostPageHandler(ctx);
            mIsHostInit = true;
        }
        if (TextUtils.isEmpty(activityName)) {
            logger.e("activity name should not be null");
            return;
        }
        logger.d("activity name:" + activityName + "---" + bundle + "---" + flags);
        final Context trackedContext = ctx;

        RouteIntent onfireIntent = KDRouter.activity(activityName)
                .setCallback(new RouteCallbackWrapper() {
                    // Guards the fallback so that onUndefined and onException together start the
                    // BoostBus route at most once for this intent.
                    boolean boostbus;

                    @Override
                    public void onCalled(RouteIntent routeIntent) {
                        super.onCalled(routeIntent);
                        if (called != null)
                            called.run();
                    }

                    @Override
                    public void onFound(RouteIntent routeIntent) {
                        super.onFound(routeIntent);
                        kdrouter_logger.d(String.format("founded alias:%s, activity:%s",
                                routeIntent.getRouteName(), routeIntent.getRoute().getClassName()));
                    }

                    @Override
                    public void onUndefined(RouteIntent routeIntent) {
                        super.onUndefined(routeIntent);
                        kdrouter_logger.eu("kdrouter", "kdrouter_compat_undefined", "alias", activityName, "context", getTrackContextName(trackedContext), "fragment", getTrackFragmentName(fragment));
                        if (!boostbus) {
                            // The caller's original context is passed on here, not ctx, so it can
                            // be null when the caller gave none.
                            openByBoostBus(context, activityName, bundle, flags, requestCode, fragment, callback, called);
                        }
                        boostbus = true;
                    }

                    @Override
                    public void onException(RouteIntent routeIntent, Exception e) {
                        super.onException(routeIntent, e);
                        kdrouter_logger.eu("kdrouter", "kdrouter_compat_exception", e, "alias", activityName, "context", getTrackContextName(trackedContext), "fragment", getTrackFragmentName(fragment));
                        if (!boostbus)
                            openByBoostBus(context, activityName, bundle, flags, requestCode, fragment, callback, called);
                        boostbus = true;
                    }
                })
                .setFlags(flags == INVALID_FLAGS ? 0 : flags);

        //putExtras
        if (bundle != null) {
            onfireIntent.putExtras(bundle);
        }

        if (callback != null) {
            //make callbackId
            String callbackKey = activityName + "_" + System.currentTimeMillis();
            onfireIntent.putExtra("$key_callback_id$", callbackKey);
            mCallbackMap.put(callbackKey, callback);
        }

        // The resolved alias is stored as crash user data so a crash report shows which page was
        // being opened.
        String addr = getPageID(activityName);
        if (!TextUtils.isEmpty(addr)) {
            WDBuild.putCrashUserData("intentPageAlias", addr);
        }

        try {
            // Passing the fragment lets the router deliver a result with requestCode to that
            // fragment rather than to its activity.
            if (fragment != null)
                onfireIntent.action(fragment, requestCode);
            else {
                onfireIntent.action(ctx, requestCode);
            }

        } catch (Exception e) {
            e.printStackTrace();
            kdrouter_logger.eu("kdrouter", "kdrouter_compat__try", e, "alias", activityName, "context", getTrackContextName(ctx), "fragment", getTrackFragmentName(fragment));
            // A failure thrown synchronously by action() also falls back to BoostBus, with the
            // same arguments as the callback path.
            openByBoostBus(context, activityName, bundle, flags, requestCode, fragment, callback, called);

        }

    }

    private static String getTrackFragmentName(Fragment fragment) {
        return fragment != null ? fragment.getClass().getName() : "";
    }

    private static String getTrackContextName(Context context) {
        return context != null ? context.getClass().getName() : "";
    }

    /**
     * Packs flags, request code, source fragment name and callback key into the bundle that
     * AppPageHandler later reads back, then opens the alias through BoostBus.
     */
    private static void openByBoostBus(Context context, String activityName, final Bundle bundle, final int flags, final int requestCode, final Fragment fragment, final OpenPageCallback callback, final Runnable called) {
        if (!mIsHostInit) {
            initHostPageHandler(context);
            mIsHostInit = true;
        }
        // A caller-supplied bundle is written to in place, so the caller sees the added keys
        // afterwards.
        Bundle newBundle = bundle;
        if (newBundle == null) {
            newBundle = new Bundle();
        }

        // The -1 sentinels are stored too; AppPageHandler reads them back and treats -1 as "not
        // set".
        newBundle.putInt("key_activity_flags", flags);
        newBundle.putInt("KEY_REQUEST_CODE", requestCode);

        if (fragment != null) {
            String fragmentClassName = fragment.getClass().getName();
            newBundle.putString(KEY_FRAGMENT_NAME, fragmentClassName);
            mFromFragments.put(fragmentClassName, new WeakReference<Fragment>(fragment));
        }
        String callbackKey = null;
        if (callback != null) {
            // The KDRouter attempt that fell back here registered the callback under its own key.
            mCallbackMap.values().remove(callback);
            //make callbackId
            callbackKey = activityName + "_" + System.currentTimeMillis();
            newBundle.putString("$key_callback_id$", callbackKey);
            mCallbackMap.put(callbackKey, callback);
        }
        final String pCallbackKey = callbackKey;
        // The default handler is global in BoostBus, so each fallback replaces the previous one
        // and a page with no handler reports only to the callback key of the latest fallback.
        BoostBus.getInstance().setDefaultPageHandler(new PageHandler() {

            @Override
            public void handler(String pageName, PageRequest pageConfig) {
                // Removing first makes the error fire at most once; when this call had no callback
                // the key is null and nothing is found.
                OpenPageCallback openPageCallback = mCallbackMap.remove(pCallbackKey);
                if (openPageCallback != null) {
                    openPageCallback.onError(0, activityName + " page not found");
                }
                logger.e("can't find page handler for activityName:" + getPageID(activityName) + "-" + activityName);

            }
        });
        String pageName = getPageID(activityName);
        // PAGE_ALIAS carries the resolved alias so the target page can read which alias opened it.
        newBundle.putString("PAGE_ALIAS", pageName);
        if (!TextUtils.isEmpty(pageName)) {
            WDBuild.putCrashUserData("intentPageAlias", pageName);
        }

        //doOpenPage
        BoostBus.getInstance().openPage(context, pageName, newBundle);
        // Runs as soon as BoostBus.openPage returns, whether or not a handler for the page was
        // found.
        if (called != null)
            called.run();

    }

    /**
     * Config is read for the whole array first, so getPageID inside the per-name registration can
     * already resolve each activity's alias.
     */
    public static synchronized void registerOpenPageHandler(Context ctx, ActivityInfo[] activityArray) {
        if (activityArray == null || activityArray.length == 0) {
            return;
        }

        readPageConfig(activityArray);
        for (int i = 0; i < activityArray.length; i++) {
            registerOpenPageHandler(ctx, activityArray[i].name);
        }
    }

    public static void registerOpenPageHandler(Context ctx, String name) {
        // The class name is reduced to its simple name and mapped to its alias; e.g.
        // "com.x.FooActivity" with PAGE_ALIAS "['a','b']" gives a comma, is parsed as an array,
        // and registers both "a" and "b". A single-element array text has no comma, so it is
        // registered as the literal string.
        String activityName = getPageID(getSimpleActivityName(name));
        try {
            if (activityName != null && activityName.contains(",")) {
                JSONArray activityArray = new JSONArray(activityName);
                if (activityArray.length() > 0) {
                    int length = activityArray.length();
                    for (int i = 0; i < length; i++) {
                        // Every alias gets its own AppPageHandler bound to the registering
                        // context, with the full class name as the page to start.
                        BoostBus.getInstance().registerOpenPageHandler(activityArray.getString(i), name, new AppPageHandler(ctx));
                    }
                }
            } else {
                BoostBus.getInstance().registerOpenPageHandler(activityName, name, new AppPageHandler(ctx));
            }
        } catch (JSONException e) {
            logger.e("parse activity meta info failed", e);
        }

    }

    /**
     * 是否可以处理该页面别名
     */
    public static boolean canHandler(String alias) {
        if (!mIsHostInit) {
            initHostPageHandler(HostRuntimeArgs.mApplication);
            mIsHostInit = true;
        }
        // Matching is by substring of the raw alias text: "ord" matches "['order_list']", and an
        // empty alias matches any non-empty entry.
        if (mPageConfigMap == null || mPageConfigMap.size() == 0) {
            return false;
        }
        Collection<PageConfigItem> sets = mPageConfigMap.values();
        for (PageConfigItem item : sets) {
            if (!TextUtils.isEmpty(item.pageAlias) && item.pageAlias.indexOf(alias) >= 0) {
                return true;
            }
        }
        return false;
    }

    public static String[] getAliasNames(Activity activity) {
        return getAliasNames(activity.getClass().getName());
    }

    public static String[] getAliasNames(Class<? extends Activity> activityClazz) {
        return getAliasNames(activityClazz.getName());
    }

    /**
     * Looks up by simple class name, strips brackets and single quotes, and splits on commas
     * without trimming; "['a', 'b']" yields "a" and " b".
     */
    private static String[] getAliasNames(String activityClazz) {
        if (!mIsHostInit) {
            initHostPageHandler(HostRuntimeArgs.mApplication);
            mIsHostInit = true;
        }
        if (mPageConfigMap == null || mPageConfigMap.isEmpty())
            return new String[0];
        PageConfigItem item = mPageConfigMap.get(getSimpleActivityName(activityClazz));
        if (item != null && !TextUtils.isEmpty(item.pageAlias))
            return item.pageAlias.replace("[", "").replace("]", "").replace("'", "").split(",");
        else
            return new String[0];
    }

    public static List<String> getAllAliasNames() {
        if (!mIsHostInit) {
            initHostPageHandler(HostRuntimeArgs.mApplication);
            mIsHostInit = true;
        }
        // Aliases from all activities are collected, trimmed, and kept with duplicates; the order
        // follows the map's iteration and is not fixed.
        List<String> list = new ArrayList<String>();
        if (mPageConfigMap == null || mPageConfigMap.isEmpty())
            return list;
        else {
            Collection<PageConfigItem> items = mPageConfigMap.values();
            if (items == null || items.isEmpty())
                return list;
            Iterator<PageConfigItem> itemIt = items.iterator();
            while (itemIt.hasNext()) {
                PageConfigItem item = itemIt.next();
                if (item != null && !TextUtils.isEmpty(item.pageAlias)) {
                    String[] aliasArray = item.pageAlias.replace("[", "").replace("]", "").replace("'", "").split(",");
                    for (String alias : aliasArray)
                        list.add(alias.trim());
                }
            }
            return list;
        }
    }

    /**
     * Only activities with metaData get an entry; one without PAGE_ALIAS gets an item whose alias
     * is null, and a later activity with the same simple name overwrites an earlier one.
     */
    private static void readPageConfig(ActivityInfo[] activities) {
        for (ActivityInfo a : activities) {
            Bundle bundle = a.metaData;
            if (bundle != null) {
                PageConfigItem item = new PageConfigItem();
                item.pageAlias = bundle.getString("PAGE_ALIAS");
                PageManager.mPageConfigMap.put(getSimpleActivityName(a.name), item);
            }

        }
    }

    static class PageConfigItem {
        public String pageAlias;
        public String description;

        @Override
        public String toString() {
            return pageAlias;
        }
    }

    /**
     * An exact lookup by simple activity name that falls back to the input: "FooActivity" with
     * alias "foo" returns "foo", while "foo" itself is not a key and comes back unchanged.
     */
    public static String getPageID(String activityAlias) {
        String alias = null;
        if (mPageConfigMap != null && mPageConfigMap.size() > 0) {
            PageConfigItem pageConfig = mPageConfigMap.get(activityAlias);
            if (pageConfig != null) {
                alias = pageConfig.pageAlias;
            }
        }

        // An entry with a null or empty alias also falls back to the input.
        return !TextUtils.isEmpty(alias) ? alias : activityAlias;
    }

    /**
     * E.g. "com.x.FooActivity_" becomes "FooActivity"; a name with no dot gives lastIndexOf -1, so
     * the whole string is kept, and null or empty gives "".
     */
    private static String getSimpleActivityName(String activityName) {
        if (TextUtils.isEmpty(activityName)) {
            return "";
        }
        int index = activityName.lastIndexOf('.');
        String simpleName = activityName.substring(index + 1, activityName.length());
        if (simpleName.endsWith("_")) {
            simpleName = simpleName.substring(0, simpleName.length() - 1);
        }
        return simpleName;
    }

    /**
     * BoostBus handler that starts the activity named by its full class name, rebuilding the
     * extras, flags and request code that openByBoostBus packed into the bundle.
     */
    private static class AppPageHandler implements PageHandler {
        private Context mContext;

        public AppPageHandler(Context ctx) {
            mContext = ctx;
        }


        @Override
        public void handler(String activityName, PageRequest routeRequest) {

            try {
                // When routeRequest.getContextRef() yields no context, the context given at registration is
                // used.
                Context sourceContext = routeRequest.getContextRef().get();
                if (sourceContext == null) {
                    sourceContext = mContext;
                }

                final Bundle bundle = routeRequest.getParams();
                Intent intent = new Intent();
                // The component takes its package from the source context, so the class must be an
                // activity of that package.
                intent.setComponent(new ComponentName(sourceContext.getPackageName(), activityName));
                if (bundle != null) {
                    intent.putExtras(bundle);
                }

                // An existing "url" extra in the bundle wins over getUrl().
                if (!TextUtils.isEmpty(routeRequest.getUrl()) && TextUtils.isEmpty(intent.getStringExtra(KEY_HYBRID_URL))) {
                    intent.putExtra(KEY_HYBRID_URL, routeRequest.getUrl());
                }

                // Flags are added on top of any already set, and only when a real value was
                // packed.
                if (bundle != null) {
                    int activityFlags = bundle.getInt("key_activity_flags", INVALID_FLAGS);
                    if (activityFlags != INVALID_FLAGS) {
                        intent.addFlags(activityFlags);
                    }
                }

                // 不是从Activity启动
                if (!(sourceContext instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // A request code is used only from an Activity; from any other context it is
                // dropped and a plain start is made.
                int requestCode = INVALID_REQUEST_CODE;
                if (bundle != null) {
                    requestCode = bundle.getInt("KEY_REQUEST_CODE", INVALID_REQUEST_CODE);
                }
                if (requestCode != INVALID_REQUEST_CODE && sourceContext instanceof Activity) {
                    startFromActivityForResult((Activity) sourceContext, intent, requestCode, bundle);
                } else {
                    sourceContext.startActivity(intent);

                    if (sourceContext instanceof Activity) {
                        // These two pages slide in from the bottom; every other page keeps the
                        // default transition.
                        if ("com.fenvolin.jalbelor.shop.decorated.ui.activity.InsertModuleActivity".equals(activityName) ||
                                "com.fenvolin.jalbelor.shop.decorated.ui.activity.ChangeTemplateWebActivity".equals(activityName)){
                            ((Activity) sourceContext).overridePendingTransition(R.anim.push_bottom_in, 0);
                        }
                    }
                }


            } catch (Exception e) {
                // Any failure, such as a missing activity or a null context, is logged here and
                // not passed back to BoostBus.
                logger.e("switch native error for class name:" + activityName, e);
            }
        }

        private void startFromActivityForResult(Activity context, Intent intent, int requestCode,
                                                Bundle bundle) {
            // With no fragment name the lookup key becomes the text "null", which matches no
            // stored fragment, so the activity itself starts the page for the result.
            String fragmentClassName = bundle.getString(KEY_FRAGMENT_NAME);

            WeakReference<Fragment> fragmentCopy = mFromFragments.get("" + fragmentClassName);
            if (fragmentCopy != null && fragmentCopy.get() != null && context instanceof FragmentActivity) {
                ((FragmentActivity) context).startActivityFromFragment(fragmentCopy.get(), intent, requestCode);
                // The entry is removed after one use, so each stored fragment serves a single
                // for-result launch.
                mFromFragments.remove(fragmentClassName);
            } else {
                context.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Matches a broadcast to its waiting callback by "$key_callback_id$"; the ok action delivers
     * the "$key_result$" parcelable, and any other action calls onCancel.
     */
    private static class CallbackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String identity = intent.getStringExtra("$key_callback_id$");
            // Removing makes each callback fire once; an unknown or missing id finds nothing, and
            // the broadcast is ignored.
            OpenPageCallback openPageCallback = mCallbackMap.remove(identity);
            if (openPageCallback == null) {
                return;
            }
            if ("com.qualator.action.openpage.ok".equals(action)) {
                openPageCallback.onSuccess(intent.getParcelableExtra("$key_result$"));
            } else {
                openPageCallback.onCancel();
            }
        }
    }
}
