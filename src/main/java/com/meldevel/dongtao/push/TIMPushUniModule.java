/*
 * Bridges the Tencent TIM push SDK to uni-app JavaScript. The JS methods register, fetch the
 * registration ID or unregister, each turning its success and failure callbacks into one SDK
 * callback. A single SDK listener, guarded by listenerBound, forwards received, revoked and
 * clicked push events to the JS callback stored under the matching event name. Activity
 * destruction removes the listener and drops every stored callback.
 */
package com.meldevel.dongtao.push;

import android.content.Context;

import com.tencent.qcloud.tim.push.TIMPushCallback;
import com.tencent.qcloud.tim.push.TIMPushListener;
import com.tencent.qcloud.tim.push.TIMPushManager;
import com.tencent.qcloud.tim.push.TIMPushMessage;
import com.tencent.qcloud.tim.push.config.TIMPushConfig;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TIMPushUniModule extends UniModule {
  private static final String MESSAGE_RECEIVED = "message_received";
  private static final String MESSAGE_REVOKED = "message_revoked";
  private static final String NOTIFICATION_CLICKED = "notification_clicked";

  /**
   * Holds one callback per event name, so a later addPushListener with the same name replaces the
   * earlier callback.
   */
  private final Map<String, UniJSCallback> callbacks = new ConcurrentHashMap<>();
  private final TIMPushListener pushListener = new TIMPushListener() {
    @Override
    public void onRecvPushMessage(TIMPushMessage message) {
      Map<String, Object> payload = new HashMap<>();
      // The "data" key is present even when message is null, holding an empty string in that case.
      payload.put("data", message == null ? "" : message.getExt());
      if (message != null) {
        payload.put("messageId", message.getMessageID());
        payload.put("title", message.getTitle());
        payload.put("description", message.getDesc());
      }
      emit(MESSAGE_RECEIVED, payload);
    }

    @Override
    public void onRevokePushMessage(String messageId) {
      emit(MESSAGE_REVOKED, messageId);
    }

    @Override
    public void onNotificationClicked(String ext) {
      emit(NOTIFICATION_CLICKED, ext);
    }
  };

  /**
   * Lets bindListener skip a second add, and lets onActivityDestroy remove the listener only when
   * it was added.
   */
  private boolean listenerBound;

  @UniJSMethod(uiThread = true)
  public void registerPush(int sdkAppId, String appKey, UniJSCallback success, UniJSCallback failed) {
    Context context = mWXSDKInstance == null ? null : mWXSDKInstance.getContext();
    if (context == null) {
      // Fails before binding or registering, e.g. yielding {code: -1, message: "Android context
      // unavailable"} to the failure callback.
      invokeError(failed, -1, "Android context unavailable");
      return;
    }

    bindListener();
    TIMPushConfig.getInstance().setRunningPlatform(2L);
    TIMPushManager.getInstance().registerPush(
      context.getApplicationContext(),
      sdkAppId,
      appKey,
      callback(success, failed)
    );
  }

  @UniJSMethod(uiThread = false)
  public void getRegistrationID(UniJSCallback success, UniJSCallback failed) {
    TIMPushManager.getInstance().getRegistrationID(callback(success, failed));
  }

  @UniJSMethod(uiThread = true)
  public void addPushListener(String eventName, UniJSCallback callback) {
    // A null name or callback is ignored, leaving both the map and the listener unchanged.
    if (eventName == null || callback == null) {
      return;
    }
    callbacks.put(eventName, callback);
    bindListener();
  }

  @UniJSMethod(uiThread = false)
  public void unRegisterPush(UniJSCallback success, UniJSCallback failed) {
    TIMPushManager.getInstance().unRegisterPush(callback(success, failed));
  }

  @Override
  public void onActivityDestroy() {
    if (listenerBound) {
      TIMPushManager.getInstance().removePushListener(pushListener);
      listenerBound = false;
    }
    // After clearing, emit finds no callback for any event and does nothing.
    callbacks.clear();
    super.onActivityDestroy();
  }

  /**
   * Being synchronized, two concurrent callers cannot both see false and add the listener twice.
   */
  private synchronized void bindListener() {
    if (listenerBound) {
      return;
    }
    TIMPushManager.getInstance().addPushListener(pushListener);
    listenerBound = true;
  }

  private void emit(String eventName, Object payload) {
    UniJSCallback callback = callbacks.get(eventName);
    if (callback != null) {
      // Keeps the JS callback alive for repeated events, whereas the one-shot success and failure
      // callbacks use invoke.
      callback.invokeAndKeepAlive(payload);
    }
  }

  private TIMPushCallback<Object> callback(UniJSCallback success, UniJSCallback failed) {
    return new TIMPushCallback<Object>() {
      @Override
      public void onSuccess(Object result) {
        if (success != null) {
          // A null result reaches JS as an empty string.
          success.invoke(result == null ? "" : result);
        }
      }

      @Override
      public void onError(int errorCode, String message, Object extra) {
        // The extra argument is dropped; only the code and message reach JS.
        invokeError(failed, errorCode, message);
      }
    };
  }

  private void invokeError(UniJSCallback failed, int errorCode, String message) {
    if (failed == null) {
      return;
    }
    Map<String, Object> error = new HashMap<>();
    error.put("code", errorCode);
    // For example, code 6014 with a null message yields {code: 6014, message: ""}.
    error.put("message", message == null ? "" : message);
    failed.invoke(error);
  }
}
