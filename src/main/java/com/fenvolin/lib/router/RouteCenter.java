/*
 * Resolves RouteIntents to registered routes and runs them. init builds the single center from a
 * KDRouterConfig, lets the register callback fill its RouteManifest and attaches it to KDRouter.
 * dispatch wraps the launcher as an IContextLauncher and, on the executor, picks a route and
 * handler by scheme priority or by the intent's own scheme, reports found or undefined, falls back
 * to the default handler, runs interceptors, then calls the handler on the main thread or the
 * executor. obtain looks up a provider, checks interceptors by name and scheme, and instantiates
 * its class.
 */
package com.fenvolin.lib.router;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.fenvolin.lib.router.callback.ICallback;
import com.fenvolin.lib.router.callback.IRouteCallback;
import com.fenvolin.lib.router.handle.DefaultRouteHandler;
import com.fenvolin.lib.router.handle.IRouteHandler;
import com.fenvolin.lib.router.interceptor.IRouteInterceptor;
import com.fenvolin.lib.router.launch.IContextLauncher;
import com.fenvolin.lib.router.route.ComponentService;
import com.fenvolin.lib.router.route.Provider;
import com.fenvolin.lib.router.route.Route;
import com.fenvolin.lib.router.route.RouteManifest;
import com.fenvolin.lib.router.thread.DefaultPoolExecutor;
import com.fenvolin.lib.router.uri.IRouterUriParser;
import com.fenvolin.lib.router.utils.InstanceUtils;
import com.fenvolin.lib.router.utils.RouterLogger;
import com.fenvolin.lib.router.utils.RouterReport;
import com.fenvolin.lib.router.utils.TextUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ThreadPoolExecutor;

final public class RouteCenter {

    /**
     * Set only after a successful init; any later init call then throws.
     */
    static volatile boolean hasInit;

    /**
     * Bound to the main looper so handle can post main-thread work from executor threads.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Filled by the OnRouteRegister callback during init; every route, handler, parser,
     * interceptor and provider lookup reads from it.
     */
    final RouteManifest mRegedit = new RouteManifest();
    /**
     * 默认路由处理器
     */
    final IRouteHandler mDefaultRouteHandler;
    /**
     * 线程池
     */
    final ThreadPoolExecutor mExecutor;
    /**
     * scheme优先级列表
     */
    final LinkedList<String> mSchemePriority;
    /**
     * 全局的Application Context
     */
    final Application mAppContext;

    final RouterReport mReport;

    /**
     * Incremented at the start of every init call, including ones that throw, and quoted in
     * KDRouter's not-initialised error so the message shows whether init ran at all.
     */
    static volatile int initCount = 0;

    static final RouterLogger mLogger = new RouterLogger();

    RouteCenter(Application application,
                IRouteHandler defaultRouteHandler,
                ThreadPoolExecutor executor,
                LinkedList<String> schemePriority,
                RouterReport report) {
        mAppContext = application;
        // Null arguments fall back to a DefaultRouteHandler, the shared DefaultPoolExecutor and a
        // plain RouterReport; the scheme priority list is kept as given, including null.
        mDefaultRouteHandler = defaultRouteHandler == null ? new DefaultRouteHandler() : defaultRouteHandler;
        mExecutor = executor == null ? DefaultPoolExecutor.getInstance() : executor;
        mSchemePriority = schemePriority;
        mReport = report == null ? new RouterReport() : report;
    }

    /**
     * 初始化KDRouter
     *
     * @param config 配置
     * @throws RuntimeException 已初始化
     */
    public synchronized static void init(KDRouterConfig config) {
        Log.d("RouteCenter", "KDRouter init ");
        // Counted before the repeat check, so a rejected second call still raises the count to 2.
        initCount = initCount + 1;

        if (RouteCenter.hasInit) {
            // A repeat call reports through the new config's report, if it has one, not through
            // the report the running center uses.
            if (config.getRouterReport() != null) {
                config.getRouterReport().onReportMessage("init_repeat", "KDRouter already initialized!");
            }
            throw new RuntimeException("KDRouter already initialized!");
        }
        final RouteCenter center = new RouteCenter(config.getContext(),
                config.getDefaultRouteHandler(),
                config.getExecutor(),
                config.getSchemePriority(),
                config.getRouterReport());
        // The config must carry an OnRouteRegister, as it is called without a null check.
        // Registration comes before attach and hasInit is set last, so if the callback throws,
        // nothing is attached and init can be called again.
        config.getOnRouteRegister().onRegister(config.getContext(), center.mRegedit);
        KDRouter.attach(center);
        hasInit = true;
        Log.d("RouteCenter", "KDRouter init success!");

    }


