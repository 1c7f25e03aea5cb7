/*
 * Runs the screen by hand from system properties. It sets the user ID before opening with the url,
 * optionally changes the page and then taps a button, and idles so the effects land. It then
 * reports the pager state, any intent sent to WeChat and the last toast, and saves a drawing of
 * the whole window.
 */
package com.jalvinor.ui.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import com.jalvinor.ui.R
import com.jalvinor.ui.helper.UserHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start, not a test (plain `mvn test` leaves it out): Robolectric hosts the screen here.
 * mvn -q test -Dtest=InviteFaceStart -Durl=URL -DuserId=ID [-Dpage=N] [-Dtap=share1Button|share2Button]
 * Sign-in is not part of the project, so the user ID is set here; WeChat's package is installed
 * in Robolectric's package manager, and what reaches it is printed. The screen's picture goes to
 * target/invite-face.png.
 */
@RunWith(RobolectricTestRunner::class)
class InviteFaceStart {

    @Test
    fun start() {
        UserHelper.instances.mUserID = System.getProperty("userId", "")
        val activity = openInviteFace(System.getProperty("url", ""))
        installWeChat(activity)
        val pager = activity.findViewById<ViewPager>(R.id.mainViewPager)
        // page must parse as an Int, or toInt throws. Because it is set before the tap, a share
        // sends that page's poster.
        System.getProperty("page")?.let { pager.currentItem = it.toInt() }
        System.getProperty("tap")?.let {
            // getIdentifier turns an id name such as share1Button into its R.id value. An unknown
            // name gives 0.
            activity.findViewById<View>(activity.resources.getIdentifier(it, "id", activity.packageName)).performClick()
        }
        // Runs the work that the tap posted to the main thread before the state below is read.
        shadowOf(Looper.getMainLooper()).idle()

        println("pages: ${pager.adapter?.count}, current page: ${pager.currentItem}")
        // Only the first intent started is read and printed.
        shadowOf(activity).nextStartedActivity?.let {
            println("to WeChat: ${it.component?.className}, action ${it.action}, type ${it.type}, streams ${it.extras?.get(Intent.EXTRA_STREAM)}")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }

        val decor = activity.window.decorView
        // The bitmap uses the decor view's laid-out size. A zero width or height would make
        // createBitmap throw.
        val picture = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(picture))
        // The path is relative to the working directory. PNG keeps the picture lossless.
        File("target/invite-face.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/invite-face.png")
    }
}
