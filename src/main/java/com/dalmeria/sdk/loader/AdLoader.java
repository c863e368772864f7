/*
 * Drives a single ad load. startLoad builds an AdHttpRequest with this loader as its
 * RequestListener. The request either goes over the network or has a payload from the AdRequest
 * fed straight into its response handling, and a LoadTimeoutTask may be armed on the main handler.
 * The network callbacks turn server status codes and network exception codes into AdLoadError
 * values, and a usable status-1 response is handed to the subclass through createRequest. Outcomes
 * end in onSuccess, onFailure or onLoadError: each cancels the pending timer, reports an event
 * through EventReporter and notifies the AdLoadCallback. Every callback first checks the shared
 * AdLoadState for the load_timeout mark and drops its work once it is set.
 */
package com.dalmeria.sdk.loader;

import android.content.Context;
import android.text.TextUtils;

import com.dalmeria.sdk.AdError;
import com.dalmeria.sdk.AdLoadCallback;
import com.dalmeria.sdk.AdRequest;
import com.dalmeria.sdk.RequestTypes;
import com.dalmeria.sdk.ad.BaseAd;
import com.dalmeria.sdk.config.SdkConfig;
import com.dalmeria.sdk.core.AdLoadError;
import com.dalmeria.sdk.core.AdResponse;
import com.dalmeria.sdk.core.ExtendedRequest;
import com.dalmeria.sdk.error.NetException;
import com.dalmeria.sdk.error.ResponseCodeException;
import com.dalmeria.sdk.model.AdData;
import com.dalmeria.sdk.model.AdResponseMessage;
import com.dalmeria.sdk.model.EventInfo;
import com.dalmeria.sdk.model.EventInfoBuilder;
import com.dalmeria.sdk.model.EventType;
import com.dalmeria.sdk.model.LoadSettings;
import com.dalmeria.sdk.model.RequestStats;
import com.dalmeria.sdk.model.RequestStatsBuilder;
import com.dalmeria.sdk.model.ResponseEvent;
import com.dalmeria.sdk.model.ResponseStats;
import com.dalmeria.sdk.model.ResponseStatsBuilder;
import com.dalmeria.sdk.model.TimeoutSettings;
import com.dalmeria.sdk.net.NetworkClient;
import com.dalmeria.sdk.proto.Messages;
import com.dalmeria.sdk.proto.ResponseMessage;
import com.dalmeria.sdk.reload.ReloadAdLoader;
import com.dalmeria.sdk.reload.ReloadableRequest;
import com.dalmeria.sdk.report.EventBuilders;
import com.dalmeria.sdk.report.ResponseDispatcher;
import com.dalmeria.sdk.request.AdHttpRequest;
import com.dalmeria.sdk.request.BaseRequest;
import com.dalmeria.sdk.request.RequestListener;
import com.dalmeria.sdk.response.HttpResponse;
import com.dalmeria.sdk.stats.EventReporter;
import com.dalmeria.sdk.thread.MainHandler;
import com.dalmeria.sdk.url.UrlManager;
import com.dalmeria.sdk.util.StringUtils;

import java.io.ByteArrayInputStream;

public abstract class AdLoader implements RequestListener
{
    /**
     * Timer runnable posted by startLoad. The first of onFailure, onLoadError or onSuccess removes
     * it from MainHandler and clears it, so a still-pending timer does not fire after a result.
     */
    public LoadTimeoutTask timeoutTask;
    public final Context context;
    public final UrlManager cacheManager;
    public final ResponseDispatcher responseDispatcher;
    public final EventReporter eventReporter;
    public final NetworkClient httpClient;
    public final SdkConfig config;
    /**
     * Passed to AdHttpRequest; this is separate from delayMillis, which drives the loader-level
     * timer.
     */
    public final long timeoutMillis;
    public final AdLoadState state;
    public final AdRequest request;
    public final AdLoadCallback listener;
    /**
     * Delay in milliseconds for the load timer, taken from remote settings; zero means startLoad
     * arms no timer.
     */
    public final int delayMillis;

