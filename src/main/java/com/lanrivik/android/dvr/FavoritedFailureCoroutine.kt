package com.lanrivik.android.dvr

// A failed request is ignored.
fun favoritedFailureCoroutine(
    e: Throwable,
    group: Group,
    callback: () -> Unit
) {
}
