/*
 * Checks what each JavaScript callback of TIMPushUniModule receives, both when the stub SDK
 * answers and when the stub server fires events. TIMPushManager is a static singleton, so its
 * registration ID and listeners outlive a test. setUp therefore attaches a fresh page instance and
 * unregisters, and tearDown calls onActivityDestroy so that later events stop reaching this test's
 * recorders. Failures reach failed as a map with code and message, and empty successes arrive as
 * an empty string.
 */
package com.meldevel.dongtao.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.qcloud.tim.push.TIMPushMessage;
import com.tencent.qcloud.tim.push.TIMPushServer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TIMPushUniModuleTest {
  /** Like the runtime, a callback answers no more once it was invoked without keep-alive. */
  private static final class Recorder implements UniJSCallback {
    final List<Object> values = new ArrayList<>();
    private boolean released;

    /**
     * Records through invokeAndKeepAlive and only then marks itself released, so the first invoke
     * is kept and every later call is dropped; a listener answered with invoke would log just its
     * first event.
     */
    @Override
    public void invoke(Object data) {
      invokeAndKeepAlive(data);
      released = true;
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
      if (!released) {
        values.add(data);
      }
    }
  }

  private final TIMPushUniModule module = new TIMPushUniModule();
  private final Recorder success = new Recorder();
  private final Recorder failed = new Recorder();

  @Before
  public void setUp() {
    module.mWXSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
    // Clears any registration ID an earlier test left in the singleton; null callbacks must be
    // accepted here.
    module.unRegisterPush(null, null);
  }

  @After
  public void tearDown() {
    module.onActivityDestroy();
  }

  @Test
  public void registerPushAnswersSuccessWithEmptyResult() {
    module.registerPush(1400000001, "app-key", success, failed);

    assertEquals(List.of(""), success.values);
    assertTrue(failed.values.isEmpty());
  }

  @Test
  public void registerPushWithoutContextFailsWithoutCallingSdk() {
    Recorder noInstance = new Recorder();
    Recorder unregistered = new Recorder();
    // A null context fails with -1, which the module reports itself, since the SDK's own check
    // uses code 1. An absent instance also gives -1. The code 2 from getRegistrationID then shows
    // that neither call registered with the SDK.
    module.mWXSDKInstance = new UniSDKInstance(null);
    module.registerPush(1400000001, "app-key", success, failed);
    module.mWXSDKInstance = null;
    module.registerPush(1400000001, "app-key", success, noInstance);
    module.getRegistrationID(success, unregistered);

    assertTrue(success.values.isEmpty());
    assertEquals(-1, ((Map<?, ?>) failed.values.get(0)).get("code"));
    assertEquals(-1, ((Map<?, ?>) noInstance.values.get(0)).get("code"));
    assertEquals(2, ((Map<?, ?>) unregistered.values.get(0)).get("code"));
  }

  @Test
  public void sdkErrorReachesFailedAsCodeAndMessage() {
    // sdkAppId 0 fails the SDK's own check, and its code and message pass through unchanged.
    module.registerPush(0, "app-key", success, failed);

    Map<?, ?> error = (Map<?, ?>) failed.values.get(0);
    assertEquals(1, error.get("code"));
    assertEquals("context, sdkAppId and appKey are required", error.get("message"));
    assertTrue(success.values.isEmpty());
  }

  @Test
  public void getRegistrationIdAnswersTheRegisteredId() {
    module.registerPush(1400000001, "app-key", null, null);
    module.getRegistrationID(success, failed);
    Recorder again = new Recorder();
    module.getRegistrationID(again, failed);

    // The stub makes a new random ID for each registration, so a non-empty value that repeats on
    // the second call is the one the SDK holds.
    String id = (String) success.values.get(0);
    assertTrue(id.length() > 0);
    assertEquals(List.of(id), again.values);
    assertTrue(failed.values.isEmpty());
  }

  @Test
  public void unRegisterPushForgetsTheRegistration() {
    module.registerPush(1400000001, "app-key", null, null);
    module.unRegisterPush(success, failed);
    Recorder afterwards = new Recorder();
    module.getRegistrationID(afterwards, failed);

    assertEquals(List.of(""), success.values);
    assertTrue(afterwards.values.isEmpty());
    // unRegisterPush answers an empty string; the SDK then holds no ID, so getRegistrationID fails
    // with code 2 into the shared failed recorder.
    assertEquals(2, ((Map<?, ?>) failed.values.get(0)).get("code"));
  }

  @Test
  public void pushEventsReachTheirCallbackEveryTime() {
    Recorder received = new Recorder();
    Recorder revoked = new Recorder();
    Recorder clicked = new Recorder();
    // A null event name or null callback must be ignored without throwing. Two messages reaching
    // one Recorder shows that events are delivered with invokeAndKeepAlive.
    module.addPushListener(null, received);
    module.addPushListener("message_received", null);
    module.addPushListener("message_received", received);
    module.addPushListener("message_revoked", revoked);
    module.addPushListener("notification_clicked", clicked);

    TIMPushServer.sendMessage(new TIMPushMessage("m1", "Title", "Body", "{\"page\":1}"));
    TIMPushServer.sendMessage(new TIMPushMessage("m2", "Title 2", "Body 2", "ext2"));
    TIMPushServer.revokeMessage("m1");
    TIMPushServer.clickNotification("ext2");

    // A message becomes a map holding its ext as data, messageId, title, and desc as description.
    assertEquals(Map.of("data", "{\"page\":1}", "messageId", "m1", "title", "Title",
        "description", "Body"), received.values.get(0));
    assertEquals("m2", ((Map<?, ?>) received.values.get(1)).get("messageId"));
    assertEquals(List.of("m1"), revoked.values);
    assertEquals(List.of("ext2"), clicked.values);
  }

  @Test
  public void nullMessageGivesEmptyDataAlone() {
    Recorder received = new Recorder();
    module.addPushListener("message_received", received);

    TIMPushServer.sendMessage(null);

    // A null message still fires the event, with only an empty data entry.
    assertEquals(List.of(Map.of("data", "")), received.values);
  }

  @Test
  public void secondListenerForAnEventReplacesTheFirst() {
    Recorder first = new Recorder();
    Recorder second = new Recorder();
    module.addPushListener("message_revoked", first);
    module.addPushListener("message_revoked", second);

    TIMPushServer.revokeMessage("m1");

    assertTrue(first.values.isEmpty());
    assertEquals(List.of("m1"), second.values);
  }

  @Test
  public void activityDestroyDropsCallbacksUntilListenerIsAddedAgain() {
    Recorder old = new Recorder();
    module.addPushListener("notification_clicked", old);
    // The click sent after destroy reaches no one; adding a listener again restores delivery.
    module.onActivityDestroy();
    TIMPushServer.clickNotification("lost");
    Recorder renewed = new Recorder();
    module.addPushListener("notification_clicked", renewed);
    TIMPushServer.clickNotification("ext");

    assertTrue(old.values.isEmpty());
    assertEquals(List.of("ext"), renewed.values);
  }
}
