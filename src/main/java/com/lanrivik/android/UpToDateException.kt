/*
 * Exception with no message or fields; only its type carries meaning.
 */
package com.lanrivik.android

class UpToDateException : Exception()
