/*
 * Passes a DalmeriaAd and its ShowListener from start to the new activity through a static map,
 * keyed by a random UUID carried in the intent; neither object is put in the intent itself.
 * onCreate takes the entry out and builds the creative view with a close control on top, then
 * reports shown. onDestroy reports the reward, for rewarded ads, and then closed. It reports at
 * most once, because it clears listener afterwards.
 */
package com.dalmeria.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Shows a fullscreen DalmeriaAd with a close button; closing a rewarded ad grants the reward. */
public class AdActivity extends Activity {
    private static final String EXTRA_SHOW = "dalmeria_show";
    /**
     * Entries are removed only in onCreate, so each key can start at most one displayed ad.
     */
    private static final Map<String, Object[]> PENDING = new ConcurrentHashMap<>();

    private DalmeriaAd ad;
    private DalmeriaAd.ShowListener listener;

    static void start(Activity activity, DalmeriaAd ad, DalmeriaAd.ShowListener listener) {
        String key = UUID.randomUUID().toString();
        PENDING.put(key, new Object[]{ad, listener});
        activity.startActivity(new Intent(activity, AdActivity.class).putExtra(EXTRA_SHOW, key));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // String.valueOf turns a missing extra into "null", which matches no key. Such an
        // activity, or one whose entry was already taken, finishes at once with listener null, so
        // onDestroy reports nothing.
        Object[] pending = PENDING.remove(String.valueOf(getIntent().getStringExtra(EXTRA_SHOW)));
        if (pending == null) {
            finish();
            return;
        }
        ad = (DalmeriaAd) pending[0];
        listener = (DalmeriaAd.ShowListener) pending[1];
        FrameLayout root = new FrameLayout(this);
        // Clicks on links in the creative go straight to the listener's onAdClicked.
        root.addView(ad.createView(this, listener::onAdClicked), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(this);
        close.setText("\u2715");
        close.setTextSize(24);
        close.setPadding(24, 24, 24, 24);
        close.setOnClickListener(v -> finish());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
        listener.onAdShown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // listener is null when onCreate found no entry, or after the first report.
        if (listener == null) return;
        // The reward is reported before the close, so a listener sees the reward first.
        if (ad.isRewarded()) listener.onUserRewarded();
        listener.onAdClosed();
        listener = null;
    }
}
