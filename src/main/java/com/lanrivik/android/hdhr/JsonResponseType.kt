package com.lanrivik.android.hdhr

import io.ktor.client.call.g_2

class JsonResponseType() : g_2<e.a.a.e.g_2>()
{
}
