/*
 * Builds tracking URL templates for an ad. createAll turns raw UrlEntry items into instances of a
 * caller-chosen subclass through create, which accepts only HTTPS URLs and calls a five-argument
 * constructor reflectively. The stored URL is trimmed and its braces are percent-encoded.
 * withReplacements substitutes values for keys listed in params and passes the result back through
 * create with the same runtime class, so the HTTPS check and the encoding apply again.
 */
package com.dalmeria.sdk.url;

import android.webkit.URLUtil;

import com.dalmeria.sdk.ad.AdSettings;
import com.dalmeria.sdk.ad.BaseAd;
import com.dalmeria.sdk.ad.TrackableAd;
import com.dalmeria.sdk.model.UrlEntry;
import com.dalmeria.sdk.proto.ByteData;
import com.dalmeria.sdk.util.ListUtils;
import com.dalmeria.sdk.util.StringUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class UrlTemplate {

    public int retryCount;
    public final BaseAd request;
    /**
     * Keys allowed in withReplacements. They are matched against the encoded URL, so a placeholder
     * written as {ID} must be listed as %7BID%7D.
     */
    public final List params;
    public final String label;
    public final String url;
    public final AdSettings settings;

    public UrlTemplate(final BaseAd request, final String url,
                       final String label, final List params, final AdSettings settings) {
        this.request = request;
        String encodedUrl = url;
        // A null or empty URL is stored unchanged. Otherwise "?id={ID}" is stored as
        // "?id=%7BID%7D".
        if (!StringUtils.isEmpty(url)) {
            // Percent-encode the braces around placeholders
            encodedUrl = url.trim();
            encodedUrl = encodedUrl.replace("{", "%7B").replace("}", "%7D");
        }
        this.url = encodedUrl;
        this.label = label;
        this.params = params;
        this.settings = settings;
    }

    public static UrlTemplate create(final BaseAd ad, final String url, final String label, final List params, final AdSettings settings, final Class clazz) {
        // Only HTTPS URLs are accepted
        if (!URLUtil.isHttpsUrl(url)) {
            return null;
        }
        try {
            // The class must declare exactly this signature; setAccessible lets private
            // constructors work. Any failure, including an exception thrown by the constructor,
            // yields null.
            final Constructor declaredConstructor = clazz.getDeclaredConstructor(BaseAd.class, String.class, String.class, List.class, AdSettings.class);
            declaredConstructor.setAccessible(true);
            return (UrlTemplate)declaredConstructor.newInstance(ad, url, label, params, settings);
        }
        catch (Throwable t) {
            return null;
        }
    }

    public static ArrayList createAll(final TrackableAd ad, final List entries, final AdSettings settings, final Class clazz) {
        final ArrayList<UrlTemplate> templates = new ArrayList<UrlTemplate>();
        // A null or empty list gives an empty, never null, result. Null entries and rejected URLs
        // are skipped, so the result may be shorter than entries.
        if (ListUtils.isEmpty(entries)) {
            return templates;
        }
        for (final UrlEntry entry : (List<UrlEntry>) entries) {
            if (entry == null) {
                continue;
            }
            List entryParams = entry.params;
            if (entryParams != null) {
                entryParams = Collections.unmodifiableList(entryParams);
            }
            // Byte values are decoded once and stored back as strings
            Object entryUrl = entry.url;
            // Fields may hold ByteData. The decoded UTF-8 string is written back into the entry,
            // so later reads of the same entry get a String.
            if (!(entryUrl instanceof String)) {
                entryUrl = ((ByteData) entryUrl).toUtf8();
                entry.url = entryUrl;
            }
            Object entryLabel = entry.label;
            if (!(entryLabel instanceof String)) {
                entryLabel = ((ByteData) entryLabel).toUtf8();
                entry.label = entryLabel;
            }
            final UrlTemplate template = create(ad, (String) entryUrl, (String) entryLabel, entryParams, settings, clazz);
            if (template != null) {
                templates.add(template);
            }
        }
        return templates;
    }

    public final UrlTemplate withReplacements(final HashMap replacements) {
        String result = this.url;
        // Only keys listed in params are replaced
        if (!replacements.isEmpty() && !ListUtils.isEmpty(this.params)) {
            for (final Map.Entry entry : (Set<Map.Entry>) replacements.entrySet()) {
                final String key = (String) entry.getKey();
                final String value = (String) entry.getValue();
                if (this.params.contains(key)) {
                    result = result.replace(key, value);
                }
            }
        }
        // Returns null if the substituted URL is no longer HTTPS. Braces in substituted values are
        // encoded by the constructor.
        return create(this.request, result, this.label, this.params, this.settings, this.getClass());
    }
}
