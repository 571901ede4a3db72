/*
 * Test page that records what the module pushes into it: the alias set through IBaseActivity and
 * every message handed to handleMessage, kept in arrival order in the messages list for tests to
 * read.
 */
package com.fenvolin.jalbelor.boostbus;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.fenvolin.jalbelor.base.ui.activity.IBaseActivity;
import com.qualator.boostbus.routecenter.IMessageHandler;

import java.util.ArrayList;
import java.util.List;

/** A host page with the aliases OrderPage and OrderList (manifest meta-data). */
public class OrderActivity extends FragmentActivity implements IBaseActivity, IMessageHandler {
    String alias;
    final List<Intent> messages = new ArrayList<>();

    @Override
    public void setCurPageAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getCurPageAlias() {
        return alias;
    }

    @Override
    public void handleMessage(Intent message) {
        messages.add(message);
    }
}
