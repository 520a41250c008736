// Stand-in for the default retry policy of ThinDownloadManager (DefaultRetryPolicy; not served
// here).

package com.thin.downloadmanager;

public class DefaultRetryPolicy implements RetryPolicy {

    private final int initialTimeoutMs;
    private final int maxRetries;
    private final float backoffMultiplier;

    public DefaultRetryPolicy(int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
        this.initialTimeoutMs = initialTimeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getInitialTimeout() {
        return initialTimeoutMs;
    }

    @Override
    public int getMaxRetries() {
        return maxRetries;
    }

    @Override
    public float getBackoffMultiplier() {
        return backoffMultiplier;
    }
}
