/*
 * Exception type that carries no message, cause or extra fields.
 */
package com.lanrivik.android.ui

class DiagnosticsException : Exception()
