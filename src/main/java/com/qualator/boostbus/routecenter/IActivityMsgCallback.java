package com.qualator.boostbus.routecenter;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * @Description: Activity消息返回callback
 */
public interface IActivityMsgCallback {
    /**
     * @Description: 消息接收后回调，携带接收消息的Activity列表
     * @param activityList Activity对象列表
     * @param data 消息对象
     */
    void onReceiveMessage(List<Activity> activityList, Intent data);
}
