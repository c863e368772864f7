package com.solrivia.ads.adapter.applovin;

/**
 * Mediation success timing for AppLovin: when {@link SolriviaMediationAdapter#FLAG_APPLOVIN_OPTIMISTIC_LOAD} is on,
 * {@code onAdLoaded} is reported after the bid; when off, after the creative has loaded.
 */
final class OptimisticMediationLoad {

    private OptimisticMediationLoad() {
    }

    /**
     * Trimmed and case-insensitive: " On " and "YES" enable. Null or any other value disables.
     */
    static boolean isFlagEnabled(String flagValue) {
        if (flagValue == null) {
            return false;
        }
        final String normalized = flagValue.trim().toLowerCase();
        return "1".equals(normalized)
                || "true".equals(normalized)
                || "yes".equals(normalized)
                || "on".equals(normalized);
    }

    /**
     * For a given flag value, exactly one of these two runs the runnable.
     */
    static void onBidSuccess(boolean optimistic, Runnable runnable) {
        if (optimistic) {
            runnable.run();
        }
    }

    static void onCreativeLoaded(boolean optimistic, Runnable runnable) {
        if (!optimistic) {
            runnable.run();
        }
    }
}
