// Stand-in for Tencent's TIMPush SDK: the answer to one SDK call.
package com.tencent.qcloud.tim.push;

public interface TIMPushCallback<T> {
  void onSuccess(T data);

  void onError(int errorCode, String errorMessage, T data);
}