    public RouteIntent parseUri(Uri uri) {
        // The scheme goes through TextUtil.getLowerCase before the parser lookup, the same
        // normalisation activity and service apply to their scheme argument.
        String scheme = TextUtil.getLowerCase(uri.getScheme());
        IRouterUriParser parser = mRegedit.getUriParser(scheme);
        if (parser == null) {
            mReport.onURIParseFail(uri);
            mLogger.e(String.format("找不到 scheme=[%s] 的解析器哟 URI=[%s]", scheme, uri.toString()));
        } else {
            RouteIntent intent = parser.parse(uri);
            if (intent != null) {
                return intent;
            }
        }

        // A missing parser and a parser returning null both end here, with an intent named
        // 404-not-found and route type 0, the type activity uses, which dispatch then resolves
        // like any other name.
        return new RouteIntent("404-not-found", 0);
    }

    public void dispatch(RouteIntent intent) {
        dispatch(mAppContext, intent);
    }

    /**
     * Contexts that already implement IContextLauncher are used as they are; any other context is
     * wrapped so starting and finishing go through ContextLauncherWrapper.
     */
    public void dispatch(Context context, RouteIntent intent) {
        if (context instanceof IContextLauncher) {
            dispatch((IContextLauncher) context, intent);
        } else {
            dispatch(new ContextLauncherWrapper(context), intent);
        }
    }

    public void dispatch(Fragment fragment, RouteIntent intent) {
        if (fragment instanceof IContextLauncher) {
            dispatch((IContextLauncher) fragment, intent);
        } else {
            dispatch(new ContextLauncherWrapper(fragment), intent);
        }
    }

    /**
     * All resolution runs on mExecutor, so onFound, onUndefined and onInterrupt reach the callback
     * on an executor thread; only the final handler call may move to the main thread.
     */
    private void dispatch(final IContextLauncher launcher, final RouteIntent intent) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    IRouteHandler handler = null;
                    Route route = null;
                    // Non-direct search: walk the priority list, skip schemes in the intent's skip
                    // list, and stop at the first scheme whose handler accepts the route. Example:
                    // priority [app, web], a route exists under both, app's handler declines and
                    // web's accepts, so web's route and handler are used; if neither accepts, the
                    // route found under app is kept with no handler.
                    if (!intent.isDirect()) {
                        ArrayList<String> mask = intent.getSkipSchemes();
                        Route firstRoute = null;
                        boolean intercepted = false;
                        // The list comes straight from the config, so the non-direct path needs
                        // setSchemePriority to have been called.
                        for (String scheme : mSchemePriority) {
                            if (mask != null && mask.contains(scheme)) {
                                continue;
                            }
                            handler = mRegedit.getHandler(scheme);
                            route = getRoute(intent, scheme);

                            mLogger.d("foreach handler scheme:" + scheme + " route:" + route + " intent:" + intent);

                            if (route == null) {
                                continue;
                            }
                            if (firstRoute == null) {
                                firstRoute = route;
                            }
                            if (handler != null) {
                                boolean isIntercept = handler.onInterceptHandle(intent, route);
                                if (isIntercept) {
                                    // 有效处理
                                    mLogger.d("foreach handler intercepted scheme:" + scheme + " handler: " + handler + " intent:" + intent);
                                    intercepted = true;
                                    break;
                                }
                            }
                        }
                        if (!intercepted) {
                            // 没有处理器接管时，使用第一个找到的路由
                            handler = null;
                            route = firstRoute;
                        }
                    } else {
                        // Direct path: only the intent's own scheme is consulted, with no skip
                        // list and no fallback to other schemes; a handler that declines is
                        // dropped so the default handler can try.
                        String scheme = intent.getScheme();

                        if (!TextUtils.isEmpty(scheme)) {
                            scheme = TextUtil.getLowerCase(intent.getScheme());
                            route = getRoute(intent, scheme);
                            if (route != null) {
                                handler = mRegedit.getHandlers().get(scheme);
                                if (handler != null && !handler.onInterceptHandle(intent, route)) {
                                    handler = null;
                                }
                            }
                        } else {
                            mLogger.e("direct == true 时应该声明一个scheme");
                        }

                    }
                    // The route may still be null here; the intent then counts as undefined, yet
                    // the default handler is still asked whether to take it.
                    intent.setRoute(route);

