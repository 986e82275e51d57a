// Stand-in for Tencent's TIMPush SDK: settings that the app gives before it registers.
package com.tencent.qcloud.tim.push.config;

public class TIMPushConfig {
  private static final TIMPushConfig INSTANCE = new TIMPushConfig();
  private volatile long runningPlatform;

  public static TIMPushConfig getInstance() {
    return INSTANCE;
  }

  public void setRunningPlatform(long platform) {
    runningPlatform = platform;
  }
}