    public AdLoader(Context context, UrlManager cacheManager, ResponseDispatcher responseDispatcher,
             EventReporter eventReporter, NetworkClient httpClient, SdkConfig config, long timeoutMillis,
             AdLoadState adState, AdRequest request, AdLoadCallback loadCallback) {
        this.context = context;
        this.cacheManager = cacheManager;
        this.responseDispatcher = responseDispatcher;
        this.eventReporter = eventReporter;
        this.httpClient = httpClient;
        this.config = config;
        this.timeoutMillis = timeoutMillis;
        this.state = adState;
        this.request = request;
        this.listener = loadCallback;

        // Load timeout from the remote settings
        LoadSettings loadSettings = config.remote.current.get();
        // If the remote settings have no timeout, loadConfig stays null and the delay is 0. If
        // they report one but the field is null, TimeoutSettings.DEFAULT is used.
        TimeoutSettings loadConfig;
        if (loadSettings.hasTimeout()) {
            loadConfig = loadSettings.timeout;
            if (loadConfig == null) {
                loadConfig = TimeoutSettings.DEFAULT;
            }
        } else {
            loadConfig = null;
        }
        int delay = 0;
        if (loadConfig != null) {
            delay = loadConfig.millis;
        }
        // Negative values are clamped, so a millis of -5 becomes delayMillis 0 and disables the
        // timer.
        this.delayMillis = delay > 0 ? delay : 0;
    }

    public abstract BaseAd buildResponse();

    /**
     * Called from onNetResponse only after a status-1 response passes the placement and ad-type
     * checks. A non-null error is passed to onFailure; a null return ends onNetResponse with no
     * callback from it.
     */
    public abstract AdLoadError createRequest(AdResponse adResponse, long timestamp);

    /**
     * Copies the identity fields into a new AdLoadState and records copy→original in the shared
     * origins map. It then copies the event list as it is now, so events added to state later are
     * not in the copy. Each collection is touched under its own lock.
     */
    public final AdLoadState snapshotState() {
        AdLoadState copy = new AdLoadState(state.requestId, state.unitId, state.placementId, state.adType, state.extras);
        synchronized (state.origins) {
            state.origins.put(copy, state);
        }
        synchronized (state.events) {
            copy.events.addAll(state.events);
        }

        return copy;
    }

    /**
     * The default is no tag. A subclass may return one for the format; it becomes AdResponse.tag
     * and, if non-empty, the tag of the AD_REQUEST event.
     */
    public String getPayloadTag(String format) {
        return null;
    }

    public final void startLoad() {
        // Construct a new network request instance
        AdHttpRequest httpRequest = new AdHttpRequest(context, state.placementId, state.adType, state.getFormat(),
                this.config, timeoutMillis, this.request, this);

        // Attach network components
        httpRequest.setDispatcher(responseDispatcher);
        httpRequest.setReporter(eventReporter);

        // Payload requests are answered from the request payload instead of the network
        if (RequestTypes.isPayloadRequest(httpRequest.adRequest)) {
            String payload = null;
            AdRequest requestInfo = httpRequest.adRequest;
            if (requestInfo != null) {
                payload = requestInfo.getPayload();
            }

            // A null or empty payload is reported to the request's listener as a NetException with
            // code 800. onNetError maps that code to PAYLOAD_RESPONSE_ERROR for payload requests.
            if (TextUtils.isEmpty(payload)) {
                NetException exception = new NetException(800, "empty payload");
                httpRequest.getUrl();
                exception.getMessage();
                RequestListener requestListener = httpRequest.listener;
                if (requestListener != null) {
                    requestListener.onNetError(httpRequest.startTime, exception);
                }
            } else {
                // The payload is wrapped in an HttpResponse with an empty byte array, and its
                // bytes are passed separately as the body stream to handleResponse, so no network
                // I/O takes place.
                HttpResponse response = new HttpResponse(httpRequest.requestId, httpRequest.getUrl(), httpRequest.startTime, new byte[0]);
                ByteArrayInputStream body = new ByteArrayInputStream(StringUtils.toBytes(payload));
                httpRequest.handleResponse(response, body);
            }
        } else {
            httpRequest.execute();
        }

        // Configure request timeout timer
        // There is no timer when the delay is 0 or the loader is a ReloadAdLoader.
        if (delayMillis > 0 && !(this instanceof ReloadAdLoader)) {
            LoadTimeoutTask task = new LoadTimeoutTask(this);
            this.timeoutTask = task;
            // LoadTimeoutTask holds this loader; the result methods remove it from the same
            // handler by reference.
            MainHandler.HANDLER.postDelayed(task, delayMillis);
        }
    }