                    ICallback callback = intent.getCallback();
                    if (intent.getRoute() == null) {
                        mLogger.d("没有找到 " + intent);
                        mReport.onUndefined(intent);
                        if (callback instanceof IRouteCallback) {
                            ((IRouteCallback) callback).onUndefined(intent);
                        }
                    } else {
                        mLogger.d("找到 " + intent);
                        mReport.onFound(intent);
                        if (callback instanceof IRouteCallback) {
                            ((IRouteCallback) callback).onFound(intent);
                        }
                    }

                    if (handler == null) {
                        // Consulted only when no scheme handler accepted, including when the route
                        // is null.
                        if (mDefaultRouteHandler.onInterceptHandle(intent, route)) {
                            handler = mDefaultRouteHandler;
                        }
                    }


                    if (handler == null) {
                        mLogger.e("无法处理 intent:" + intent.toString());
                        return;
                    }

                    // Activities run on the main thread by default and services off it, unless the
                    // route is a ComponentService, whose own flag wins.
                    boolean isMainThread = intent.getRouteType() == 0;

                    if (route instanceof ComponentService) {
                        isMainThread = ((ComponentService) route).isMainThread();
                    }

                    // Interceptors run after onFound or onUndefined has been reported; an
                    // interception is reported through onInterrupt in place of any handling.
                    if (!interceptor(launcher.getContext(), intent)) {

                        mLogger.e("execute handler:" + handler + " intent:" + intent.toString());

                        handle(launcher, handler, intent, isMainThread);
                    } else {
                        if (callback instanceof IRouteCallback) {
                            ((IRouteCallback) callback).onInterrupt(intent);
                        }
                    }


                } catch (Exception e) {
                    // Exceptions from resolution or interception are reported and passed to the
                    // callback's onException, so they do not escape the executor thread.
                    e.printStackTrace();
                    mReport.onException(intent, e);
                    ICallback callback = intent.getCallback();
                    if (callback != null) {
                        callback.onException(intent, e);
                    }
                }
            }
        });

    }

    private boolean interceptor(Context launcher, RouteIntent intent) {
        // Global interceptors come first, in ascending key order of their SparseArray, then the
        // per-route ones, registered by class name and created through InstanceUtils with the flag
        // obtain uses for singletons set; a name that fails to instantiate is printed and skipped.
        // The first interceptor returning true stops the loop.
        ArrayList<IRouteInterceptor> interceptors = new ArrayList<>();

        SparseArray<IRouteInterceptor> global = mRegedit.getGlobalInterceptor();

        if (global != null && global.size() > 0) {
            for (int i = 0; i < global.size(); i++) {
                interceptors.add(global.valueAt(i));
            }
        }

        SparseArray<String> local = mRegedit.getInterceptors(intent.getRouteName());

        if (local != null && local.size() > 0) {
            for (int i = 0; i < local.size(); i++) {
                String name = local.valueAt(i);
                try {
                    interceptors.add(InstanceUtils.<IRouteInterceptor>get(name, true));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (interceptors.isEmpty()) return false;

        for (IRouteInterceptor e : interceptors) {
            if (e.onIntercept(launcher, intent)) {
                // 拦截循环
                mLogger.e("被拦截了 intent: " + intent + " interceptor: " + e);
                mReport.onInterrupt(intent);
                return true;
            }
        }

        return false;
    }


    /**
     * Main-thread work runs inline when already on the main looper and is otherwise posted to
     * mHandler; other work is submitted to the executor again, even from an executor thread.
     */
    private void handle(final IContextLauncher launcher, final IRouteHandler handler, final RouteIntent intent, boolean isMainThread) {
        if (isMainThread) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                handle(launcher, handler, intent);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handle(launcher, handler, intent);
                    }
                });
            }
        } else {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    handle(launcher, handler, intent);
                }
            });
        }
    }

    private void handle(IContextLauncher launcher, IRouteHandler handler, RouteIntent intent) {
        try {
            // Type 0 goes to onHandleActivity and type 1 to onHandleService; after either returns,
            // onCalled is reported and the launcher is finished if the intent asks for it. Any
            // other type is only logged. Handler exceptions are caught here rather than in
            // dispatch because this may run on another thread.
            switch (intent.getRouteType()) {
                case 0:
                    handler.onHandleActivity(launcher, intent);
                    onCalled(intent);
                    if (intent.isPendingFinish()) {
                        launcher.onPendingFinish();
                    }
                    break;
                case 1:
                    handler.onHandleService(launcher, intent);
                    onCalled(intent);
                    if (intent.isPendingFinish()) {
                        launcher.onPendingFinish();
                    }
                    break;
                default:
                    mLogger.e("what the fuck ? intent:" + intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            mReport.onException(intent, e);
            ICallback callback = intent.getCallback();
            if (callback != null) {
                callback.onException(intent, e);
            }
        }

    }

    private void onCalled(RouteIntent intent) {
        mReport.onCalled(intent);
        ICallback callback = intent.getCallback();
        if (callback instanceof IRouteCallback) {
            ((IRouteCallback) callback).onCalled(intent);
        }
    }

    /**
     * Type 0 looks up activities and type 1 services; any other type yields null, so such intents
     * end up undefined.
     */
    private Route getRoute(RouteIntent intent, String scheme) {
        Route route = null;
        if (intent.getRouteType() == 0) {
            route = mRegedit.getActivity(intent.getRouteName(), scheme);
        } else if (intent.getRouteType() == 1) {
            route = mRegedit.getService(intent.getRouteName(), scheme);
        }
        return route;
    }

    /**
     * Returns null when the provider is unknown, when an interceptor refuses it, or when
     * instantiation throws, and the return value alone does not tell these apart. The provider's
     * isSingleton flag is passed on to InstanceUtils.
     */
    public <T> T obtain(String name, String scheme) {

        Provider service = mRegedit.getProvider(name, scheme);
        if (service != null) {
            try {
                if (!interceptor(name, scheme)) {
                    return InstanceUtils.<T>get(service.getClassForName(), service.isSingleton());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mReport.onUndefinedProvider(name, scheme);
            mLogger.e("没有找到 name: " + name + " tag: " + scheme);
        }

        return null;
    }

    /**
     * Same collection and ordering as the intent interceptor above, but each interceptor is asked
     * with the provider's name and scheme instead of a context and intent.
     */
    private boolean interceptor(String name, String scheme) {
        ArrayList<IRouteInterceptor> interceptors = new ArrayList<>();

        SparseArray<IRouteInterceptor> global = mRegedit.getGlobalInterceptor();

        if (global != null && global.size() > 0) {
            for (int i = 0; i < global.size(); i++) {
                interceptors.add(global.valueAt(i));
            }
        }

        SparseArray<String> local = mRegedit.getInterceptors(name);

        if (local != null && local.size() > 0) {
            for (int i = 0; i < local.size(); i++) {
                String key = local.valueAt(i);
                try {
                    interceptors.add(InstanceUtils.<IRouteInterceptor>get(key, true));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (interceptors.isEmpty()) return false;

        for (IRouteInterceptor e : interceptors) {
            if (e.onIntercept(name, scheme)) {
                // 拦截循环
                mReport.onInterruptProvider(name, scheme);
                mLogger.e("被拦截了 name: " + name + " tag: " + scheme + " interceptor: " + e);
                return true;
            }
        }

        return false;
    }

    /**
     * Type 0 marks an activity intent; the direct path in dispatch lower-cases the scheme again
     * before its lookup.
     */
    public RouteIntent activity(String name, String scheme) {
        scheme = TextUtil.getLowerCase(scheme);
        return new RouteIntent(name, scheme, 0);
    }

    public RouteIntent service(String name, String scheme) {
        scheme = TextUtil.getLowerCase(scheme);
        return new RouteIntent(name, scheme, 1);
    }

    /**
     * Adapts a plain Context or a Fragment to IContextLauncher; any other container makes
     * getContext throw IllegalArgumentException.
     */
    class ContextLauncherWrapper<T> implements IContextLauncher {

        T mContainer;

        public ContextLauncherWrapper(T container) {
            mContainer = container;
        }

        @Override
        public Context getContext() {
            if (mContainer instanceof Context) {
                return (Context) mContainer;
            } else if (mContainer instanceof Fragment) {
                // Fragment.getContext returns null while the fragment is not attached, and that
                // null is passed on.
                return ((Fragment) mContainer).getContext();
            } else {
                throw new IllegalArgumentException(String.format("[%s]无法转换为Context", mContainer.getClass().getName()));
            }
        }

        @Override
        public void startActivity(Intent intent) {
            if (mContainer instanceof Fragment) {
                ((Fragment) mContainer).startActivity(intent);
            } else {
                // -1 is the request code Android treats as no result expected, so a plain start
                // reuses the request-code path.
                startActivityForResult(intent, -1);
            }
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            if (mContainer instanceof Fragment) {
                try {
                    ((Fragment) mContainer).startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    Log.e("RouteCenter", "我帮你try了一下尝试用application打开", e);
                    e.printStackTrace();
                    // The application context, in a new task, is used only for plain starts. With a
                    // real request code the result could not come back, so the error is rethrown.
                    if (requestCode == -1) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mAppContext.startActivity(intent);
                    } else {
                        throw e;
                    }
                }
            } else {
                startActivityForResult(getContext(), intent, requestCode);
            }
        }

        @Override
        public void onPendingFinish() {
            mLogger.d("onPendingFinish() container:" + mContainer);
            onPendingFinish(mContainer);
        }

        /**
         * Finishes the nearest Activity: a container that is itself a launcher is delegated to, a
         * Fragment is replaced by its context, and a context is unwrapped through ContextWrapper
         * base contexts until an Activity is found; reaching an Application or any other context
         * finishes nothing and returns false.
         */
        private boolean onPendingFinish(Object launcher) {
            if (launcher instanceof IContextLauncher) {
                ((IContextLauncher) launcher).onPendingFinish();
                return true;
            }

            if (launcher instanceof Context) {
                Context context = (Context) launcher;
                return onPendingFinishContext(context);
            }

            if (launcher instanceof Fragment) {
                Fragment fragment = (Fragment) launcher;
                return onPendingFinish(fragment.getContext());
            }

            mLogger.d("onPendingFinish-false");
            return false;
        }

        private boolean onPendingFinishContext(Context context) {

            if (context instanceof Activity) {
                ((Activity) context).finish();
                return true;
            }

            // Checked before ContextWrapper because Application is itself a ContextWrapper, whose
            // base context would otherwise be searched.
            if (context instanceof Application) {
                // Application 忽略
                mLogger.d("onPendingFinishContext-false-application");
                return false;
            }

            if (context instanceof ContextWrapper) {
                ContextWrapper wrapper = (ContextWrapper) context;
                return onPendingFinish(wrapper.getBaseContext());
            }
            mLogger.d("onPendingFinishContext-false");
            return false;
        }

        /**
         * Example: an Activity inside a ContextWrapper is unwrapped once and gets the real
         * requestCode; an Application or an unrecognised context gets FLAG_ACTIVITY_NEW_TASK and a
         * plain start, so the request code is dropped.
         */
        private void startActivityForResult(Context context, Intent intent, int requestCode) {
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (context instanceof IContextLauncher) {
                ((IContextLauncher) context).startActivityForResult(intent, requestCode);
            } else if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else if (context instanceof ContextWrapper) {
                ContextWrapper wrapper = (ContextWrapper) context;
                startActivityForResult(wrapper.getBaseContext(), intent, requestCode);
            } else {
                // 忽略requestCode
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }

    }


}
