package com.lanrivik.android.dvr

import android.content.Context
import android.os.Build
import android.os.StatFs
import com.lanrivik.android.hdhr.Channel
import com.lanrivik.android.hdhr.Device
import com.lanrivik.android.hdhr.HDHRLib
import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.allowsLargeSocketBuffer
import com.lanrivik.android.util.allowsSocketBufferTuning
import com.lanrivik.android.util.disablesSocketBufferTuning
import com.lanrivik.android.util.log
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.getNowMillis as nowMillis
import lib.rxbus.core.RxBus
import okhttp3.Response
import io.mpv.MPVLib
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.FileChannel
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import kotlin.math.max
import kotlin.math.min
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.IntPointer
import org.bytedeco.javacpp.Pointer

class Streamer(val url: String) {

  companion object {
    val tag = Streamer::class.java.simpleName
    /**
     * Lookups build a new IntPointer from the mpv cookie, so entries match on the native address
     * rather than on object identity.
     */
    val streams: HashMap<IntPointer, Streamer> = hashMapOf()

    lateinit var cacheDir : File

    fun clearCache() {
      val statfs = StatFs(cacheDir.path)
      File(cacheDir.path, "channels-streamer.ts").delete()
    }

    fun findByUrl(url: String): Streamer? {
      return streams.values.find {
        it.url == url
      }
    }

    private val httpClient = okhttp3.OkHttpClient.Builder()
      .connectTimeout(5, TimeUnit.SECONDS)
      .readTimeout(0, TimeUnit.SECONDS)
      .writeTimeout(0, TimeUnit.SECONDS)
      .retryOnConnectionFailure(false)
      .socketFactory(object : SocketFactory() {
        private val factory = SocketFactory.getDefault()

        private fun configure(socket: Socket): Socket {
          // Buffer tuning is skipped on API 23 to 28 unless the device allows tuning or a large
          // buffer, and always when tuning is disabled.
          if ((Build.VERSION.SDK_INT > 22 && !allowsSocketBufferTuning() && !allowsLargeSocketBuffer() && Build.VERSION.SDK_INT < 29) || disablesSocketBufferTuning()) {
            log(tag, "http socket receiveBufferSize = ${socket.receiveBufferSize}")
          } else {
            val old = socket.receiveBufferSize
            socket.receiveBufferSize = 4 * 1024 * 1024
            // The OS may clamp the request, so a result below the previous size is put back to the
            // previous size.
            if (socket.receiveBufferSize < old) socket.receiveBufferSize = old
            log(tag, "http socket receiveBufferSize $old -> ${socket.receiveBufferSize}")
          }
          return socket
        }

        override fun createSocket() = configure(factory.createSocket())
        override fun createSocket(p0: String?, p1: Int) = configure(factory.createSocket(p0, p1))
        override fun createSocket(p0: InetAddress?, p1: Int) = configure(factory.createSocket(p0, p1))
        override fun createSocket(p0: String?, p1: Int, p2: InetAddress?, p3: Int) = configure(factory.createSocket(p0, p1, p2, p3))
        override fun createSocket(p0: InetAddress?, p1: Int, p2: InetAddress?, p3: Int) = configure(factory.createSocket(p0, p1, p2, p3))
      })
      .build()

    /**
     * Must run before any Streamer is built, because the constructor reads cacheDir for its buffer
     * size and file.
     */
    fun init(context: Context) {
      io.mpv.MpvPlayer.registerStreamProtocol(
        "hdhr",
        OpenCb
      )
      cacheDir = context.cacheDir
      clearCache()
    }

    class MyOpenCb : MPVLib.mpv_stream_cb_open_ro_fn() {

      override fun call(
        opaque: Pointer?,
        uri: BytePointer?,
        info: MPVLib.mpv_stream_cb_info?
      ): Int {
        if (info == null) return -13
        if (uri == null) return -13

        try {

          HLSStreamer.stopAll()

          val id = IntPointer(++lastStreamId)
          val url = uri.string
          val s = Streamer(url)
          if (!s.start()) {
            log(tag, "failed to start")
            return -13
          }
          streams[id] = s
          info.cookie(id)

        } catch (e: Exception) {
          logError(tag, "open error", e)
          return -13
        }
        // Callbacks are installed only after a successful open.
        info.read_fn(ReadFn)
        info.seek_fn(SeekFn)
        info.cancel_fn(CancelFn)
        info.close_fn(CloseFn)
        info.size_fn(SizeFn)
        return 0
      }
    }

    private val OpenCb = MyOpenCb()
    private val ReadFn = MyReadFn()
    private val SeekFn = MySeekFn()
    private val CancelFn = MyCancelFn()
    private val CloseFn = MyCloseFn()
    private val SizeFn = MySizeFn()

    var lastStreamId : Int = 0

    class MyReadFn : MPVLib.mpv_stream_cb_read_fn() {
      override fun call(cookie: Pointer?, buf: BytePointer, nbytes: Long): Long {
        val id = IntPointer(cookie)
        val s = streams[id]
        id.close()

        // Stays -1 when the stream is unknown or readInto throws.
        var n = -1L
        try {
          n = s?.readInto(buf, nbytes) ?: -1L
          buf.close()
        } catch (e: Exception) {
          logError(tag, "readInto", e)
        }
        return n
      }
    }

    class MySeekFn : MPVLib.mpv_stream_cb_seek_fn() {
      override fun call(cookie: Pointer?, offset: Long): Long {
        val id = IntPointer(cookie)
        val s = streams[id]
        return when (s) {
          null -> -20L
          else -> s.seek2(offset)
        }
      }
    }

    class MyCancelFn : MPVLib.mpv_stream_cb_cancel_fn() {
      override fun call(cookie: Pointer?) {
        val id = IntPointer(cookie)
        val s = streams[id]
        id.close()
        s?.closeInput()
      }
    }

    class MyCloseFn : MPVLib.mpv_stream_cb_close_fn() {
      override fun call(cookie: Pointer?) {
        val id = IntPointer(cookie)
        val s = streams[id]
        // stop joins the thread before the entry is dropped.
        s?.stop()
        streams.remove(id)
      }
    }

    class MySizeFn : MPVLib.mpv_stream_cb_size_fn() {
      override fun call(cookie: Pointer?): Long {
        val id = IntPointer(cookie)
        val s = streams[id]
        return when (s) {
          null -> -18L
          else -> s.streamSize
        }
      }
    }
  }

