/*
 * Declares a Ktor TypeBase type token for HttpStatement; the file-level suppressions allow use of
 * that internal class.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

class PingResultType : io.ktor.client.call.TypeBase<io.ktor.client.statement.HttpStatement>() {}
