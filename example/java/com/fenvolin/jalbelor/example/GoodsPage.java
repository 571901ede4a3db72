package com.fenvolin.jalbelor.example;

import android.app.Activity;
import android.content.Intent;

import com.qualator.boostbus.routecenter.IMessageHandler;

/** A host page with the alias "goods" (PAGE_ALIAS meta-data in the manifest); it takes page messages. */
public class GoodsPage extends Activity implements IMessageHandler {
    @Override
    public void handleMessage(Intent message) {
        HostMainActivity.print("GoodsPage got message " + message.getAction());
    }
}
