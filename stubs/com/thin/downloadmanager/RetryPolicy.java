// Stand-in for the retry policy type of ThinDownloadManager (RetryPolicy; not served here): the
// first timeout, how many times a timed-out download is tried again, and by how much the timeout
// grows each time.

package com.thin.downloadmanager;

public interface RetryPolicy {

    int getInitialTimeout();

    int getMaxRetries();

    float getBackoffMultiplier();
}
