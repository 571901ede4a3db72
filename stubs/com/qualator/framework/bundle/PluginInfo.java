// Stand-in for the plug-in framework's plug-in description: package, archive (apk/zip) and activities.
package com.qualator.framework.bundle;

import android.content.pm.ActivityInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PluginInfo {
    public final String packageName;
    /** Path of the plug-in archive; its assets are read when hasResource is set. */
    public final String archiveFilePath;
    public final boolean hasResource;
    private final List<ActivityInfo> activitys = new ArrayList<>();

    public PluginInfo(String packageName, String archiveFilePath, boolean hasResource) {
        this.packageName = packageName;
        this.archiveFilePath = archiveFilePath;
        this.hasResource = hasResource;
    }

    /**
     * The plug-in's activities, filled by whoever loads it; empty when nobody has.
     */
    public Collection<ActivityInfo> getActivitys() {
        return activitys;
    }
}
