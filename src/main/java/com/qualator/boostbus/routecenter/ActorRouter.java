/*
 * Routes calls by name to registered actor objects and to module classes built by reflection.
 * Registering an object indexes its @Actor interfaces by actor name, by interface and by method
 * name. call and callProtocol turn a URI string or an annotated protocol object into a Bundle,
 * resolve the target through the two route maps, and invoke the matching method by reflection. The
 * persistent variants resolve a module class instead, then create or reuse an instance and pass it
 * the Bundle. Async variants do the same work through AsyncTask on the shared executor, and the
 * route methods hand requests to a ServiceRegistry.
 */
package com.qualator.boostbus.routecenter;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.qualator.boostbus.BoostBusEnv;
import com.qualator.boostbus.DebugLogger;
import com.qualator.boostbus.annotation.Actor;
import com.qualator.boostbus.annotation.ActorProtocol;
import com.qualator.boostbus.annotation.Parameter;
import com.qualator.boostbus.annotation.Protocol;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ActorRouter {
    private Map<Class<?>, WeakReference<Object>> actorInstances = new ConcurrentHashMap();
    /**
     * Per interface, its public methods keyed by simple name; overloads share one key, so only the
     * one getMethods lists last is reachable.
     */
    private Map<Class<?>, Map<String, Method>> actorMethods = new ConcurrentHashMap();
    private Map<String, Class<?>> actorClasses = new ConcurrentHashMap();

    /**
     * Module instances kept between persistent calls, keyed by resolved class name; soft
     * references let memory pressure drop them, after which the next persistent call creates a new
     * instance.
     */
    private Map<String, SoftReference<IModuleInterface<?>>> persistentModules = new ConcurrentHashMap();

    /**
     * Both maps are read by resolveActorName, and an entry in fallbackRouteMap wins over one for
     * the same url in routeMap.
     */
    private RouteMap routeMap;
    private RouteMap fallbackRouteMap;
    private ServiceRegistry serviceRegistry = new ServiceRegistry();

    public ActorRouter(RouteMap routeMap, RouteMap fallbackRouteMap) {
        this.routeMap = routeMap;
        this.fallbackRouteMap = fallbackRouteMap;
    }

    /**
     * Only interfaces the object's class declares directly are seen, since getInterfaces omits
     * those inherited from a superclass. A later object with the same interface or actor name
     * replaces the earlier entry.
     */
    void registerActor(Object obj) {
        Class[] interfaces = obj.getClass().getInterfaces();
        if (interfaces != null && interfaces.length > 0) {
            for (Class<?> interfaceClass : interfaces) {
                if (this.isActorInterface(interfaceClass)) {
                    Actor actor = interfaceClass.getAnnotation(Actor.class);
                    this.actorClasses.put(actor.name(), interfaceClass);
                    this.actorInstances.put(interfaceClass, new WeakReference(obj));
                    Method[] methods = interfaceClass.getMethods();
                    // Reuses the method map of an earlier registration of this interface, so a
                    // repeat registration adds to it rather than replacing it.
                    Map<String, Method> methodTree = this.actorMethods.get(interfaceClass);
                    if (methodTree == null) {
                        methodTree = new ConcurrentHashMap();
                        this.actorMethods.put(interfaceClass, methodTree);
                    }

                    for (Method m : methods) {
                        methodTree.put(m.getName(), m);
                    }
                }
            }

        }
    }

    /**
     * Entries are removed by interface and actor name, so this drops whatever instance is
     * registered for those interfaces, even one other than obj.
     */
    void unregisterActor(Object obj) {
        Class[] interfaces = obj.getClass().getInterfaces();
        if (interfaces != null && interfaces.length > 0) {
            for (Class<?> interfaceClass : interfaces) {
                if (this.isActorInterface(interfaceClass)) {
                    Actor actor = interfaceClass.getAnnotation(Actor.class);
                    this.actorClasses.remove(actor.name());
                    WeakReference<Object> ref = this.actorInstances.remove(interfaceClass);
                    if (ref != null) {
                        ref.clear();
                    }

                    Map<String, Method> methodTree = this.actorMethods.remove(interfaceClass);
                    if (methodTree != null) {
                        methodTree.clear();
                    }
                }
            }

        }
    }

    <T> void callProtocolAsync(final ProtocolCall protocol, final ResultCallback<T> callback, final boolean persistent) {

        // doInBackground runs callProtocol(protocol, persistent) on the executor from BoostBusEnv.
        // On FunctionCallException the callback's onError runs on that worker thread and null is
        // returned, and onPostExecute hands the returned value to onResult on the main thread.
        AsyncTask<Void, Void, T> task = new AsyncTask<Void, Void, T>() {

            @Override
            protected T doInBackground(Void... params) {
                try {
                    return callProtocol(protocol, persistent);
                } catch (FunctionCallException e) {
                    callback.onError(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(T result) {
                callback.onResult(result);
            }

        };
        task.executeOnExecutor(BoostBusEnv.getInstance().getExecutor());
    }

    <T> void callProtocolAsync(final ProtocolCall protocol, final ResultCallback<T> callback) {
        // Same threading as the persistent variant, but the protocol object is routed to an actor
        // method through its @ActorProtocol annotation.
        AsyncTask<Void, Void, T> task = new AsyncTask<Void, Void, T>() {

            @Override
            protected T doInBackground(Void... params) {
                try {
                    return callProtocol(protocol);
                } catch (FunctionCallException e) {
                    callback.onError(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(T result) {
                callback.onResult(result);
            }

        };
        task.executeOnExecutor(BoostBusEnv.getInstance().getExecutor());
    }

    <T> T callProtocol(ProtocolCall protocol) throws FunctionCallException {
        // Actor and method names come from @ActorProtocol on the protocol's class, or stay null
        // without it. The @Parameter fields become the query bundle with their Bundle types kept,
        // and reflection and JSON failures come back wrapped in FunctionCallException.
        try {
            Class<? extends ProtocolCall> calleeClass = protocol.getClass();
            ActorProtocol actorProtocolAnnotation = calleeClass.getAnnotation(ActorProtocol.class);
            String actorName = null;
            String methodName = null;
            if (actorProtocolAnnotation != null) {
                actorName = actorProtocolAnnotation.actorName();
                methodName = actorProtocolAnnotation.methodName();
            }
            return invokeActor(actorName, methodName, collectParameters(protocol, calleeClass));

        } catch (IllegalArgumentException e) {
            throw new FunctionCallException(e);
        } catch (IllegalAccessException e) {
            throw new FunctionCallException(e);
        } catch (ClassNotFoundException e) {
            throw new FunctionCallException(e);
        } catch (JSONException e) {
            throw new FunctionCallException(e);
        } catch (InvocationTargetException e) {
            throw new FunctionCallException(e);
        }
    }

    <T> T callProtocol(ProtocolCall protocol, boolean persistent) throws FunctionCallException {
        // Routes to a module rather than an actor: the @Protocol serviceName is resolved to a
        // class name, and the protocol's @Parameter fields become the module's input bundle.
        try {
            Class c = protocol.getClass();
            String actorName = null;
            Protocol protocolAnno = (Protocol) c.getAnnotation(Protocol.class);
            if (protocolAnno != null) {
                actorName = protocolAnno.serviceName();
            }
            return invokeModule(actorName, collectParameters(protocol, c), persistent);
        } catch (IllegalArgumentException e) {
            throw new FunctionCallException(e);
        } catch (IllegalAccessException e) {
            throw new FunctionCallException(e);
        } catch (ClassNotFoundException e) {
            throw new FunctionCallException(e);
        } catch (InstantiationException e) {
            throw new FunctionCallException(e);
        }
    }

    <T> void callAsync(final String name, final ResultCallback<T> callback, final Object... args) {
        // Runs call(name, args) on the shared executor, with the same error and result delivery as
        // callProtocolAsync.
        AsyncTask<Void, Void, T> task = new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                try {
                    return call(name, args);
                } catch (FunctionCallException e) {
                    callback.onError(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(T result) {
                callback.onResult(result);
            }

        };
        task.executeOnExecutor(BoostBusEnv.getInstance().getExecutor());
    }

    <T> void callAsync(final String name, final ResultCallback<T> callback, final boolean persistent) {
        // Runs the module form call(name, persistent) on the shared executor, with the same error
        // and result delivery.
        AsyncTask<Void, Void, T> task = new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                try {
                    return call(name, persistent);
                } catch (FunctionCallException e) {
                    callback.onError(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(T result) {
                callback.onResult(result);
            }

        };
        task.executeOnExecutor(BoostBusEnv.getInstance().getExecutor());
    }

    <T> T call(String name, Object... args) throws FunctionCallException {
        try {
            DebugLogger.getInstance().debug("BoostBus", name);
            Uri uri = Uri.parse(name);
            String actorName = uri.getHost();
            String methodName = uri.getLastPathSegment();
            return invokeActor(actorName, methodName, queryToBundle(uri), args);

        } catch (ClassNotFoundException e) {
            throw new FunctionCallException(e);
        } catch (JSONException e) {
            throw new FunctionCallException(e);
        } catch (InvocationTargetException e) {
            throw new FunctionCallException(e);
        } catch (IllegalAccessException e) {
            throw new FunctionCallException(e);
        }
    }

    <T> T call(String name, boolean persistent) throws FunctionCallException {
        // Only the host selects the module; the path is ignored, and the query pairs become the
        // module's string bundle.
        try {
            DebugLogger.getInstance().debug("BoostBus", name);
            Uri uri = Uri.parse(name);
            String actorName = uri.getHost();
            return invokeModule(actorName, queryToBundle(uri), persistent);
        } catch (ClassNotFoundException e) {
            throw new FunctionCallException(e);
        } catch (IllegalAccessException e) {
            throw new FunctionCallException(e);
        } catch (InstantiationException e) {
            throw new FunctionCallException(e);
        }
    }

    // Persistent modules are cached by soft reference; otherwise a fresh instance is created and any cached one dropped.
    private <T> T invokeModule(String actorName, Bundle queryBundle, boolean isPersistent) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // An empty result, when no route matches, leaves Class.forName with an empty class name to
        // load.
        String moduleName = resolveActorName(actorName);
        IModuleInterface module;
        if (isPersistent) {
            SoftReference ref = this.persistentModules.get(moduleName);
            // A reference the collector has cleared is replaced like a missing one.
            module = ref == null ? null : (IModuleInterface) ref.get();
            if (module == null) {
                DebugLogger.getInstance().debug(this.getClass().getSimpleName(), "isPersistent is true and save object");
                // newInstance needs an accessible no-argument constructor; otherwise
                // InstantiationException or IllegalAccessException is thrown, and the caller wraps
                // it in FunctionCallException.
                module = (IModuleInterface) Class.forName(moduleName).newInstance();
                ref = new SoftReference(module);
                this.persistentModules.put(moduleName, ref);
            }
        } else {
            // A non-persistent call evicts any cached instance, so the next persistent call for
            // this module builds a new one.
            SoftReference ref = this.persistentModules.get(moduleName);
            if (ref != null) {
                DebugLogger.getInstance().debug(this.getClass().getSimpleName(), "isPersistent is false and remove object");
                this.persistentModules.remove(moduleName);
                ref.clear();
            }

            module = (IModuleInterface) Class.forName(moduleName).newInstance();
        }

        // The module gets its own copy of the entries, so changes it makes to its bundle don't
        // reach queryBundle.
        Bundle bundle = new Bundle();
        bundle.putAll(queryBundle);
        return (T) module.invoke(bundle);
    }

    // Query values fill the leading parameters (JSON objects/arrays parsed), the extra arguments fill the rest.
    private <T> T invokeActor(String actorName, String methodName, Bundle queryBundle, Object... parameters) throws ClassNotFoundException, JSONException, InvocationTargetException, IllegalAccessException {
        DebugLogger.getInstance().debug("BoostBus", "actorName is " + actorName + " methodName is " + methodName);
        Class cls;
        // When no route matches, actorName is loaded directly as a class name, and it must name an
        // interface passed through registerActor for the instance lookup below to succeed.
        // Otherwise the route target must be an @Actor name.
        String resolveActorName = resolveActorName(actorName);
        if (TextUtils.isEmpty(resolveActorName)) {
            cls = Class.forName(actorName);
        } else {
            cls = this.actorClasses.get(resolveActorName);
        }

        if (cls == null) {
            throw new ClassCastException("no actor for " + actorName);
        }
        WeakReference actorRef = this.actorInstances.get(cls);
        Object actorObject = actorRef == null ? null : actorRef.get();
        // An actor that was never registered, or was collected, yields null instead of an error.
        if (actorObject == null) {
            return null;
        }
        Method method = this.actorMethods.get(cls).get(methodName);
        Class[] parameterTypes = method.getParameterTypes();

        if (parameterTypes != null) {
            DebugLogger.getInstance().debug("BoostBus", "method types is " + parameterTypes.toString());
            int paramLength = parameterTypes.length;
            // Slots that neither query values nor args fill stay null, and invoke rejects null for
            // a primitive parameter.
            Object[] params = new Object[paramLength];
            int paramIndex = 0;
            // Positions follow the bundle's key iteration order, not parameter names; query keys
            // beyond the parameter count are ignored.
            Iterator keyIterator = queryBundle.keySet().iterator();


            while (keyIterator.hasNext() && paramIndex < paramLength) {
                String key = (String) keyIterator.next();
                // Protocol fields may hold numbers, booleans, Parcelables or lists; only strings
                // are parsed as JSON.
                Object raw = queryBundle.get(key);
                String s = raw instanceof String ? (String) raw : null;
                Object value = s != null ? parseJsonValue(s) : raw;
                if (value != null) {
                    params[paramIndex] = value;
                } else {
                    // Example: for "?id=7", "7" is neither a JSON object nor an array, so
                    // parseJsonValue returns null and the raw string is cast to the parameter
                    // type. The cast works for String or Object and throws ClassCastException for
                    // any other type, int included.
                    params[paramIndex] = parameterTypes[paramIndex].cast(s);
                }

                ++paramIndex;
            }


            int index;
            // Extra args fill the remaining slots in order; args beyond the parameter count are
            // dropped.
            for (index = 0; index < parameters.length && paramIndex < paramLength; ++paramIndex) {
                params[paramIndex] = parameters[index];
                ++index;
            }

            DebugLogger.getInstance().debug("BoostBus", "method types is " + params.toString());
            return (T) method.invoke(actorObject, params);

        }

        return null;
    }

    /**
     * Returns a JSONObject or JSONArray when the text parses as one, and null for any other JSON
     * value such as a number or quoted string. Malformed input such as an unclosed brace can throw
     * JSONException. The text is parsed twice, first by the tokener to learn its kind and then by
     * the constructor.
     */
    private Object parseJsonValue(String s) throws JSONException {
        Object json = new JSONTokener(s).nextValue();
        if (json instanceof JSONObject) {
            return new JSONObject(s);
        } else if (json instanceof JSONArray) {
            return new JSONArray(s);
        }
        return null;
    }

    // Returns an empty string when neither route map is usable or no route matches.
    private String resolveActorName(String url) {
        String actorName = "";
        if (!routeMap.isValid() && !this.fallbackRouteMap.isValid()) {
            DebugLogger.getInstance().error("BoostBus", "route map has some problem");
        } else {
            // The fallback map is asked first, so its entry overrides the main map's for the same
            // url; a matched route resolves to its target.
            RouteInfo routeInfo = this.fallbackRouteMap.getRouteInfo(url);
            if (routeInfo == null) {
                routeInfo = routeMap.getRouteInfo(url);
            }

            if (routeInfo != null) {
                actorName = routeInfo.target;
            }
        }

        return actorName;
    }

    private Bundle queryToBundle(Uri uri) {
        Iterator iterator = uri.getQueryParameterNames().iterator();

        Bundle bundle = new Bundle();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String value = uri.getQueryParameter(key);
            bundle.putString(key, value);
        }

        return bundle;
    }

    private boolean isActorInterface(Class<?> iface) {
        String path = iface.getName();
        return !path.startsWith("java.") && !path.startsWith("javax.") && !path.startsWith("android.") && iface.getAnnotation(Actor.class) != null;
    }

    // Copies public fields whose first annotation is @Parameter into a bundle.
    private Bundle collectParameters(Object obj, Class<?> cls) throws IllegalAccessException, IllegalArgumentException {
        // Types are matched exactly, so boxed numbers and other collections are skipped silently.
        // getFields also returns public fields inherited from superclasses.
        Bundle bundle = new Bundle();
        Field[] fields = cls.getFields();
        int fieldCounts = fields.length;
        for (int i = 0; i < fieldCounts; ++i) {
            Field f = fields[i];
            Annotation[] annotations = f.getAnnotations();
            if (annotations != null && annotations.length > 0) {
                Annotation anno = annotations[0];
                if (Parameter.class.isInstance(anno)) {
                    Class type = f.getType();
                    String name = f.getName();
                    // Integer.TYPE and the other TYPE constants are the primitive classes, so an
                    // Integer field does not match int here.
                    if (type == Integer.TYPE) {
                        bundle.putInt(name, f.getInt(obj));
                    } else if (type == Double.TYPE) {
                        bundle.putDouble(name, f.getDouble(obj));
                    } else if (type == Float.TYPE) {
                        bundle.putFloat(name, f.getFloat(obj));
                    } else if (type == Boolean.TYPE) {
                        bundle.putBoolean(name, f.getBoolean(obj));
                    } else if (type == Long.TYPE) {
                        bundle.putLong(name, f.getLong(obj));
                    } else if (type == String.class) {
                        bundle.putString(name, (String) f.get(obj));
                    } else if (type == Parcelable.class) {
                        bundle.putParcelable(name, (Parcelable) f.get(obj));
                    } else if (type == Serializable.class) {
                        bundle.putSerializable(name, (Serializable) f.get(obj));
                    } else if (type == ArrayList.class) {
                        Type genericType = f.getGenericType();
                        if (genericType instanceof ParameterizedType) {
                            ParameterizedType pt = (ParameterizedType) genericType;
                            Type[] atArr = pt.getActualTypeArguments();

                            // Each type argument that is a concrete class must implement
                            // Parcelable. For example, ArrayList<String> throws
                            // IllegalArgumentException, which callProtocol wraps in
                            // FunctionCallException; wildcard and type-variable arguments are not
                            // checked.
                            for (Type t : atArr) {
                                if (t instanceof Class && !Parcelable.class.isAssignableFrom((Class<?>) t)) {
                                    throw new IllegalArgumentException("list parameterizedTypes is not Parcelable");
                                }
                            }
                        }

                        bundle.putParcelableArrayList(name, (ArrayList) f.get(obj));
                    }
                }
            }
        }

        return bundle;
    }

    /**
     * These methods hand module objects and requests to the ServiceRegistry, which is separate
     * from the actor and module maps above.
     */
    public void register(Object module) {
        this.serviceRegistry.registerService(module);
    }

    public void unregister(Object module) {
        this.serviceRegistry.unregisterService(module);
    }

    public <T> void routeAsync(String name, Bundle bundle, ResultCallback<T> callback) {
        this.serviceRegistry.invokeService(name, bundle, callback);
    }

    public <T> T route(String name, Bundle bundle, Object... params) throws FunctionCallException {
        return this.serviceRegistry.invokeServiceSync(name, bundle);
    }

    public <T> void routeAsync(String name, Bundle bundle, ResultCallback<T> callback, Object... params) {
        this.serviceRegistry.invokeServiceAsync(name, bundle, callback);
    }

}
