package com.fenvolin.jalbelor.boostbus.kdrouter.interceptor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenvolin.lib.design.widget.dialog.TextAlertDialog;
import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.fenvolin.lib.router.KDRouter;
import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.interceptor.IRouteInterceptor;
import com.fenvolin.jalbelor.base.util.WDWebPageHelper;
import com.fenvolin.jalbelor.boostbus.api.IPageService;
import com.fenvolin.jalbelor.build.WDBuild;
import com.fenvolin.jalbelor.library.base.R;
import com.qualator.framework.Framework;

import java.util.HashMap;

/**
 * Screens web-page routes by their "url" extra before they open. If the intent is not flagged
 * isExternSafe and WDWebPageHelper rejects the URL, a confirmation dialog is posted to the main
 * thread and the original route is stopped. If the user confirms, the same intent is sent to
 * WebViewExternalPage instead. The static getters return jump URLs that depend on whether WDBuild
 * reports the test environment.
 */
public class WebViewInterceptor implements IRouteInterceptor {
    private static Logger logger = LoggerFactory.getLogger("WebViewInterceptor");

    private static HashMap<String, String> mUrlIPMap = new HashMap<>();
    private static final String KEY_URL = "url";
    private static final String KEY_SAFE_FLAG = "isExternSafe";
    private static final String[] SAFE_HOST = new String[]{"pocket.example", "shop.example", "vshop.example","short.example"};
    private static final String EXTERNAL_WEB_PAGE = "WebViewExternalPage";
    private static final int INVALID_FLAGS = -1;

    Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean onIntercept(final Context context, final RouteIntent intent) {
        final String url = intent.getStringExtra(KEY_URL);
        // With no url there is nothing to check, so the route goes ahead unchanged.
        if(TextUtils.isEmpty(url)) {
            logger.e("params' url should not be null");
            return false;
        }

        //如果H5标志isExternSafe为false，且scheme不为安全域名，则弹出安全提示框。
        if(!intent.getBooleanExtra(KEY_SAFE_FLAG, false) && !WDWebPageHelper.isSafeUrl(url)) {
            // Posting to the main looper builds the dialog on the UI thread, whichever thread runs
            // the interceptor.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        IPageService pageService = (IPageService) Framework.service("page_service");
                        // The dialog is attached to the top activity from page_service, because
                        // the passed context need not be an Activity. Any failure here is only
                        // printed, so the page never opens even though true was already returned.
                        new TextAlertDialog.Builder(pageService.getTopActivity())
                                .setTitle(url)
                                .setMessage(R.string.web_warn_load_external_url)
                                .setNegativeButton(R.string.web_cancel_load_url, null)
                                .setPositiveButton(R.string.web_continue_load_url, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming reopens the page through the external-page
                                        // route with the original intent and context. Cancelling
                                        // just closes the dialog.
                                        KDRouter.activity(EXTERNAL_WEB_PAGE)
                                                .action(context, intent);
                                    }
                                }).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // True is returned at once, before the user answers, so the original route never runs.
            return true;
        }
        return false;
    }

    @Override
    public boolean onIntercept(String contextName, String routeName) {
        return false;
    }

    public static String get_VSHOP_JUMPH5_WEB() {
        // The environment name is compared case-insensitively. Any value other than the test
        // environment gets the production address.
        if (WDBuild.WD_TEST_ENV.equalsIgnoreCase(WDBuild.getEnv())) {
            return "http://test.m.shop.example/pb/jump/p_v3.do";
        }
        return "https://public.api.shop.example/pb/jump/p_v3.do";
    }

    /**
     * 客户站存在风险
     */
    public static String get_VSHOP_RISK_JUMP_H5() {
        // The URL ends in "query=", so callers append the query value directly.
        if (WDBuild.WD_TEST_ENV.equalsIgnoreCase(WDBuild.getEnv())) {
            return "https://thor.daily.shop.example/vcfront/maskDomain/1.0?query=";
        }
        return "https://thor.shop.example/vcfront/maskDomain/1.0?query=";
    }
}