    /**
     * The net_req_start mark set here is the boundary between queueTime and networkTime in the
     * AD_REQUEST stats.
     */
    @Override // RequestListener
    public final void onRequestStarted(BaseRequest request) {
        // Abort processing if the ad request timed out.
        if (state.isMarked("load_timeout")) return;

        // Record start timestamp
        state.mark("net_req_start", true);
    }

    @Override // RequestListener
    public final void onNetResponse(long startMillis, BaseRequest request, ResponseMessage response) {
        // The cast assumes the request delivers AdResponseMessage instances; any other type throws
        // ClassCastException.
        AdResponseMessage message = (AdResponseMessage) response;

        // Abort processing if the ad request timed out.
        if (state.isMarked("load_timeout")) return;

        AdLoadError error;
        AdResponse adResponse;

        // Status 1 is a fill and 2 is no fill. Codes 100–103 and 110–112 keep the server's own
        // code and message. Codes 104, 105 and 130–133 break out to the final onLoadError as
        // REQUEST_REFUSED. Anything else becomes UNKNOWN_STATUS.
        switch (message.status) {
            case 1:
                // Extract parsed ad response
                if (message.hasAd()) {
                    AdData adData = message.ad;
                    if (adData == null) {
                        // hasAd can be true while the field is null; DEFAULT stands in so
                        // adResponse is never built from null data.
                        adData = AdData.DEFAULT;
                    }

                    adResponse = new AdResponse(adData, getPayloadTag(state.getFormat()));
                } else {
                    adResponse = null;
                }

                // Validate placement matching for requests requiring payload
                if (RequestTypes.isPayloadRequest(this.request)) {
                    String placementId = "";
                    if (adResponse != null) {
                        placementId = adResponse.data.getPlacementId();
                    }

                    if (!TextUtils.equals(placementId, state.placementId)) {
                        onLoadError(AdLoadError.PLACEMENT_MISMATCH);
                        return;
                    }
                }

                // Record network stats if not timed out
                if (!state.isMarked("load_timeout")) {
                    state.mark("net_req_end", true);
                    boolean extended = this.request instanceof ExtendedRequest;

                    boolean reloaded;
                    if (extended) {
                        reloaded = ((ReloadableRequest) this.request).reloaded;
                    } else {
                        reloaded = false;
                    }

                    // Mode 1 is an ordinary load and mode 3 a reloaded ExtendedRequest;
                    // onLoadError applies the same rule.
                    int requestMode = 1;
                    if (reloaded) {
                        requestMode = 3;
                    }

                    // Store request event
                    EventInfoBuilder builder = EventBuilders.newEventInfo(state, adResponse, null);

                    if (adResponse != null && !TextUtils.isEmpty(adResponse.tag)) {
                        builder.tag = adResponse.tag;
                        builder.onChanged();
                    }

                    builder.requestMode = requestMode;
                    builder.onChanged();
                    EventInfo eventInfo = builder.build();
                    EventType eventType = EventType.AD_REQUEST;
                    RequestStatsBuilder statsBuilder = RequestStats.DEFAULT.toBuilder();
                    statsBuilder.result = 1;
                    statsBuilder.onChanged();
                    // Each value is the elapsed time between the two named marks, cast to int.
                    // totalTime spans start to net_req_end, queueTime start to net_req_start, and
                    // networkTime net_req_start to net_req_end.
                    statsBuilder.totalTime = (int) state.elapsed("start", "net_req_end");
                    statsBuilder.onChanged();
                    statsBuilder.queueTime = (int) state.elapsed("start", "net_req_start");
                    statsBuilder.onChanged();
                    statsBuilder.networkTime = (int) state.elapsed("net_req_start", "net_req_end");
                    statsBuilder.onChanged();
                    int reloadCount = 0;
                    if (extended) {
                        reloadCount = ((ReloadableRequest) this.request).reloadCount;
                    }

                    statsBuilder.reloadCount = reloadCount;
                    statsBuilder.onChanged();
                    RequestStats stats = statsBuilder.build();
                    // Incomplete stats throw instead of being reported, so a failure here also
                    // skips the empty-response and ad-type checks below.
                    if (!stats.isInitialized()) {
                        throw Messages.newUninitializedException(stats);
                    }

                    eventReporter.report(eventInfo, eventType, stats);
                }

                // Handle empty or invalid response
                if (adResponse == null) {
                    // From here on, failures go through onFailure, which reports a load failure
                    // with the response, rather than onLoadError, which reports a request failure.
                    onFailure(null, null, AdLoadError.EMPTY_RESPONSE);
                    return;
                }

                // Response does not match the requested ad type
                if (adResponse.data.getAdType() != state.adType) {
                    onFailure(null, adResponse, AdLoadError.AD_TYPE_MISMATCH);
                    return;
                }

                error = createRequest(adResponse, message.timestamp);

                // Report the error returned by the subclass, if any
                if (error != null) {
                    onFailure(null, adResponse, error);
                }
                return;

            case 2:
                onLoadError(AdLoadError.NO_FILL);
                return;
            case 100:
            case 101:
            case 102:
            case 103:
                onLoadError(new AdLoadError(message.status, message.getErrorMessage()));
                return;
            case 104:
            case 105:
                error = AdLoadError.REQUEST_REFUSED;
                break;
            default:
                switch (message.status) {
                    case 110:
                    case 111:
                    case 112:
                        onLoadError(new AdLoadError(message.status, message.getErrorMessage()));
                        return;
                    default:
                        switch (message.status) {
                            case 130:
                            case 131:
                            case 132:
                            case 133:
                                error = AdLoadError.REQUEST_REFUSED;
                                break;
                            default:
                                onLoadError(AdLoadError.UNKNOWN_STATUS);
                                return;
                        }
                }
        }

        // Reached only by the break cases, so error is always REQUEST_REFUSED here.
        onLoadError(error);
    }

