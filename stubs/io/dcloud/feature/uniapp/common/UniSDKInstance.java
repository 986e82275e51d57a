// Stand-in for the uni-app runtime: the page instance that the host hands to each module.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
  private final Context context;

  public UniSDKInstance(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}
