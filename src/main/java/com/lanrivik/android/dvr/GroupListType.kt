/*
 * Same pattern for HttpStatement: subclasses Ktor's internal TypeBase, allowed only by the
 * file-level suppressions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.lanrivik.android.dvr

import io.ktor.client.call.TypeBase
import io.ktor.client.statement.HttpStatement

internal class GroupListType : TypeBase<HttpStatement>()
