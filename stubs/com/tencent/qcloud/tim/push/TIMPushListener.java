// Stand-in for Tencent's TIMPush SDK: receives what the push server sends to this device.
package com.tencent.qcloud.tim.push;

public interface TIMPushListener {
  void onRecvPushMessage(TIMPushMessage message);

  void onRevokePushMessage(String messageID);

  void onNotificationClicked(String ext);
}
