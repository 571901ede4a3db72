// Stand-in for the plug-in framework's reflection helpers: asset managers over plug-in archives,
// built through AssetManager's hidden constructor and addAssetPath.
package com.qualator.framework.hack;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.webkit.WebView;

import java.lang.reflect.Method;

public class ReflectUtil {

    /**
     * A new, empty asset manager, or null when it can't be made.
     */
    public static AssetManager createAssetManager() {
        try {
            return AssetManager.class.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds each path; the cookie of a path that failed is 0.
     */
    public static int[] addAssetPaths(AssetManager assets, String[] paths) {
        int[] cookies = new int[paths.length];
        try {
            Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            addAssetPath.setAccessible(true);
            for (int i = 0; i < paths.length; i++) {
                cookies[i] = (Integer) addAssetPath.invoke(assets, paths[i]);
            }
        } catch (Exception e) {
            return null;
        }
        return cookies;
    }

    /**
     * Adds the archive of the system WebView, when there is one, so pages in plug-ins can use its
     * resources.
     */
    public static void addChromeResourcesPath(AssetManager assets) {
        PackageInfo webView = WebView.getCurrentWebViewPackage();
        if (webView != null && webView.applicationInfo != null) {
            addAssetPaths(assets, new String[]{webView.applicationInfo.sourceDir});
        }
    }
}