  private val minBufferSize: Long = 16L * 1024 * 1024
  private val maxBufferSize: Long = 8L * 1024 * 1024 * 1024
  private val packetSize: Long = 1316

  private val statFs = StatFs(cacheDir.path)
  /**
   * 45% of the free cache space, clamped to [16 MiB, 8 GiB], then rounded down to a whole number
   * of packetSize. With 20 MiB free, 45% is below the floor, so 16,777,216 is used and rounded
   * down to 16,776,368. The floor applies even when it exceeds the free space.
   */
  var bufferSize = max(min(
    (statFs.blockSizeLong * statFs.freeBlocksLong) / 100 * 45,
    maxBufferSize
  ), minBufferSize) / packetSize * packetSize

  /**
   * Every instance uses the same file name, and clearCache deletes that file.
   */
  val bufferFile = File(cacheDir.path, "channels-streamer.ts")
  val bufferFileAccess = RandomAccessFile(bufferFile, "rw")
  val fileChannel = bufferFileAccess.channel

  private var mapReadMode = false
  private val mapReadSize: Long = 64L * 1024 * 1024
  private val chunkBuffer = ByteArray(128 * 1024)

  fun getReadPos() : Long { return readPos }
  @Volatile private var readPos : Long = 0
  lateinit var mapR: MappedByteBuffer
  private var readMapPos : Long = 0

  var writeMapEnabled = false

  var memoryMode = false
  val mapWriteSize: Long = 64L * 1024 * 1024
  // Where we are writing in this go-around of the buffer
  @Volatile var bufferPos : Long = 0
  lateinit var mapW: MappedByteBuffer
  var writeMapPos : Long = 0
  lateinit var memoryBuffer: ByteBuffer
  lateinit var memoryBufferR: ByteBuffer

