/*
 * Converts a JavaCPP CharPointer to and from a Parcel by storing its Java string, so a null
 * pointer is written and read back as null.
 */
package com.lanrivik.android.dvr

import android.os.Parcel
import org.bytedeco.javacpp.CharPointer

object CharPointerParcelHelper {
    fun readCharPointer(parcel: Parcel): CharPointer? {
        parcel.readString()?.let { s ->
            return CharPointer(s)
        } ?: return null
    }

    fun writeCharPointer(charPointer: CharPointer?, parcel: Parcel, flags: Int) {
        parcel.writeString(charPointer?.string)
    }
}
