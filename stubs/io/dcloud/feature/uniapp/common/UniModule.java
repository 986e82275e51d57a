// Stand-in for the uni-app runtime: the base class of a module that JavaScript loads.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
  /** Set by the host before JavaScript calls the module. */
  public UniSDKInstance mWXSDKInstance;

  /** Called by the host when the page's activity is destroyed. */
  public void onActivityDestroy() {
  }
}
