// Stand-in for the retry policy type of ThinDownloadManager (RetryPolicy, named e in the build the
// app was written against; not served here): the first timeout, how many times a timed-out
// download is tried again, and by how much the timeout grows each time.

package com.thin.downloadmanager;

public interface e {

    int getInitialTimeout();

    int getMaxRetries();

    float getBackoffMultiplier();
}
