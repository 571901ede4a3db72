package com.qualator.boostbus.routecenter;

import android.content.Intent;

/**
 * @Description:消息通信handler
 */
public interface IMessageHandler {

    /**
     * @Description: handle action
     * @param message 消息对象
     */
    void handleMessage(Intent message);
}
