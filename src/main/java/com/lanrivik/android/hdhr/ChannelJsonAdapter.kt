/*
 * Converts Channel objects to and from JSON objects through Moshi, using the key names listed in
 * the options table. Reading matches each key to a slot index and decodes its value through one of
 * six delegate adapters. It also records in a bitmask which parameters that have defaults were
 * present. If all of them were present, the Channel constructor is called directly; otherwise the
 * Kotlin defaults constructor is looked up by reflection, cached in constructorRef and called with
 * the mask. Writing emits every key in a fixed order through the same delegates.
 */
package com.lanrivik.android.hdhr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * The delegates are fixed at construction and the only mutable state is the lazily cached
 * constructor, so one instance serves repeated reads and writes.
 */
@Suppress("unused")
internal class ChannelJsonAdapter(moshi: Moshi) : JsonAdapter<Channel>() {
    /**
     * A name's position in this list is the branch number in fromJson's when, so inserting or
     * reordering names shifts every branch; matching is exact, so the lowercase "image",
     * "affiliate" and "device" must stay lowercase.
     */
    private val options = JsonReader.Options.of(
        "ID",
        "GuideNumber",
        "GuideName",
        "TunerCallSign",
        "GuideCallSign",
        "Station",
        "Modulation",
        "Frequency",
        "ProgramNumber",
        "TransportStreamID",
        "OriginalNetworkID",
        "HD",
        "Favorite",
        "Subscribed",
        "Hidden",
        "Enabled",
        "DRM",
        "VideoCodec",
        "AudioCodec",
        "Logo",
        "Art",
        "Title",
        "Description",
        "image",
        "affiliate",
        "device"
    )

