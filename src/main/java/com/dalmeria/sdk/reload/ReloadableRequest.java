package com.dalmeria.sdk.reload;

import com.dalmeria.sdk.AdRequest;
import com.dalmeria.sdk.MediationInfo;
import com.dalmeria.sdk.core.ExtendedRequest;

/** A request made again for the same slot: whether it is a reload, and how many came before. */
public class ReloadableRequest extends AdRequest implements ExtendedRequest {
    public final boolean reloaded;
    public final int reloadCount;

    public ReloadableRequest(int type, String payload, MediationInfo mediationInfo, int reloadCount) {
        super(type, payload, mediationInfo);
        this.reloaded = reloadCount > 0;
        this.reloadCount = reloadCount;
    }
}
