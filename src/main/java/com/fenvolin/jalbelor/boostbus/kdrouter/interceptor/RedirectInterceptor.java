/*
 * Replaces a route with another target read from remote app config, then launches that target.
 * First it looks for a block under router/downgrade/<app version>. If that block has an entry for
 * this route, the entry either forces the redirect ("downgrade" is "1") or redirects only when a
 * whitelist matches: shop id, then Android release, then device model. If the version block is
 * empty, router/<routeName> gives the replacement URI instead. The chosen target is launched with
 * the original intent, and true stops the original route.
 */
package com.fenvolin.jalbelor.boostbus.kdrouter.interceptor;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvolin.android.lib.wdutils.WDAppUtils;
import com.fenvolin.lib.appconfig.AppConfigAgent;
import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.fenvolin.lib.router.KDRouter;
import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.interceptor.IRouteInterceptor;
import com.fenvolin.lib.router.route.Component;
import com.fenvolin.lib.router.route.Route;
import com.fenvolin.jalbelor.framework.SharedStorage;
import com.qualator.framework.Framework;

public class RedirectInterceptor implements IRouteInterceptor {

	private static Logger logger = LoggerFactory.getLogger("RedirectInterceptor");
	@Override
	public boolean onIntercept(String uriStr, String className) {
		// The string overload never intercepts.
		return false;
	}

	@Override
	public boolean onIntercept(Context context, RouteIntent intent) {
		String routeName = intent.getRouteName();
		boolean result = false;

		RouteIntent interceptedRoute = null;
		//先查看是否降级到h5页面
		String key4Version = "";
		String downgrade = "";
		JSONObject downgradeConfig = null;
		String version4Downgrade = WDAppUtils.getAppVersion(Framework.appContext());
		if (!TextUtils.isEmpty(version4Downgrade)) {
			// Dots become underscores to form the config key, so "5.8.1" becomes "5_8_1". An empty
			// app version leaves downgrade empty, so the plain router/<routeName> lookup is used.
			key4Version = version4Downgrade.replace(".", "_");

			logger.d("key4Version--" + key4Version);
			downgrade = AppConfigAgent.getConfigParams(Framework.appContext(), new String[]{"router", "downgrade", key4Version});
		}
		// A non-empty version block with no entry for this route does not fall back to
		// router/<routeName>, so nothing is redirected.
		if (!TextUtils.isEmpty(downgrade)) {
			logger.d("downgrade--" + downgrade);
			JSONObject object = JSON.parseObject(downgrade);
			if (object != null&&object.size()>0) {
				downgradeConfig = object.getJSONObject(routeName);
				if(downgradeConfig!=null&&!downgradeConfig.isEmpty()) {
					String url = downgradeConfig.getString("url");
					String downGradeStr = downgradeConfig.getString("downgrade");
					logger.d("downgrade--" + downGradeStr);
					logger.d("downgrade--url==" + url);
					if ("1".equals(downGradeStr)) {
						interceptedRoute = getInterceptRouteIntent(url);
					} else {
						//继续判断白名单机制
						//判断 shopId，如果命中白名单，继续判断
						try {
							JSONArray shopIds = downgradeConfig.getJSONArray("shop_id");
							JSONArray systemVersions = downgradeConfig.getJSONArray("os_version");
							JSONArray phoneModels = downgradeConfig.getJSONArray("device_brand");

							// Only the first non-empty list is checked. If shop_id is present but
							// does not match, os_version and device_brand are never consulted.
							if (shopIds != null && shopIds.size() > 0) {
								// If no shop id is stored, "" is used, and it matches only a list
								// that contains "".
								String shopId = SharedStorage.getSharedStorage(SharedStorage.ModuleName.ACCOUNT).getString("sp_key_unit_account_shopId", "");
								boolean isMate = isHitRule(shopId, shopIds);
								if (isMate) {
									logger.d("downgrade--命中shopId==" + shopId);
									interceptedRoute = getInterceptRouteIntent(url);
								}
							} else if (systemVersions != null && systemVersions.size() > 0) {
								String systemVersionStr = android.os.Build.VERSION.RELEASE;
								boolean isMate = isHitRule(systemVersionStr, systemVersions);
								if (isMate) {
									logger.d("downgrade--命中Android版本==" + systemVersionStr);
									interceptedRoute = getInterceptRouteIntent(url);
								}
							} else if (phoneModels != null && phoneModels.size() > 0) {
								String models = android.os.Build.MODEL;
								boolean isMate = isHitRule(models, phoneModels);
								if (isMate) {
									logger.d("downgrade--命中设备品牌==" + models);
									interceptedRoute = getInterceptRouteIntent(url);
								}
							} else {
								logger.e("downgrade--未命中任何规则");
							}
						} catch (Exception e) {
							logger.e(e.getMessage());
						}
					}
				}
			}

		} else {
			//获取降级后的路由名称
			String interceptStr =
					AppConfigAgent.getConfigParams(Framework.appContext(), new String[]{"router", routeName});
			interceptedRoute = getInterceptRouteIntent(interceptStr);
		}
		// A target with the same route name and scheme as the incoming intent is launched only
		// when the original route is a Component whose own scheme differs from the target's.
		// Otherwise the method returns false and the original route goes on.
		if (interceptedRoute != null && (routeName.equals(interceptedRoute.getRouteName()) && interceptedRoute.getScheme().equals(intent.getScheme()))) {
			Route route = intent.getRoute();
			if (route instanceof Component) {
				if (!((Component) route).getScheme().equals(interceptedRoute.getScheme())) {
					interceptedRoute.copy(intent).action(context);
					result =  true;
				}
			}
		} else if (interceptedRoute != null) {
			interceptedRoute.copy(intent).action(context);
			result =  true;
		}
		return result;
	}

	/**
	 * Matching is exact and case-sensitive on each element's string form. An empty array never
	 * matches.
	 */
	private boolean isHitRule(String distParam, JSONArray array4Param) {
		boolean isMate = false;
		for (int i = 0; i < array4Param.size(); i++) {
			String str4Param = array4Param.getString(i);
			if (distParam.equals(str4Param)) {
				isMate = true;
				break;
			}
		}
		return isMate;
	}

	private RouteIntent getInterceptRouteIntent(String interceptStr) {
		RouteIntent interceptedRoute = null;
		// A null or empty config value gives null, which means no redirect.
		if (!TextUtils.isEmpty(interceptStr)) {
			interceptedRoute = KDRouter.uri(interceptStr, true);
		}
		return interceptedRoute;
	}
}
