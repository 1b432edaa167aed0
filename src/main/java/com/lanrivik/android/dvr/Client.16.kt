package com.lanrivik.android.dvr

class Client {
    /**
     * Keyed by jobId. StoreJobStep updates an existing entry in place instead of replacing it.
     */
    val jobMap = mutableMapOf<String, Job>()
}
