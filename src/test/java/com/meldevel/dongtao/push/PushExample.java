/*
 * Drives TIMPushUniModule as the uni-app host would, under Robolectric. It attaches a page
 * instance, registers, asks for the registration ID and listens to three push events, then has the
 * stub push server send, revoke and click before it unregisters and destroys. sdkAppId and appKey
 * come from system properties; with the defaults 0 and an empty key, registerPush reaches its
 * failed callback, as the tests show for sdkAppId 0.
 */
package com.meldevel.dongtao.push;

import com.tencent.qcloud.tim.push.TIMPushMessage;
import com.tencent.qcloud.tim.push.TIMPushServer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does the uni-app host's part and prints what JavaScript would receive. */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
  @Test
  public void run() {
    TIMPushUniModule module = new TIMPushUniModule();
    // Must come before registerPush, which takes its context from this instance; the tests show
    // that a missing instance answers code -1.
    module.mWXSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
    module.registerPush(Integer.getInteger("sdkAppId", 0), System.getProperty("appKey", ""),
        print("registerPush success"), print("registerPush failed"));
    module.getRegistrationID(print("getRegistrationID success"), print("getRegistrationID failed"));
    for (String event : new String[] {"message_received", "message_revoked", "notification_clicked"}) {
      module.addPushListener(event, print(event));
    }
    TIMPushServer.sendMessage(new TIMPushMessage("msg-1", "Hello", "A push message", "{\"page\":\"home\"}"));
    TIMPushServer.revokeMessage("msg-1");
    TIMPushServer.clickNotification("{\"page\":\"home\"}");
    module.unRegisterPush(print("unRegisterPush success"), print("unRegisterPush failed"));
    module.onActivityDestroy();
  }

  private static UniJSCallback print(String name) {
    return new UniJSCallback() {
      @Override
      public void invoke(Object data) {
        System.out.println(name + ": " + data);
      }

      @Override
      public void invokeAndKeepAlive(Object data) {
        invoke(data);
      }
    };
  }
}
