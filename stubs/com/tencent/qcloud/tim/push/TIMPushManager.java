// Stand-in for Tencent's TIMPush SDK: registers this device with the push server, keeps its
// registration ID and hands the server's events (see TIMPushServer) to the listeners.
package com.tencent.qcloud.tim.push;

import android.content.Context;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class TIMPushManager {
  private static final TIMPushManager INSTANCE = new TIMPushManager();

  final Set<TIMPushListener> listeners = new CopyOnWriteArraySet<>();
  private volatile String registrationID;

  public static TIMPushManager getInstance() {
    return INSTANCE;
  }

  /**
   * This stub answers before returning and makes no network call, while the real SDK registers
   * with Tencent's push service and answers later.
   */
  public void registerPush(Context context, int sdkAppId, String appKey, TIMPushCallback<Object> callback) {
    if (context == null || sdkAppId <= 0 || appKey == null || appKey.isEmpty()) {
      callback.onError(1, "context, sdkAppId and appKey are required", null);
      return;
    }
    registrationID = UUID.randomUUID().toString();
    callback.onSuccess(null);
  }

  public void getRegistrationID(TIMPushCallback<Object> callback) {
    String id = registrationID;
    if (id == null) {
      callback.onError(2, "push is not registered", null);
    } else {
      callback.onSuccess(id);
    }
  }

  public void unRegisterPush(TIMPushCallback<Object> callback) {
    registrationID = null;
    callback.onSuccess(null);
  }

  public void addPushListener(TIMPushListener listener) {
    listeners.add(listener);
  }

  public void removePushListener(TIMPushListener listener) {
    listeners.remove(listener);
  }
}
