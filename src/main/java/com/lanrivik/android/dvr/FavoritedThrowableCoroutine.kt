package com.lanrivik.android.dvr

// Any other failure while parsing the body is ignored.
fun favoritedThrowableCoroutine(
    e: Throwable,
    group: Group,
    callback: () -> Unit
) {
}
