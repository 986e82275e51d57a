// Stand-in for the uni-app runtime: a JavaScript callback handed to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
  /** Calls the JavaScript function once; the runtime then releases it. */
  void invoke(Object data);

  /** Calls the JavaScript function and keeps it for later calls. */
  void invokeAndKeepAlive(Object data);
}
