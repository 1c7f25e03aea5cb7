/*
 * Hands one image file to WeChat's Moments screen through an explicit ACTION_SEND intent. WcUtils
 * first decides whether WeChat is present, and any failure after that only ends in a log line,
 * never an exception for the caller.
 */
package com.jalvinor.share.wc

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.jalvinor.utils.log.LogUtlis
import com.jalvinor.utils.wc.WcUtils
import java.io.File

object WcShareUtils {

    /**
     * Sends the picture to WeChat's Moments screen. Like InviteFaceActivity.shareImages: nothing is
     * sent, and the user is told to install WeChat, when it is missing; from API 28 on the image
     * goes through MediaStore.
     */
    fun sharePictureToTimeLine(context: Context, file: File) {
        if (!WcUtils.isWeixinAvilible(context)) {
            WcUtils.checkWcInstall(context)
            return
        }
        try {
            val intent = Intent(Intent.ACTION_SEND)
            // The explicit component makes the intent go straight to WeChat's Moments screen, with
            // no chooser.
            intent.component = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
            intent.type = "image/*"
            // Below API 28 the file's own file: URI is sent. From API 28 on, a copy is put into
            // the media store and its content: URI is sent instead.
            val uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                Uri.fromFile(file)
            } else {
                Uri.parse(MediaStore.Images.Media.insertImage(context.contentResolver, file.absolutePath, file.name, null))
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            // NEW_TASK lets a Context that is not an Activity start the screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (e: Exception) {
            // Any failure, such as no activity able to take the intent, is only logged, and the
            // caller gets no result.
            LogUtlis.e(e.toString())
        }
    }
}
