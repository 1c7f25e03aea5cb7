/*
 * Turns text into a QR code bitmap with ZXing: the bit matrix is encoded first, then each module
 * becomes a black or white ARGB pixel.
 */
package com.jalvinor.utils.image

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

object QRCodeUtil {

    /** The QR code of the content, black on white, or null for empty content or a failed encoding. */
    fun createQRCodeBitmap(content: String, width: Int, height: Int): Bitmap? {
        // ZXing rejects empty content, so empty content gets null before any encoding.
        if (content.isEmpty()) {
            return null
        }
        return try {
            // UTF-8 keeps non-ASCII text intact in the code.
            val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
            // The matrix's own size is used, because QRCodeWriter can return a matrix larger than
            // the one asked for. Pixels are row-major, so for a matrix 200 wide, index 450 is x
            // 50, y 2.
            val pixels = IntArray(matrix.width * matrix.height) {
                if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        } catch (e: WriterException) {
            null
        }
    }
}