    @Override // RequestListener
    public final void onNetError(long startMillis, NetException exception) {
        // Abort processing if the ad request timed out.
        if (state.isMarked("load_timeout")) return;

        // The timeout codes 701 and 702 are tested before the ResponseCodeException check, so such
        // an exception carrying 701 counts as a timeout (20030). The message stays "No ad fill"
        // except for codes 800 and 900.
        int netCode = exception.code;
        int code;
        String message = "No ad fill";
        String description;

        if (netCode == 701 || netCode == 702) {
            code = 20030;
            description = "net timeout, " + exception.getMessage();
        } else if (exception instanceof ResponseCodeException) {
            description = "invalid response code, net_code=" + exception.code + ", net_msg" + exception.getMessage();
            code = 20031;
        } else {
            switch (netCode) {
                case 700:
                    description = "net connectivity error, message=" + exception.getMessage();
                    code = 20032;
                    break;
                case 800:
                    AdLoadError error;
                    // Code 800 takes its code, message and description from a predefined error,
                    // and appends the exception message to the description.
                    if (RequestTypes.isPayloadRequest(this.request)) {
                        error = AdLoadError.PAYLOAD_RESPONSE_ERROR;
                    } else {
                        error = AdLoadError.RESPONSE_ERROR;
                    }
                    code = error.code;
                    message = error.message;
                    description = error.description + ", " + exception.getMessage();
                    break;
                case 900:
                    code = 20035;
                    message = "Load failed because of coppa restriction";
                    description = exception.getMessage();
                    break;
                default:
                    description = "common net error, net_code" + exception.code + ", net_msg" + exception.getMessage();
                    code = 20034;
                    break;
            }
        }

        onLoadError(new AdLoadError(message, code, description));
    }


