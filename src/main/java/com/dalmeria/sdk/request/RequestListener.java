package com.dalmeria.sdk.request;

import com.dalmeria.sdk.error.NetException;
import com.dalmeria.sdk.proto.ResponseMessage;

/** Hears how a request goes; called on the main thread. */
public interface RequestListener {
    void onRequestStarted(BaseRequest request);

    void onNetResponse(long startMillis, BaseRequest request, ResponseMessage response);

    void onNetError(long startMillis, NetException exception);
}