  /**
   * Total bytes written since start. With bufferSize 16,776,368, two wraps and bufferPos 1000,
   * this is 33,553,736. It is also the size reported to mpv, so it grows while playing.
   */
  val streamPosition get() = overflowCount * bufferSize + bufferPos
  /**
   * The oldest stream offset still held in the ring. It stays 0 until the first wrap.
   */
  val windowStart get() = if (overflowCount == 0) 0L else streamPosition - bufferSize

  // Number of time we've overflowed and started writing over ourselves from beginning
  @Volatile var overflowCount = 0

  var cancelled = false
  private var thread: Thread? = null

  var started = false

  var startTime: Long = 0
  var overflowTime: Long = 0

  val elapsedTime get() = if (overflowTime == 0L) {
    startTime
  } else {
    overflowTime + nowMillis() - startTime
  }

  private var inputStream: InputStream? = null

  var status : String? = null

  var device: Device? = null

  private var channel: Channel? = null

  val streamSize get() : Long {
    return streamPosition
  }

  fun start() : Boolean {
    var conn: Response? = null
    var os: InputStream? = null
    var udpSock: DatagramSocket? = null
    var hdCon: HDHRLib.hdhomerun_device_t? = null

    if (HdhrDiscovery.visibleDevices.isEmpty()) {
      status = "000 No HDHomeRun Found"
      fileChannel.close()
      bufferFileAccess.close()
      bufferFile.delete()
      return false
    }

    val channelNumber = url.substring("hdhr://".length)
    val ch = GuideProvider.getEntry(channelNumber)
    val available = ArrayList<Triple<Device, Channel, String>>()
    val transcode = DvrDiscovery.isConnected && AppSettings.isTunerSharing

    val devices = HdhrDiscovery.visibleDevices
    for (dev in devices) {
      var ds = dev.channels.filter { !it.isHidden }
      // && binds tighter than ||, so a channel matches by number, or by call sign together with
      // the same HD flag.
      ds = ds.filter { it.guideNumber == channelNumber
              || (it.tunerCallSign == ch?.channel?.tunerCallSign)
                && (it.isHd.equals(ch?.channel?.hd))
      }
      val d = ds.firstOrNull()
      if (d != null) {

        if (d.isDrmEnabled) {
          status = "000 DRM Not Supported"
          continue
        }

        // The server-transcoded source is added before the direct one, so it is tried first. A
        // device can add both.
        if ((transcode && dev.isAvailableViaDVR) || !dev.isAvailableLocally) {
          val u = DvrDiscovery.server!!.baseUrl +
            "/devices/${dev.deviceID}/channels/$channelNumber/stream.mpg" +
            "?transcode=${dev.getTranscoder()}&codec=copy"
          available.add(Triple(dev, d, u))
        }
        if (dev.isAvailableLocally) {
          // The UDP form carries modulation:frequency and program as two path parts, which the
          // split below relies on.
          val n = if (dev.isLegacy) {
            "udp://${dev.deviceID}/${d.modulation}:${d.frequency}/${d.programNumber}"
          } else {
            "http://${dev.addressWithPort}/auto/v${d.guideNumber}?transcode=${dev.getTranscoder()}"
          }
          available.add(Triple(dev, d, n))
        }
      }
    }

    log(tag, "ch$channelNumber has ${available.size} possible sources")

    udpSock = DatagramSocket()
    udpSock.soTimeout = 5000
    udpSock.receiveBufferSize = 4 * 1024 * 1024

    connect@ for ((dev, chan, n) in available) {
      log(tag,"trying ${dev.deviceID}: $n")

      if (n.startsWith("udp://")) {
        // java.net.URL rejects the udp scheme, so the string is parsed as http to get at its path.
        val u = n.replace("udp", "http")
        val m = URL(u)
        hdCon = HDHRLib.hdhomerun_device_create_from_str(dev.deviceID, null)
        var count = 0
        var res: Int
        if (dev.tunerCount > 0) {
          // Tries each tuner index in turn until a lock request returns 1. With no tuners, res
          // stays 0 and the device is skipped.
          do {
            val ret_error = BytePointer()
            HDHRLib.hdhomerun_device_set_tuner(hdCon, count++)
            res = HDHRLib.hdhomerun_device_tuner_lockkey_request(hdCon, ret_error)
          } while (res != 1 && count < dev.tunerCount)
        } else {
          res = 0
        }
        if (res == 1) {
          val (vchannel, program) = m.path.trimStart('/').split("/")
          log(tag, "setting channel=$vchannel program=$program")
          HDHRLib.hdhomerun_device_set_tuner_channel(hdCon, vchannel)
          HDHRLib.hdhomerun_device_set_tuner_program(hdCon, program)
          val machineIp = HdhrDiscovery.intToIp(HDHRLib.hdhomerun_device_get_local_machine_addr(hdCon))
          // Points the tuner's output at this machine and the UDP socket's port, so udpSock
          // receives the stream.
          HDHRLib.hdhomerun_device_set_tuner_target(hdCon, "$machineIp:${udpSock.localPort}")
          break@connect
        } else {
          log(tag, "unable to lock tuners on ${dev.deviceID}")
          HDHRLib.hdhomerun_device_destroy(hdCon)
          hdCon = null
          status = "000 Tuners All Busy"
        }
      }
      else {

        val url = n
        val req = okhttp3.Request.Builder().url(url).build()
        val c = httpClient.newCall(req)
        try {
          conn = c.execute()
        } catch (e: NoRouteToHostException) {
          log(tag, "connect failure: $e")
          status = "000 Tuner Not Responding"
          continue@connect
        } catch (e: SocketTimeoutException) {
          log(tag, "connect failure: $e")
          status = "000 Tuner Not Responding"
          continue@connect
        } catch (e: IOException) {
          log(tag, "connect failure: $e")
          status = "000 Tuner Not Responding"
          continue@connect
        }
        if (conn!!.code == 200) {
          // Connected
          os = conn!!.body!!.byteStream()
          device = dev
          channel = chan
          break@connect
        } else {
          val error = conn!!.header("X-HDHomeRun-Error", null)
          log(tag, "got invalid response: ${conn!!.code} ($error)")
          status = error
          conn!!.close()
          conn = null
        }
      }
    }

    // No source worked. status keeps the reason from the last attempt, and the file opened by the
    // constructor is released.
    if (os == null && hdCon == null) {
      device = null
      channel = null

      udpSock.close()
      fileChannel.close()
      bufferFileAccess.close()
      bufferFile.delete()
      return false
    }

    inputStream = os

    // Preallocates the whole ring, so positional reads anywhere in [0, bufferSize) stay inside the
    // file.
    bufferFileAccess.setLength(bufferSize)
    log(tag, "started with $bufferSize byte buffer in $bufferFile")

    if (mapReadMode) {
      // Map a section of the file for reading
      mapR = fileChannel.map(FileChannel.MapMode.READ_ONLY, readMapPos, mapReadSize)
      mapR.load()
    }

    if (writeMapEnabled) {
      // Map a section of the file for writing
      mapW = fileChannel.map(FileChannel.MapMode.READ_WRITE, writeMapPos, mapWriteSize)
      mapW.load()
    }

    if (memoryMode) {
      bufferFile.delete()
      memoryBuffer = ByteBuffer.allocateDirect(bufferSize.toInt())
      // duplicate shares the content but keeps its own position, so reads do not move the write
      // position.
      memoryBufferR = memoryBuffer.duplicate()
    }

    started = true

    // Runs on the streamer thread and owns cleanup. The loop ends on stop, end of stream or a read
    // error. The UDP socket's 5 s timeout ends a stalled receive.
    class ReadLoop(
      private val stream: InputStream?,
      private val udp: DatagramSocket,
      private val httpResponse: Response?,
      private var hh: HDHRLib.hdhomerun_device_t?
    ) : () -> Unit {
      override fun invoke() {
        val data = ByteArray(128 * 1024)
        val dp = DatagramPacket(data, data.size)
        var lastBufferFlushTime : Long = 0
        while (started) {
          var max: Long
          // pos gets reset to 0 on overflow
          max = bufferSize - bufferPos
          max = min(
            max,
            data.size.toLong()
          )
          val readWindowPosition = readPos % bufferSize
          // The reader sits less than minBufferSize / 2 (8 MiB) ahead of the writer in the ring,
          // so the next writes will overwrite bytes not yet read. The event is posted at most once
          // per second.
          if (readWindowPosition > bufferPos && readWindowPosition < (bufferPos + minBufferSize / 2)) {
            // We're close!
            val now = nowMillis()
            if (now - lastBufferFlushTime > 1000) {
              val t = StreamerBufferFull(true)
              RxBus.post(t)
              lastBufferFlushTime = now
            }
          }
          var read: Int

          try {
            read = if (stream != null) {
              val t = System.currentTimeMillis()
              read = stream.read(data, 0, max.toInt())
              val dur = System.currentTimeMillis() - t
              if (dur > 100) log(tag, "socket read $read in $dur ms")
              if (read == -1) break
              read
            } else {
              udp.receive(dp)
              dp.length
            }

            if (startTime == 0L) startTime = nowMillis()
          } catch (e: EOFException) {
            log(tag, "read error: $e")
            break
          } catch (e: IOException) {
            log(tag, "read error: $e")
            break
          } catch (e: IllegalStateException) {
            log(tag, "read error: $e")
            break
          }

          val t = System.currentTimeMillis()
          if (writeMapEnabled) {
            if (mapW.position() + read > mapWriteSize) {
              // The new 64 MiB window starts where the old one ended, taken modulo the ring size.
              writeMapPos = (writeMapPos + mapW.position()) % bufferSize
              mapW = fileChannel.map(FileChannel.MapMode.READ_WRITE, writeMapPos, mapWriteSize)
            }
            mapW.put(data, 0, read)
          } else {
            if (memoryMode) {
              memoryBuffer.put(data, 0, read)
            } else {
              bufferFileAccess.write(data, 0, read)
            }
          }
          bufferPos += read
          val dur = System.currentTimeMillis() - t
          if (dur > 250) log(tag, "write($read) took $dur ms")

          if (bufferPos >= bufferSize) {
            // overflowTime takes the start of the lap just finished, and startTime restarts for
            // the new lap.
            overflowTime = startTime
            startTime = nowMillis()
            log(tag, "overflowed $overflowCount (pos: $bufferPos, time: ${(startTime - overflowTime) / 1000}s)")
            bufferPos = 0
            if (memoryMode) {
              memoryBuffer.position(0)
            } else {
              bufferFileAccess.seek(0)
            }
            overflowCount++
          }
        }

        log(tag, "finished")

        stream?.close()
        httpResponse?.close()

        fileChannel.close()
        bufferFileAccess.close()
        bufferFile.delete()

        if (hh != null) {
          // Clears the target and channel before releasing the lock and destroying the handle.
          HDHRLib.hdhomerun_device_set_tuner_target(hh, "none")
          HDHRLib.hdhomerun_device_set_tuner_channel(hh, "none")
          HDHRLib.hdhomerun_device_tuner_lockkey_release(hh)
          HDHRLib.hdhomerun_device_destroy(hh)
          hh = null
        }

        udp.close()

        // Makes readInto return -1 once the writer has gone.
        cancelled = true
      }
    }
    val loop = ReadLoop(os, udpSock, conn, hdCon)

    thread = kotlin.concurrent.thread(name = "streamer", priority = 7, block = loop)

    return true
  }

