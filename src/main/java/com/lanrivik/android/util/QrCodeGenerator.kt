/*
 * Renders a string as a QR code bitmap, painting each cell of the encoded matrix in the foreground
 * or background color.
 */
package com.lanrivik.android.util

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object QrCodeGenerator {

    /**
     * padding is passed as the quiet-zone margin, and the bitmap takes the matrix's size, which
     * may differ from the requested width and height.
     */
    fun encodeQrCode(input: String, width: Int, height: Int, bg: Int, fg: Int, padding: Int): Bitmap {
        val bitMatrix = QRCodeWriter().encode(
            input,
            BarcodeFormat.QR_CODE,
            width,
            height,
            mapOf(EncodeHintType.MARGIN to padding)
        )

        val bitmap = Bitmap.createBitmap(bitMatrix.width, bitMatrix.height, Bitmap.Config.ARGB_8888)
        for (y in 0 until bitMatrix.height) {
            for (x in 0 until bitMatrix.width) {
                // Set cells get fg and clear cells get bg, both as ARGB color ints.
                bitmap.setPixel(x, y, if (bitMatrix[x, y]) fg else bg)
            }
        }

        return bitmap
    }
}
