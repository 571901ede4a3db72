/*
 * Builds one routing request as a mutable, chainable value: each setter changes this instance and
 * returns it, so a call such as KDRouter.uri(...).action(this) can configure and send it in one
 * expression. The action overloads pass this object itself to KDRouter.action. The extras bundle
 * is created only when something is put into it, so getExtras stays null for an intent that has
 * none. State set before one send, such as a request code, stays set if the same intent is sent
 * again.
 */
package com.fenvolin.lib.router;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fenvolin.lib.router.callback.ICallback;
import com.fenvolin.lib.router.route.Route;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A request for one route: its name, scheme and type (0 activity, 1 service), with the extras,
 * flags, request code, transition anims and callback that the handler uses. RouteCenter sets the
 * resolved route before the callbacks run.
 */
public class RouteIntent {

    /**
     * Set in the constructor along with the scheme and type; copy never replaces any of them.
     */
    private final String mRouteName;

    private final String mScheme;

    private final int mRouteType;

    /**
     * Null until setRoute is called, and toString prints it as null before then.
     */
    private Route mRoute;

    /**
     * Only stored and returned here; copy does not carry it over.
     */
    private boolean mDirect;

    /**
     * Stays null until skipSchemes is first called.
     */
    private ArrayList<String> mSkipSchemes;

    private ICallback mCallback;

    private Bundle mExtras;

    private int mFlags;

    /**
     * -1 is a plain start with no result expected.
     */
    private int mRequestCode = -1;

    private int mEnterAnim;

    private int mExitAnim;

    private boolean mPendingFinish;

    public RouteIntent(String routeName, int routeType) {
        this(routeName, null, routeType);
    }

    public RouteIntent(String routeName, String scheme, int routeType) {
        mRouteName = routeName;
        mScheme = scheme;
        mRouteType = routeType;
    }

    public String getRouteName() {
        return mRouteName;
    }

    public String getScheme() {
        return mScheme;
    }

    public int getRouteType() {
        return mRouteType;
    }

    public Route getRoute() {
        return mRoute;
    }

    public void setRoute(Route route) {
        mRoute = route;
    }

    public boolean isDirect() {
        return mDirect;
    }

    public RouteIntent setDirect(boolean direct) {
        mDirect = direct;
        return this;
    }

    public ArrayList<String> getSkipSchemes() {
        return mSkipSchemes;
    }

    /**
     * Schemes that dispatch passes over in the priority list.
     */
    public RouteIntent skipSchemes(String... schemes) {
        // Each call appends to the schemes already held, so duplicates are kept.
        if (mSkipSchemes == null) {
            mSkipSchemes = new ArrayList<>();
        }
        Collections.addAll(mSkipSchemes, schemes);
        return this;
    }

    public ICallback getCallback() {
        return mCallback;
    }

    public RouteIntent setCallback(ICallback callback) {
        mCallback = callback;
        return this;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    /**
     * Every put path creates the bundle through here, so getExtras stays null until the first put.
     */
    private Bundle extras() {
        if (mExtras == null) {
            mExtras = new Bundle();
        }
        return mExtras;
    }

    public RouteIntent putExtras(Bundle extras) {
        // A null bundle is ignored and does not create empty extras.
        if (extras != null) {
            extras().putAll(extras);
        }
        return this;
    }

    public RouteIntent putExtra(String key, String value) {
        extras().putString(key, value);
        return this;
    }

    public RouteIntent putExtra(String key, Serializable value) {
        extras().putSerializable(key, value);
        return this;
    }

    public String getStringExtra(String key) {
        // With no extras held, any key reads as null.
        return mExtras == null ? null : mExtras.getString(key);
    }

    public boolean getBooleanExtra(String key, boolean defaultValue) {
        // With no extras held, the caller's default is returned for any key.
        return mExtras == null ? defaultValue : mExtras.getBoolean(key, defaultValue);
    }

    public int getFlags() {
        return mFlags;
    }

    public RouteIntent setFlags(int flags) {
        mFlags = flags;
        return this;
    }

    public RouteIntent addFlags(int flags) {
        // ORs into the current flags, where setFlags replaces them; for example flags 0x1 followed
        // by addFlags(0x4) gives 0x5.
        mFlags |= flags;
        return this;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public RouteIntent setRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    public int getEnterAnim() {
        return mEnterAnim;
    }

    public int getExitAnim() {
        return mExitAnim;
    }

    public RouteIntent setAnim(int enterAnim, int exitAnim) {
        mEnterAnim = enterAnim;
        mExitAnim = exitAnim;
        return this;
    }

    public boolean isPendingFinish() {
        return mPendingFinish;
    }

    /**
     * With this set, the launcher finishes once the handler has run.
     */
    public RouteIntent setPendingFinish(boolean pendingFinish) {
        mPendingFinish = pendingFinish;
        return this;
    }

    /**
     * Takes the extras, flags, request code, anims, pending finish and callback of another
     * intent, keeping this one's name, scheme and type.
     */
    public RouteIntent copy(RouteIntent from) {
        // Merges the source's extras into this intent's bundle instead of replacing it: keys
        // already put here survive, except those the source also has, where the source's value
        // wins.
        putExtras(from.mExtras);
        mFlags = from.mFlags;
        mRequestCode = from.mRequestCode;
        mEnterAnim = from.mEnterAnim;
        mExitAnim = from.mExitAnim;
        mPendingFinish = from.mPendingFinish;
        // Both intents now share the same callback object. The route, the direct flag and the skip
        // schemes are not copied.
        mCallback = from.mCallback;
        return this;
    }

    public void action(Context context) {
        KDRouter.action(context, this);
    }

    public void action(Context context, int requestCode) {
        // The request code is written into this intent before it is sent, so it stays set if the
        // intent is reused.
        setRequestCode(requestCode).action(context);
    }

    public void action(Context context, RouteIntent from) {
        // Overwrites this intent's flags, request code, anims, pending finish and callback with
        // the source's values before sending.
        copy(from).action(context);
    }

    public void action(Fragment fragment) {
        KDRouter.action(fragment, this);
    }

    public void action(Fragment fragment, int requestCode) {
        setRequestCode(requestCode).action(fragment);
    }

    @Override
    public String toString() {
        return "RouteIntent{" +
                "mRouteName='" + mRouteName + '\'' +
                ", mScheme='" + mScheme + '\'' +
                ", mRouteType=" + mRouteType +
                ", mRoute=" + mRoute +
                '}';
    }
}
