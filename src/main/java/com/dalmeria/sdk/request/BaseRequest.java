/*
 * Runs one HTTP POST per request and routes the outcome. execute reports the start, builds the URL
 * and body on the calling thread, and hands the post to NetworkClient's submit. If the post throws
 * a NetException, fail posts onNetError to the main handler. If it succeeds, the subclass's
 * handleResponse gets the bytes twice over: inside an HttpResponse and as a stream over the same
 * array.
 */
package com.dalmeria.sdk.request;

import com.dalmeria.sdk.error.NetException;
import com.dalmeria.sdk.net.NetworkClient;
import com.dalmeria.sdk.report.ResponseDispatcher;
import com.dalmeria.sdk.response.HttpResponse;
import com.dalmeria.sdk.stats.EventReporter;
import com.dalmeria.sdk.thread.MainHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.UUID;

/** A request to the ad server: posted off the main thread, its outcome handed to the listener on it. */
public abstract class BaseRequest {
    public final String requestId = UUID.randomUUID().toString();
    /**
     * Taken at construction, not in execute, so any wait before execute counts toward the elapsed
     * time that onNetError and HttpResponse carry.
     */
    public final long startTime = System.currentTimeMillis();
    public final RequestListener listener;
    protected final long timeoutMillis;
    protected ResponseDispatcher dispatcher;
    protected EventReporter reporter;

    protected BaseRequest(long timeoutMillis, RequestListener listener) {
        this.timeoutMillis = timeoutMillis;
        this.listener = listener;
    }

    public void setDispatcher(ResponseDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setReporter(EventReporter reporter) {
        this.reporter = reporter;
    }

    public abstract String getUrl();

    protected abstract byte[] body();

    /** Reads the response body and hands the listener its message or an 800 NetException. */
    public abstract void handleResponse(HttpResponse response, InputStream body);

    public void execute() {
        // Started is reported on the calling thread, before anything is submitted.
        if (listener != null) listener.onRequestStarted(this);
        final String url = getUrl();
        // URL and body are built here rather than inside the task, so subclasses compute them on
        // the caller's thread and the task only captures the results.
        final byte[] body = body();
        NetworkClient.get().submit(() -> {
            byte[] bytes;
            try {
                bytes = NetworkClient.get().post(url, body, (int) timeoutMillis);
            } catch (NetException e) {
                fail(e);
                // Returning here keeps handleResponse from running without bytes.
                return;
            }
            // handleResponse runs on the submitted task's thread, not the main thread.
            handleResponse(new HttpResponse(requestId, url, startTime, bytes), new ByteArrayInputStream(bytes));
        });
    }

    protected final void fail(NetException e) {
        // With no listener the error is dropped.
        if (listener != null) MainHandler.HANDLER.post(() -> listener.onNetError(startTime, e));
    }
}
