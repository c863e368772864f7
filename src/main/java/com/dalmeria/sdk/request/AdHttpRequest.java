/*
 * Builds and sends one ad request for a placement, then parses the answer for the listener.
 * execute first checks COPPA consent; body serializes ids, consents and mediation info as JSON;
 * handleResponse reads the stream, parses an AdResponseMessage and posts it through MainHandler.
 * Read and parse failures go to fail instead.
 */
package com.dalmeria.sdk.request;

import android.content.Context;

import com.dalmeria.sdk.AdRequest;
import com.dalmeria.sdk.Consent;
import com.dalmeria.sdk.DalmeriaSDK;
import com.dalmeria.sdk.MediationInfo;
import com.dalmeria.sdk.config.SdkConfig;
import com.dalmeria.sdk.error.NetException;
import com.dalmeria.sdk.model.AdResponseMessage;
import com.dalmeria.sdk.response.HttpResponse;
import com.dalmeria.sdk.thread.MainHandler;
import com.dalmeria.sdk.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The ad request of a load: posts {endpoint}/ad, answered by an AdResponseMessage. */
public class AdHttpRequest extends BaseRequest {
    private final Context context;
    private final String placementId;
    private final int adType;
    private final String format;
    private final SdkConfig config;
    /**
     * May be null; body then sends no mediation object.
     */
    public final AdRequest adRequest;

    public AdHttpRequest(Context context, String placementId, int adType, String format, SdkConfig config,
                         long timeoutMillis, AdRequest adRequest, RequestListener listener) {
        super(timeoutMillis, listener);
        this.context = context;
        this.placementId = placementId;
        this.adType = adType;
        this.format = format;
        this.config = config;
        this.adRequest = adRequest;
    }

    @Override
    public String getUrl() {
        return config.endpoint + "/ad";
    }

    /** A child-directed user (COPPA consent false) gets no ad request: NetException 900. */
    @Override
    public void execute() {
        // Only an explicit false blocks the request; a null (unset) or true consent lets it go
        // through.
        if (Boolean.FALSE.equals(DalmeriaSDK.getUserConsent(context, Consent.COPPA))) {
            fail(new NetException(900, "user is child-directed"));
            return;
        }
        super.execute();
    }

    @Override
    protected byte[] body() {
        try {
            JSONObject json = new JSONObject().put("requestId", requestId).put("appId", config.appId)
                    .put("placementId", placementId).put("adType", adType).put("format", format);
            for (Consent consent : Consent.values()) {
                // Each consent becomes a lowercase key, for example COPPA becomes "coppa"; putOpt
                // skips a null value, so an unset consent is left out.
                json.putOpt(consent.name().toLowerCase(Locale.ROOT), DalmeriaSDK.getUserConsent(context, consent));
            }
            MediationInfo mediation = adRequest == null ? null : adRequest.mediationInfo;
            if (mediation != null) {
                json.put("mediation", new JSONObject().put("name", mediation.name)
                        .put("sdkVersion", mediation.sdkVersion).put("adapterVersion", mediation.adapterVersion));
            }
            return StringUtils.toBytes(json.toString());
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, since body declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handleResponse(HttpResponse response, InputStream body) {
        AdResponseMessage message;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads the whole body into memory in 8192-byte chunks before parsing it as UTF-8
            // JSON.
            for (int n; (n = body.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            message = AdResponseMessage.parseFrom(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // A broken stream and invalid JSON, such as a missing status, both become NetException
            // 800, and the method returns without posting anything.
            fail(new NetException(800, "unreadable response: " + e.getMessage()));
            return;
        }
        // The listener runs later on the handler's thread rather than the reading thread, and gets
        // the response's start time; with no listener the parsed message is dropped.
        if (listener != null) MainHandler.HANDLER.post(() -> listener.onNetResponse(response.startTime, this, message));
    }
}
