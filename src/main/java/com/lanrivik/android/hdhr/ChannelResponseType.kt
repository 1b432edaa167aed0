package com.lanrivik.android.hdhr

import io.ktor.client.call.g_2
import io.ktor.utils.io.ByteReadChannel

class ChannelResponseType() : g_2<ByteReadChannel>()
{
}
