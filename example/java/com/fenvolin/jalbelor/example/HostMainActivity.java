package com.fenvolin.jalbelor.example;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.fenvolin.jalbelor.boostbus.api.IBoostbusService;
import com.fenvolin.lib.router.KDRouter;
import com.qualator.boostbus.annotation.ServiceAlias;
import com.qualator.framework.Framework;
import com.qualator.framework.service.ILocalService;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's main page: it uses the module through the service the framework hands out and
 * through KDRouter, and prints what comes back.
 */
public class HostMainActivity extends FragmentActivity {
    /** Every line the host printed. */
    static final List<String> printed = new ArrayList<>();

    static void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /** A bridge service of the host: "price" answers a goods id with its price. */
    public static class PriceService implements ILocalService {
        @ServiceAlias(name = "price")
        public String price(Bundle params) {
            return "{\"goodsId\":\"" + params.getString("goodsId") + "\",\"price\":\"9.90\"}";
        }
    }

    private IBoostbusService boostbus() {
        return (IBoostbusService) Framework.service("boostbus_service");
    }

    void openGoodsPage() {
        Bundle extras = new Bundle();
        extras.putString("goodsId", "42");
        boostbus().openPage(this, "goods", extras);
    }

    void openWebPage() {
        KDRouter.uri("https://m.shop.example/item?id=42").action(this);
    }

    void callPriceService() {
        boostbus().registerBridgeServiceSubscriber(new PriceService());
        Bundle params = new Bundle();
        params.putString("goodsId", "42");
        boostbus().callService("price", params, "cb1", new IBoostbusService.JSBridgeCallback() {
            @Override
            public void onSuccess(String callbackId, String result) {
                print("bridge " + callbackId + " ok " + result);
            }

            @Override
            public void onError(String callbackId, int code, String msg) {
                print("bridge " + callbackId + " error " + code + " " + msg);
            }
        });
    }

    /** The open page handles a message; with a callback, the callback gets the pages instead. */
    void messageGoodsPage() {
        boostbus().sendMessageToPage("goods", new Intent("refresh"));
        boostbus().sendMessageToPage("goods", new Intent("ping"), (pages, data) ->
                print("message " + data.getAction() + " reached " + pages.get(0).getClass().getSimpleName()));
    }
}
