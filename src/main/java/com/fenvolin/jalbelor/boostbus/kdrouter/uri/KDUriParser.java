/*
 * Turns a bridge URI into a router intent: the URI is parsed with its own scheme as the only
 * accepted scheme, the module or identifier picks an activity or service route, and any parameter
 * object becomes a Bundle of extras; a URI that does not parse or matches no case yields null.
 */
package com.fenvolin.jalbelor.boostbus.kdrouter.uri;

import android.net.Uri;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.router.KDRouter;
import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.uri.IRouterUriParser;
import com.fenvolin.jalbelor.base.util.JSONUtil;
import com.qualator.lib.wdjsbridge.core.Protocol;
import com.qualator.lib.wdjsbridge.model.ParamData;

public class KDUriParser implements IRouterUriParser {
    static Logger logger = new Logger("KDUriParser");
    @Override
    public RouteIntent parse(Uri uri) {
        ParamData paramData = Protocol.parseData(uri.toString(), new String[]{uri.getScheme()});
        if(paramData == null){
            return null;
        }
        RouteIntent intent;
        if("page".equals(paramData.module)){
            intent = KDRouter.activity(paramData.identifier, "kdbridge");
        }else if("service".equals(paramData.module)){
            intent = KDRouter.service(paramData.identifier, "kdbridge");
        }else if("openOuterLink".equals(paramData.identifier)){
            intent = KDRouter.service(paramData.identifier, "kdbridge");
        }else{
            logger.e("can not parse "+uri.toString());
            return null;
        }

        JSONObject jsonObject = null;
        // The parameter is turned back into text and parsed again as a JSON object; if no object
        // results, the intent is returned without extras.
        if(paramData.param != null){
            jsonObject = JSON.parseObject(paramData.param.toString());
        }
        if(jsonObject != null){
            Bundle bundle = JSONUtil.parseJsonToBundle(jsonObject);
            intent.putExtras(bundle);
        }
        return intent;
    }
}