    /**
     * The timer is removed before the timeout check, so a late failure still clears timeoutTask.
     * ad_filled is marked false before the failure event and the user callback.
     */
    public final void onFailure(BaseAd ad, AdResponse adResponse, AdError error) {
        LoadTimeoutTask task = this.timeoutTask;
        if (task != null) {
            MainHandler.HANDLER.removeCallbacks(task);
            this.timeoutTask = null;
        }

        // Abort processing if the ad request timed out.
        if (state.isMarked("load_timeout")) return;

        // Update state.
        state.mark("ad_filled", false);

        // Store request failure event
        eventReporter.reportLoadFailure(this.state, ad, adResponse, error);

        // Delegate to user
        listener.onAdLoadError(error);
    }

    /**
     * Like onFailure, this cancels the timer first. It then closes net_req_end and reports a
     * request-level failure carrying the payload flag and request mode.
     */
    public final void onLoadError(AdLoadError error) {
        LoadTimeoutTask task = this.timeoutTask;
        if (task != null) {
            MainHandler.HANDLER.removeCallbacks(task);
            this.timeoutTask = null;
        }

        // Abort processing if the ad request timed out.
        if (state.isMarked("load_timeout")) return;

        // Record network stats
        this.state.mark("net_req_end", false);

        boolean payloadRequest = RequestTypes.isPayloadRequest(request);

        boolean reloaded;
        int requestMode = 1;
        if (request instanceof ExtendedRequest) {
            reloaded = ((ReloadableRequest) request).reloaded;
        } else {
            reloaded = false;
        }

        if (reloaded) {
            requestMode = 3;
        }

        // Store error request event
        eventReporter.reportRequestFailure(state, payloadRequest, requestMode, error, this.request);
        // Delegate to user
        listener.onAdLoadError(error);
    }

    /**
     * The order is mark ad_filled, dispatch AD_RESPONSE, report AD_RESPONSE_CALLBACK, then call
     * onAdLoaded. If the stats fail their initialization check, the dispatch has already happened
     * but the listener is never called.
     */
    public final void onSuccess(BaseAd response) {

        LoadTimeoutTask task = this.timeoutTask;
        if (task != null) {
            MainHandler.HANDLER.removeCallbacks(task);
            this.timeoutTask = null;
        }

        // Abort processing if the ad request timed out.
        if (state.isMarked("load_timeout")) return;

        // Update state.
        state.mark("ad_filled", true);

        // Broadcast ad response
        responseDispatcher.dispatch(response, ResponseEvent.AD_RESPONSE, response.getLoadState().timeOf("ad_filled"));

        // Store response callback event
        ResponseStatsBuilder statsBuilder = EventReporter.newResponseStats(state, response);

        statsBuilder.result = 1;
        statsBuilder.onChanged();

        // Event info comes from the ad's own load state and response, while the stats builder is
        // seeded from this loader's state.
        EventInfo eventInfo = EventBuilders.newEventInfo(response.getLoadState(), response.getResponse(), response.getExtras()).build();
        EventType eventType = EventType.AD_RESPONSE_CALLBACK;
        ResponseStats stats = statsBuilder.build();

        if (!stats.isInitialized()) {
            throw Messages.newUninitializedException(stats);
        } else {
            // Store response callback event
            eventReporter.report(eventInfo, eventType, stats);

            // Delegate to user
            this.listener.onAdLoaded(response);
            return;
        }
    }
}
