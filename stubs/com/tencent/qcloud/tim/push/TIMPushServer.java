// Stand-in for Tencent's push server, used only by the example and tests: sends a message, a
// revoke and a notification click to this device's listeners.
package com.tencent.qcloud.tim.push;

public final class TIMPushServer {
  private TIMPushServer() {
  }

  public static void sendMessage(TIMPushMessage message) {
    for (TIMPushListener listener : TIMPushManager.getInstance().listeners) {
      listener.onRecvPushMessage(message);
    }
  }

  public static void revokeMessage(String messageID) {
    for (TIMPushListener listener : TIMPushManager.getInstance().listeners) {
      listener.onRevokePushMessage(messageID);
    }
  }

  public static void clickNotification(String ext) {
    for (TIMPushListener listener : TIMPushManager.getInstance().listeners) {
      listener.onNotificationClicked(ext);
    }
  }
}
