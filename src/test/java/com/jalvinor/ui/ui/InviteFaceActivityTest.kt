/*
 * Robolectric tests of the invite screen. openInviteFace starts the screen from the intent that
 * newInstance sends. It then idles the main looper until the pager has an adapter, which marks
 * that the posters are built. The tests then check pages, pixels, the toolbar and the intents that
 * go to WeChat. installWeChat registers WeChat's package so that the share buttons get past the
 * install check. Some tests replace RxJava schedulers or hooks, and resetRx clears these after
 * every test.
 */
package com.jalvinor.ui.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.jalvinor.ui.R
import com.jalvinor.ui.helper.UserHelper
import io.reactivex.Observable
import io.reactivex.internal.operators.observable.ObservableMap
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Starts the screen as a caller does, through newInstance, and waits until its posters show. */
fun openInviteFace(url: String, waitForPosters: Boolean = true): InviteFaceActivity {
    // A plain Activity is the caller, so Robolectric records the intent that newInstance starts.
    // That recorded intent then builds the screen, so its extras arrive exactly as newInstance
    // sets them.
    val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
    InviteFaceActivity.newInstance(caller, url, null)
    val activity = Robolectric.buildActivity(InviteFaceActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
    val pager = activity.findViewById<ViewPager>(R.id.mainViewPager)
    // Each pass sleeps 10 ms and then runs whatever the background work has posted to the main
    // looper. The 60 s deadline means a build that never finishes returns a screen with no posters
    // instead of hanging.
    val deadline = System.currentTimeMillis() + 60_000
    while (waitForPosters && pager.adapter == null && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return activity
}

fun installWeChat(activity: Activity) {
    // Only the package name is registered, which is enough for WcUtils.isWeixinAvilible to report
    // true.
    shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
}

@RunWith(RobolectricTestRunner::class)
class InviteFaceActivityTest {

    /**
     * This URL goes into every poster's QR code, and the first test decodes it back.
     */
    private val url = "https://example.com/invite?code=10086"

    /**
     * RxJavaPlugins hooks are global, so without this reset one test's replaced schedulers would
     * carry into the next.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    /** The page view that shows the poster built on the background resId (its corner keeps that colour). */
    private fun pageShowing(activity: Activity, resId: Int): ImageView {
        val pager = activity.findViewById<ViewPager>(R.id.mainViewPager)
        // The resource must decode to a BitmapDrawable. Its top-left pixel is what each page's
        // poster is compared against.
        val corner = (activity.resources.getDrawable(resId) as BitmapDrawable).bitmap.getPixel(0, 0)
        // single fails the test when no page matches or when more than one does, for instance if
        // two backgrounds share a corner colour.
        return (0 until pager.childCount).map { pager.getChildAt(it) as ImageView }
            .single { (it.drawable as BitmapDrawable?)?.bitmap?.getPixel(0, 0) == corner }
    }

    /**
     * Row-major ARGB pixels with a stride equal to the width, the layout that RGBLuminanceSource
     * and the pixel comparisons below expect.
     */
    private fun pixels(bitmap: Bitmap) =
        IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }

    @Test
    fun opensOnPage1WithEightPostersHoldingTheQrOfTheUrl() {
        UserHelper.instances.mUserID = "10086"
        val activity = openInviteFace(url)
        val pager = activity.findViewById<ViewPager>(R.id.mainViewPager)

        // getLatestDialog is not null here, so a loading dialog was shown during the build, and it
        // must be closed once the posters are in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // There are eight posters and page 1 is selected at start, so pages 0 and 2 both lie
        // beside it.
        assertEquals(8, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        val poster = (pageShowing(activity, R.mipmap.p1).drawable as BitmapDrawable).bitmap
        val source = RGBLuminanceSource(poster.width, poster.height, pixels(poster))
        // Decoding the QR back out of the finished poster's pixels shows that the code carries the
        // URL given to newInstance, unchanged.
        assertEquals(url, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
        // GalleryTransformer: the page beside the current one is scaled down
        assertEquals(1f, pageShowing(activity, R.mipmap.p4).scaleX)
        assertTrue(pageShowing(activity, R.mipmap.p1).scaleX < 1f)

        // The navigation button is the toolbar's only ImageButton child, and clicking it must
        // finish the screen.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tappingAPageMovesThePagerThere() {
        val activity = openInviteFace(url)
        // Tapping a page that is not the current one selects it, and the p11 poster is on page 3.
        pageShowing(activity, R.mipmap.p11).performClick()
        assertEquals(3, activity.findViewById<ViewPager>(R.id.mainViewPager).currentItem)
    }

    @Test
    fun mergeBitmapNeedsBothBitmapsAndDrawsTheIdTextByType() {
        UserHelper.instances.mUserID = "10086"
        val activity = openInviteFace(url)
        val density = activity.resources.displayMetrics.density
        // The background is 360 × 640 dp converted at this density, so positions given in dp, such
        // as the 430 to 450 dp rows checked below, fall inside it on any density.
        val background = Bitmap.createBitmap((360 * density).toInt(), (640 * density).toInt(), Bitmap.Config.ARGB_8888)
        background.eraseColor(Color.BLACK)
        // A 1 × 1 white QR on a black background changes exactly one pixel, which makes the drawn
        // result countable.
        val qr = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        qr.eraseColor(Color.WHITE)

        // If either bitmap is missing, the result is null rather than a partial poster.
        assertNull(activity.mergeBitmap(null, qr, 0f, 0f, 1))
        assertNull(activity.mergeBitmap(background, null, 0f, 0f, 1))

        // type 1: red text with its baseline at 450 dp
        val red = pixels(activity.mergeBitmap(background, qr, 0f, 0f, 1)!!).withIndex().count { (i, pixel) ->
            i / background.width in (430 * density).toInt()..(450 * density).toInt() &&
                Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80
        }
        // Row = pixel index / width. At density 1 the band covers rows 430 to 450, and more than
        // 20 strongly red pixels in it count as the drawn ID text.
        assertTrue(red > 20)

        // a type with no branch: only the QR's one pixel differs from the background
        val plain = pixels(activity.mergeBitmap(background, qr, 5f, 5f, 99)!!)
        // Type 99 draws no text, and the QR placed at (5, 5) turns just that pixel white.
        assertEquals(1, plain.count { it != Color.BLACK })
    }

    @Test
    fun anEmptyUrlStillOpensTheScreen() {
        // An empty URL must neither crash the screen nor leave it without pages: all eight appear
        // and the dialog closes.
        val activity = openInviteFace("")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(8, activity.findViewById<ViewPager>(R.id.mainViewPager).adapter!!.count)
    }

    @Test
    fun aPosterBuildThatFailsHidesTheLoadingWithoutACrash() {
        // Errors that reach no subscriber go to this handler, so a null here proves the failure
        // was handled inside the screen.
        var uncaught: Throwable? = null
        RxJavaPlugins.setErrorHandler { uncaught = it }
        // poster building throws, as when a background is not a BitmapDrawable
        RxJavaPlugins.setOnObservableAssembly { if (it is ObservableMap<*, *>) Observable.error<Any>(ClassCastException()) else it }
        // Trampoline runs io work on the calling thread, so the failure happens during setup
        // itself.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // There is no waiting, because the pager never gets an adapter once the build fails.
        openInviteFace(url, waitForPosters = false)
        // This runs what was posted to the main thread, which includes the error path that must
        // hide the dialog.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(uncaught)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun share1ButtonSavesTheCurrentPosterAndSendsItToMoments() {
        val activity = openInviteFace(url)
        installWeChat(activity)
        // Page 3 holds the p11 poster. Idling lets the pager settle there before the click, so the
        // share uses that poster.
        activity.findViewById<ViewPager>(R.id.mainViewPager).currentItem = 3
        shadowOf(Looper.getMainLooper()).idle()

        activity.findViewById<View>(R.id.share1Button).performClick()

        val poster = (pageShowing(activity, R.mipmap.p11).drawable as BitmapDrawable).bitmap
        // invite_face.jpg in the app's external files folder is where the Moments share writes the
        // current poster.
        val saved = BitmapFactory.decodeFile(File(activity.getExternalFilesDir(null), "invite_face.jpg").path)
        assertEquals(poster.width, saved.width)
        assertEquals(poster.height, saved.height)
        val difference = pixels(poster).zip(pixels(saved)).sumOf { (a, b) ->
            Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b))
        }
        // JPEG is lossy, so the two are compared by mean absolute RGB difference per pixel. That
        // difference can reach at most 765 (3 × 255), and it must stay under 6.
        assertTrue(difference.toDouble() / (poster.width * poster.height) < 6)

        // Robolectric records the started intent instead of opening WeChat.
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", sent.component!!.className)
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().startsWith("content://"))
    }

    @Test
    fun share2ButtonSendsTheCurrentPosterToFriends() {
        val activity = openInviteFace(url)
        installWeChat(activity)

        // The share goes out with WeChat installed and the pager still on its start page.
        activity.findViewById<View>(R.id.share2Button).performClick()

        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.component!!.className)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.action)
        // The friends share sends to ShareImgUI with ACTION_SEND_MULTIPLE, and the stream list
        // holds exactly one poster.
        assertEquals(1, sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun withoutWeChatNeitherButtonSendsAndTheUserIsToldToInstallIt() {
        val activity = openInviteFace(url)
        for (button in listOf(R.id.share1Button, R.id.share2Button)) {
            // The toast record is reset before each click, so the toast checked belongs to that
            // button.
            ShadowToast.reset()
            activity.findViewById<View>(button).performClick()
            assertNull(shadowOf(activity).nextStartedActivity)
            // For each button, no intent leaves the app and the install prompt shows.
            assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun aTapBeforeThePostersExistSendsNothing() {
        // the io work never runs, so no poster is built
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { } }
        // There is no waiting, because the adapter would never arrive and the loop would sit out
        // its full 60 s.
        val activity = openInviteFace(url, waitForPosters = false)
        installWeChat(activity)
        activity.findViewById<View>(R.id.share1Button).performClick()
        activity.findViewById<View>(R.id.share2Button).performClick()
        // Even with WeChat installed, taps before any poster exists must start nothing from either
        // button.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