  fun stop() {
    started = false
    // Waits at most 5 s. A blocked HTTP read can be ended with closeInput.
    try { thread?.join(5000) } catch (e: InterruptedException) { }
  }

  fun closeInput() {
    try {
      // Makes a blocked HTTP read in ReadLoop throw so the loop ends. It has no effect on the UDP
      // path, where inputStream is null.
      inputStream?.close()
    } catch (e: IOException) {
      log(tag, "failed to cancel input stream: $e")
    }
  }

  fun readInto(buf: BytePointer, nbytes: Long) : Long {

    var waited: Long = 0
    var bytesRead : Int = 0

    lateinit var mappedBuf: ByteBuffer
    // In file mode, mpv's native buffer is viewed as a ByteBuffer, so FileChannel reads straight
    // into it.
    if (!mapReadMode && !memoryMode) mappedBuf = buf.position(0).limit(nbytes).asBuffer()
    var timeout = 3_000L
    // Waits in 10 ms steps for the writer, up to 3 s, or 32 s for devices that need it. A timeout
    // returns 0 and a cancelled stream returns -1.
    if (device?.needsPortInAddress == true) timeout = 32_000
    while (waited < timeout && !cancelled) {

      // The ring offset of the read position, and the read stops at the writer or at the end of
      // the ring. With bufferSize 100 and readPos 250, pos is 50: if bufferPos is 80, at most 30
      // bytes are read; if the writer has wrapped to 20, up to 50 bytes are read, to the end. When
      // pos equals bufferPos nothing is read and the loop waits.
      val pos = readPos % bufferSize
      // read up to the write position, or to the end of the ring once the writer has wrapped
      val writePos = bufferPos
      val end = if (writePos >= pos) writePos else bufferSize
      var bytesToRead = nbytes
      if (pos + bytesToRead > end) {
        bytesToRead = end - pos
      }
      if (bytesToRead > 0) {
        if (!mapReadMode && !memoryMode) mappedBuf.limit(bytesToRead.toInt())

        try {
          if (mapReadMode) {
            // Remaps when the requested range falls outside the current 64 MiB window.
            if (pos < readMapPos || pos + bytesToRead.toInt() > readMapPos + mapReadSize) {
              readMapPos = pos
              mapR =
                fileChannel.map(FileChannel.MapMode.READ_ONLY, readMapPos, mapReadSize)
              mapR.load()
            }
            bytesRead = bytesToRead.toInt()
            mapR.position((pos - readMapPos).toInt())
            mapR.get(chunkBuffer, 0, bytesRead)
            buf.put(chunkBuffer, 0, bytesRead)
          } else if (memoryMode) {
            bytesRead = bytesToRead.toInt()
            memoryBufferR.position(pos.toInt())
            memoryBufferR.get(chunkBuffer, 0, bytesRead)
            buf.put(chunkBuffer, 0, bytesRead)
          } else {
            bytesRead = fileChannel.read(mappedBuf, pos)
          }
          if (bytesRead == -1) {
            bytesRead = 0
            break
          }
          if (bytesRead > 0) {
            readPos += bytesRead
            break
          }
        } catch (e: ClosedChannelException) {
          // ReadLoop closed the file. The read ends with 0 bytes, or with -1 if cancelled is set.
          break
        }
      }
      // wait for the writer
      Thread.sleep(10)
      waited += 10
    }
    if (cancelled) return -1;

    if (bytesRead == 0) {
      log(tag, "mpv read bytes:$bytesRead after retries:$waited (pos:$readPos)")
    }
    return bytesRead.toLong()
  }

  fun seek2(npos: Long) : Long {
    val oldPos = readPos
    readPos = if (windowStart == 0L) {
      // still loading the first page
      max(npos, 0L)
    } else {
      // Once the ring has wrapped, a seek lands at least 4 MiB past the oldest byte still held.
      // With bufferSize 16,776,368 and streamPosition 40,000,000, windowStart is 23,223,632 and
      // any earlier target becomes 27,417,936.
      max(npos, windowStart + (4*1024*1024))
    }
    log(tag, "seek($npos) = $oldPos -> $readPos")
    if (mapReadMode) {
      // remap if needed
      val roffset = readPos % bufferSize
      if (roffset < readMapPos || roffset > readMapPos + mapReadSize) {
        readMapPos = roffset
        mapR = fileChannel.map(FileChannel.MapMode.READ_ONLY, roffset, mapReadSize)
        mapR.load()
      }
    }
    return 1L
  }
}