    /**
     * Nullable String delegate shared by every optional string field in both directions; the last
     * argument only labels the property in error messages.
     */
    private val idAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "ID")
    /**
     * Non-null String delegate used for GuideNumber and TunerCallSign; fromJson turns an explicit
     * JSON null from either key into unexpectedNull.
     */
    private val guideNumberAdapter =
        moshi.adapter<String>(String::class.java, emptySet(), "guideNumber")
    /**
     * Boxed Long delegate, so a JSON null decodes to null; shared by Frequency, ProgramNumber,
     * TransportStreamID and OriginalNetworkID.
     */
    private val frequencyAdapter =
        moshi.adapter<Long?>(Long::class.javaObjectType, emptySet(), "frequency")
    /**
     * Primitive int delegate for HD, Favorite and Hidden, the int flags that carry defaults and
     * reject null.
     */
    private val hdAdapter = moshi.adapter<Int>(Int::class.javaPrimitiveType, emptySet(), "hd")
    /**
     * Boxed Int delegate for Subscribed, Enabled and DRM, which may be null and never change the
     * mask.
     */
    private val subscribedAdapter =
        moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "subscribed")
    private val deviceAdapter = moshi.adapter<Device?>(
        Device::class.java,
        emptySet(),
        "device"
    )

    /**
     * Set by the first read that lacks a defaulted key; volatile so a reference stored by one
     * thread is seen by others, though concurrent first reads may each look it up before one is
     * stored.
     */
    @Volatile private var constructorRef: Constructor<Channel>? = null

    override fun fromJson(reader: JsonReader): Channel {
        // All 32 bits start set; reading a defaulted parameter clears the bit at its constructor
        // position, and any bit still set later tells the defaults constructor to use that
        // parameter's default.
        var mask0 = -1
        var id: String? = null
        var guideNumber: String? = null
        var guideName: String? = null
        var tunerCallSign: String? = null
        var guideCallSign: String? = null
        var station: String? = null
        var modulation: String? = null
        var frequency: Long? = null
        var programNumber: Long? = null
        var transportStreamID: Long? = null
        var originalNetworkID: Long? = null
        // Placeholders only: if HD, Favorite or Hidden is absent, its bit (11, 12 or 14) stays set
        // and the constructor's default replaces this 0.
        var hd: Int? = 0
        var favorite: Int? = 0
        var subscribed: Int? = null
        var hidden: Int? = 0
        var enabled: Int? = null
        var drm: Int? = null
        var videoCodec: String? = null
        var audioCodec: String? = null
        var logo: String? = null
        var art: String? = null
        var title: String? = null
        var description: String? = null
        var image: String? = null
        var affiliate: String? = null
        var device: Device? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns the index of the matching name in options, or -1 when the next name is not
            // in that list.
            val selected = reader.selectName(options)
            when (selected) {
                -1 -> {
                    // Heed back compat guidance and skip unknown properties
                    reader.skipName()
                    // Consumes the whole value, nested objects or arrays included, so the reader
                    // sits at the next name.
                    reader.skipValue()
                }
                0 -> {
                    id = idAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                // GuideNumber has no default, so it clears no bit; an explicit null fails here,
                // while an absent key fails later with missingProperty.
                1 -> guideNumber = guideNumberAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "guideNumber", "GuideNumber", reader
                )
                2 -> {
                    guideName = idAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    // TunerCallSign has a default yet rejects an explicit null; only an absent key
                    // lets the default apply.
                    tunerCallSign = guideNumberAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "tunerCallSign", "TunerCallSign", reader
                    )
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    guideCallSign = idAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    station = idAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                // Modulation and the four numeric fields have no defaults, so they leave the mask
                // alone and stay null when absent.
                6 -> modulation = idAdapter.fromJson(reader)
                7 -> frequency = frequencyAdapter.fromJson(reader)
                8 -> programNumber = frequencyAdapter.fromJson(reader)
                9 -> transportStreamID = frequencyAdapter.fromJson(reader)
                10 -> originalNetworkID = frequencyAdapter.fromJson(reader)
                11 -> {
                    hd = hdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "hd", "HD", reader
                    )
                    mask0 = mask0 and 0x00000800.inv()
                }
                12 -> {
                    favorite = hdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "favorite", "Favorite", reader
                    )
                    mask0 = mask0 and 0x00001000.inv()
                }
                13 -> subscribed = subscribedAdapter.fromJson(reader)
                14 -> {
                    hidden = hdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "hidden", "Hidden", reader
                    )
                    mask0 = mask0 and 0x00004000.inv()
                }
                15 -> {
                    enabled = subscribedAdapter.fromJson(reader)
                }
                16 -> {
                    drm = subscribedAdapter.fromJson(reader)
                }
                17 -> {
                    videoCodec = idAdapter.fromJson(reader)
                }
                18 -> {
                    audioCodec = idAdapter.fromJson(reader)
                }
                19 -> {
                    logo = idAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00080000.inv()
                }
                20 -> {
                    art = idAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00100000.inv()
                }
                21 -> {
                    title = idAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00200000.inv()
                }
                22 -> {
                    description = idAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00400000.inv()
                }
                23 -> {
                    image = idAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00800000.inv()
                }
                24 -> {
                    affiliate = idAdapter.fromJson(reader)
                    mask0 = mask0 and 0x01000000.inv()
                }
                25 -> {
                    device = deviceAdapter.fromJson(reader)
                    mask0 = mask0 and 0x02000000.inv()
                }
            }
        }
        // Fails if the object is not closed properly; only after this is the whole object known to
        // be consumed.
        reader.endObject()
        // 0xfc07a7c2 is the start value with exactly bits 0, 2-5, 11, 12, 14 and 19-25 cleared,
        // the fifteen defaulted parameters; any absent one leaves its bit set, the comparison
        // fails and the reflective branch runs.
        if (mask0 == 0xfc07a7c2.toInt()) {
            // All parameters with defaults were read, call the primary constructor directly
            @Suppress("UNCHECKED_CAST")
            return Channel(
                id = id,
                guideNumber = guideNumber ?: throw Util.missingProperty("guideNumber", "GuideNumber", reader),
                guideName = guideName,
                tunerCallSign = tunerCallSign as String,
                guideCallSign = guideCallSign,
                stationId = station,
                modulation = modulation,
                frequency = frequency,
                programNumber = programNumber,
                transportStreamId = transportStreamID,
                originalNetworkId = originalNetworkID,
                hd = hd!!,
                favorite = favorite!!,
                subscribed = subscribed,
                hidden = hidden!!,
                enabled = enabled,
                drm = drm,
                videoCodec = videoCodec,
                audioCodec = audioCodec,
                logo = logo,
                art = art,
                title = title,
                description = description,
                image = image,
                affiliate = affiliate,
                device = device,
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor, using a cached reference if available.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                Channel::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Long::class.javaObjectType,
                    Long::class.javaObjectType,
                    Long::class.javaObjectType,
                    Long::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaObjectType,
                    Int::class.javaObjectType,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Device::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The type list passed to getDeclaredConstructor must match Channel's parameters in
            // order, followed by the int mask and the marker; changing Channel's constructor means
            // updating it. Here mask0 fills the int slot and null the marker. For example, if only
            // Logo was absent, bit 19 stays set and logo takes its declared default.
            return localConstructor.newInstance(
                id,
                guideNumber ?: throw Util.missingProperty("guideNumber", "GuideNumber", reader),
                guideName,
                tunerCallSign,
                guideCallSign,
                station,
                modulation,
                frequency,
                programNumber,
                transportStreamID,
                originalNetworkID,
                hd,
                favorite,
                subscribed,
                hidden,
                enabled,
                drm,
                videoCodec,
                audioCodec,
                logo,
                art,
                title,
                description,
                image,
                affiliate,
                device,
                mask0,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    /**
     * Writes all 26 keys in options order, passing each field, null or not, to its delegate under
     * the same names fromJson reads.
     */
    override fun toJson(writer: JsonWriter, value: Channel?) {
        // Callers that may hold a null Channel must wrap this adapter with nullSafe.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // guideNumber and tunerCallSign go through the non-null delegate, which matches their
        // non-null types in the direct constructor call.
        writer.beginObject()
        writer.name("ID")
        idAdapter.toJson(writer, value.id)
        writer.name("GuideNumber")
        guideNumberAdapter.toJson(writer, value.guideNumber)
        writer.name("GuideName")
        idAdapter.toJson(writer, value.guideName)
        writer.name("TunerCallSign")
        guideNumberAdapter.toJson(writer, value.tunerCallSign)
        writer.name("GuideCallSign")
        idAdapter.toJson(writer, value.guideCallSign)
        writer.name("Station")
        idAdapter.toJson(writer, value.stationId)
        writer.name("Modulation")
        idAdapter.toJson(writer, value.modulation)
        writer.name("Frequency")
        frequencyAdapter.toJson(writer, value.frequency)
        writer.name("ProgramNumber")
        frequencyAdapter.toJson(writer, value.programNumber)
        writer.name("TransportStreamID")
        frequencyAdapter.toJson(writer, value.transportStreamId)
        writer.name("OriginalNetworkID")
        frequencyAdapter.toJson(writer, value.originalNetworkId)
        writer.name("HD")
        hdAdapter.toJson(writer, value.hd)
        writer.name("Favorite")
        hdAdapter.toJson(writer, value.favorite)
        writer.name("Subscribed")
        subscribedAdapter.toJson(writer, value.subscribed)
        writer.name("Hidden")
        hdAdapter.toJson(writer, value.hidden)
        writer.name("Enabled")
        subscribedAdapter.toJson(writer, value.enabled)
        writer.name("DRM")
        subscribedAdapter.toJson(writer, value.drm)
        writer.name("VideoCodec")
        idAdapter.toJson(writer, value.videoCodec)
        writer.name("AudioCodec")
        idAdapter.toJson(writer, value.audioCodec)
        writer.name("Logo")
        idAdapter.toJson(writer, value.logo)
        writer.name("Art")
        idAdapter.toJson(writer, value.art)
        writer.name("Title")
        idAdapter.toJson(writer, value.title)
        writer.name("Description")
        idAdapter.toJson(writer, value.description)
        writer.name("image")
        idAdapter.toJson(writer, value.image)
        writer.name("affiliate")
        idAdapter.toJson(writer, value.affiliate)
        writer.name("device")
        deviceAdapter.toJson(writer, value.device)
        writer.endObject()
    }

    /**
     * Returns a fixed label for debugging.
     */
    override fun toString(): String {
        // 29 is exactly the length of "GeneratedJsonAdapter(Channel)": 20 characters, plus 1 for
        // the opening parenthesis, 7 for the class name and 1 for the closing parenthesis.
        return buildString(29) {
            append("GeneratedJsonAdapter(").append("Channel").append(')')
        }
    }
}
