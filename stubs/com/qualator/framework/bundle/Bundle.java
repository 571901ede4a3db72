// Stand-in for the plug-in framework's loaded bundle (a plug-in module and its archive).
package com.qualator.framework.bundle;

public class Bundle {
    public final PluginInfo mPluginInfo;

    public Bundle(PluginInfo pluginInfo) {
        mPluginInfo = pluginInfo;
    }
}
