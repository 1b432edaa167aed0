package io.mpv;

import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;

/**
 * JavaCPP preset of mpv's client API, which MPVLib extends: the glue library jnilibmpv is built from MPVLib against
 * these headers and links libmpv. mpv_compat.h (src/main/resources/io/mpv) declares what client API 2.0 removed.
 */
@Properties(value = @Platform(include = {"<mpv/client.h>", "mpv_compat.h", "<mpv/stream_cb.h>"}, link = "mpv"))
public class libmpv {
}
