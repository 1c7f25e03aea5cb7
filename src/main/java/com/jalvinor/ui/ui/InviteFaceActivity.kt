/*
 * Builds invite posters and lets the user share the one on screen. Each poster is a background
 * image with a QR code of the launch URL on top and the current user's ID written as text.
 * initData reads the URL and calls initImage, which renders every poster once on an I/O thread
 * into the bitmap fields; setImage then installs MainPagerAdapter on the main thread. The adapter
 * and both share buttons map a page position to one of those fields with the same eight-way table.
 * Each button saves the poster as invite_face.jpg and shares that file, and onDestroy disposes the
 * rendering chain.
 */
package com.jalvinor.ui.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.jalvinor.base.BaseActivity
import com.jalvinor.share.wc.WcShareUtils
import com.jalvinor.ui.R
import com.jalvinor.ui.helper.UserHelper
import com.jalvinor.ui.view.GalleryTransformer
import com.jalvinor.utils.image.ImageUtils
import com.jalvinor.utils.image.QRCodeUtil
import com.jalvinor.utils.image.SizeUtils
import com.jalvinor.utils.log.LogUtlis
import com.jalvinor.utils.wc.WcUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

/**
 * BaseActivity calls the hooks below; this class only supplies the layout id, a null presenter and
 * the view, data and destroy steps.
 */
class InviteFaceActivity : BaseActivity() {


    /**
     * Set in initData before initImage reads it; reading it earlier throws because it is lateinit.
     */
    private lateinit var mUrl: String
    /**
     * Holds the poster chosen by the last share tap. It is reassigned on every tap, so it always
     * follows the page on screen at tap time.
     */
    private var mBitmap: Bitmap? = null
    /**
     * Kept only so onDestroy can dispose the rendering chain and stop its result callbacks from
     * reaching a destroyed activity.
     */
    private var mDisposable: Disposable? = null

    /**
     * initImage assigns bitmap_1, 4, 5, 11, 13, 14, 15 and 16. Each stays null until that work
     * finishes, or for good if mergeBitmap returned null for that poster.
     */
    private var bitmap_1: Bitmap? = null
    private var bitmap_2: Bitmap? = null
    private var bitmap_3: Bitmap? = null
    private var bitmap_4: Bitmap? = null
    private var bitmap_5: Bitmap? = null
    private var bitmap_6: Bitmap? = null
    private var bitmap_7: Bitmap? = null
    private var bitmap_8: Bitmap? = null
    private var bitmap_9: Bitmap? = null
    private var bitmap_10: Bitmap? = null
    private var bitmap_11: Bitmap? = null
    private var bitmap_12: Bitmap? = null
    private var bitmap_13: Bitmap? = null
    private var bitmap_14: Bitmap? = null
    private var bitmap_15: Bitmap? = null
    private var bitmap_16: Bitmap? = null

    override fun initPresenter(): Void? {
        return null
    }

    override fun initContentView(): Int {
        return R.layout.activity_invite_face
    }

    companion object {
        /**
         * Starts the screen with the invite URL under the extra key "URL" and the explanation text
         * under "INVITEEXPLAIN".
         */
        fun newInstance(activity: Activity, url: String, inviteExplain: String?) {
            val intent = Intent(activity, InviteFaceActivity::class.java)
            intent.putExtra("URL", url)
            intent.putExtra("INVITEEXPLAIN", inviteExplain)
            activity.startActivity(intent)
        }
    }

    /**
     * Shares one saved image file to the external app named by the package and activity in the
     * component. If the availability check fails, it defers to WcUtils.checkWcInstall and sends
     * nothing. Any exception from building or starting the intent is logged and swallowed, so the
     * tap has no visible effect.
     */
    fun shareImages(file: File) {
        if (!WcUtils.isWeixinAvilible(this)) {
            WcUtils.checkWcInstall(this)
            return
        }
        try {
            val intent = Intent()
            intent.component = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
            intent.action = Intent.ACTION_SEND_MULTIPLE
            intent.type = "image/*"
            val imageUris = ArrayList<Uri>()

            // Below Android 9 a plain file URI is handed over. From Android 9 on, the image is
            // first inserted into the MediaStore and the content URI string that insertImage
            // returns is parsed. If insertImage returns null, Uri.parse throws and the catch logs
            // it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                imageUris.add(Uri.fromFile(file))
            } else {
                imageUris.add(Uri.parse(MediaStore.Images.Media.insertImage(contentResolver, file.absolutePath, file.name, null)))
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris) // 分享的图片
            // The external share screen opens in a task of its own instead of on this activity's
            // stack.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } catch (e: Exception) {
            LogUtlis.e(e.toString())
            e.printStackTrace()
        }
    }


    override fun initViews() {
        initToorBar(findViewById<Toolbar>(R.id.toolbar))
        // This button shares through WcShareUtils.sharePictureToTimeLine; share2Button sends the
        // same file through shareImages.
        findViewById<TextView>(R.id.share1Button).setOnClickListener {
            try {
                // This page-to-bitmap mapping must stay identical to the one in
                // MainPagerAdapter.instantiateItem, or the shared poster will differ from the one
                // on screen. Until initImage has finished, mBitmap is null. The !! then throws,
                // and the catch only logs it.
                mBitmap = when (findViewById<ViewPager>(R.id.mainViewPager).currentItem) {
                    0 -> {
                        bitmap_1
                    }

                    1 -> {
                        bitmap_4
                    }

                    2 -> {
                        bitmap_5
                    }

                    3 -> {
                        bitmap_11
                    }

                    4 -> {
                        bitmap_13
                    }

                    5 -> {
                        bitmap_14
                    }

                    6 -> {
                        bitmap_15
                    }

                    7 -> {
                        bitmap_16
                    }

                    else -> {
                        bitmap_1
                    }
                }
                // If saveImageToFile returns null, the second !! throws and the catch below logs
                // it.
                WcShareUtils.sharePictureToTimeLine(
                    this,
                    ImageUtils.saveImageToFile(this, mBitmap!!, "invite_face.jpg")!!
                )
            } catch (e: Exception) {
                LogUtlis.e(e.toString())
            }
        }

        // Uses the same position-to-poster table as share1Button and the adapter, so all three
        // must change together; only the share target differs.
        findViewById<TextView>(R.id.share2Button).setOnClickListener {
            try {
                mBitmap = when (findViewById<ViewPager>(R.id.mainViewPager).currentItem) {
                    0 -> {
                        bitmap_1
                    }

                    1 -> {
                        bitmap_4
                    }

                    2 -> {
                        bitmap_5
                    }

                    3 -> {
                        bitmap_11
                    }

                    4 -> {
                        bitmap_13
                    }

                    5 -> {
                        bitmap_14
                    }

                    6 -> {
                        bitmap_15
                    }

                    7 -> {
                        bitmap_16
                    }

                    else -> {
                        bitmap_1
                    }
                }
                // Goes through shareImages, so a missing app or a failed URI ends in a log line,
                // not a crash.
                shareImages(
                    ImageUtils.saveImageToFile(this, mBitmap!!, "invite_face.jpg")!!
                )
            } catch (e: Exception) {
                LogUtlis.e(e.toString())
            }
        }

    }

    @SuppressLint("SetTextI18n", "CheckResult")
    override fun initData() {
        // Calling toString() on a missing extra yields the text "null", so the QR codes would then
        // encode that text instead of failing.
        mUrl = intent.getStringExtra("URL").toString()
        initImage()
    }

    private fun initImage() {
        // The loading indicator is hidden in setImage, after every poster is built, or when
        // building fails.
        showLoading("初始化")
        // just("") emits one ignored value, so the map block runs exactly once on an I/O thread
        // and builds every poster. Its Unit result only triggers setImage on the main thread. Any
        // exception thrown inside goes to the error callback instead.
        mDisposable = Observable.just("").map {
            // All three QR codes encode the same URL, at 100, 60 and 80 dp square, and each poster
            // uses one of them. If dip2px multiplies by a density of 3, the codes are 300, 180 and
            // 240 pixels wide.
            val mQrCode = QRCodeUtil.createQRCodeBitmap(
                mUrl,
                SizeUtils.dip2px(this, 100f).toInt(),
                SizeUtils.dip2px(this, 100f).toInt()
            )
            val mQrCodeSmall = QRCodeUtil.createQRCodeBitmap(
                mUrl,
                SizeUtils.dip2px(this, 60f).toInt(),
                SizeUtils.dip2px(this, 60f).toInt()
            )
            val mQrCodeMedium = QRCodeUtil.createQRCodeBitmap(
                mUrl,
                SizeUtils.dip2px(this, 80f).toInt(),
                SizeUtils.dip2px(this, 80f).toInt()
            )

            // The cast requires each mipmap to load as a BitmapDrawable. Any other drawable type
            // throws ClassCastException, which ends the chain in the error callback with no
            // adapter set.
            var background = (resources.getDrawable(R.mipmap.p1) as BitmapDrawable).bitmap

            // Poster 1 places the 100 dp code at (70, 250) dp, so it spans 250 to 350 dp
            // vertically. Type 1 writes the red ID text on the 450 dp baseline, below the code.
            bitmap_1 = mergeBitmap(
                background,
                mQrCode,
                SizeUtils.dip2px(this, 70f),
                SizeUtils.dip2px(this, 250f),
                1
            )

            background = (resources.getDrawable(R.mipmap.p4) as BitmapDrawable).bitmap
            bitmap_4 = mergeBitmap(
                background,
                mQrCodeMedium,
                SizeUtils.dip2px(this, 85f),
                SizeUtils.dip2px(this, 265f),
                4
            )

            background = (resources.getDrawable(R.mipmap.p5) as BitmapDrawable).bitmap
            bitmap_5 = mergeBitmap(
                background,
                mQrCode,
                SizeUtils.dip2px(this, 70f),
                SizeUtils.dip2px(this, 250f),
                5
            )

            background = (resources.getDrawable(R.mipmap.p11) as BitmapDrawable).bitmap
            // The 60 dp code at (63, 376) dp spans 376 to 436 dp, and type 11 writes the ID on
            // baseline 130 dp, well above it.
            bitmap_11 = mergeBitmap(
                background,
                mQrCodeSmall,
                SizeUtils.dip2px(this, 63f),
                SizeUtils.dip2px(this, 376f),
                11
            )

            background = (resources.getDrawable(R.mipmap.p13) as BitmapDrawable).bitmap
            bitmap_13 = mergeBitmap(
                background,
                mQrCodeSmall,
                SizeUtils.dip2px(this, 66f),
                SizeUtils.dip2px(this, 375f),
                13
            )

            background = (resources.getDrawable(R.mipmap.p14) as BitmapDrawable).bitmap
            bitmap_14 = mergeBitmap(
                background,
                mQrCodeMedium,
                SizeUtils.dip2px(this, 45f),
                SizeUtils.dip2px(this, 295f),
                14
            )

            background = (resources.getDrawable(R.mipmap.p15) as BitmapDrawable).bitmap
            bitmap_15 = mergeBitmap(
                background,
                mQrCodeMedium,
                SizeUtils.dip2px(this, 35f),
                SizeUtils.dip2px(this, 288f),
                15
            )

            background = (resources.getDrawable(R.mipmap.p16) as BitmapDrawable).bitmap
            // Type 16 falls into the shared 5, 6, 8, 9, 16 branch of mergeBitmap.
            bitmap_16 = mergeBitmap(
                background,
                mQrCode,
                SizeUtils.dip2px(this, 80f),
                SizeUtils.dip2px(this, 260f),
                16
            )

        }
            .subscribeOn(Schedulers.io()) // 指定数据流产生的线程（指定上一个操作执行的线程）
            .observeOn(AndroidSchedulers.mainThread()) // 指定Observer所运行在的线程（指定下一个操作执行的线程）
            .subscribe({

                // Runs once, only after the whole map block has succeeded, so the pager never
                // receives a partly built set.
                setImage()
            }, {
                // The loading indicator is still hidden, but no adapter is set, so the pager stays
                // empty and share taps log an exception whenever their poster field is null.
                hideLoading()
                LogUtlis.e(it.toString())
            })

    }

    override fun onDestroy() {
        // Disposing before super stops a pending setImage call from touching the views of a
        // destroyed activity.
        mDisposable?.dispose()
        super.onDestroy()
    }

    private fun setImage() {
        hideLoading()
        // Keeps three pages on each side of the current one built and attached, so neighbouring
        // posters are not rebuilt while swiping.
        findViewById<ViewPager>(R.id.mainViewPager).offscreenPageLimit = 3
        // pageMargin is in pixels, not dp, so the gap between posters looks smaller on denser
        // screens.
        findViewById<ViewPager>(R.id.mainViewPager).pageMargin = 10
        findViewById<ViewPager>(R.id.mainViewPager).adapter = MainPagerAdapter()
        // Passing true reverses the drawing order, so pages are drawn from last to first.
        findViewById<ViewPager>(R.id.mainViewPager).setPageTransformer(true, GalleryTransformer())

        // Opens on position 1, which shows bitmap_4, with a page on either side of it.
        findViewById<ViewPager>(R.id.mainViewPager).currentItem = 1
    }

    inner class MainPagerAdapter : PagerAdapter() {
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the ImageView itself as the page key, so identity comparison
            // is enough.
            return view == obj
        }

        @SuppressLint("CheckResult")
        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            val view = ImageView(this@InviteFaceActivity)
            // FIT_XY stretches the poster to the view's size in both directions, ignoring its
            // aspect ratio.
            view.scaleType = ImageView.ScaleType.FIT_XY

            val bitmap = when (position) {
                0 -> {
                    bitmap_1
                }

                1 -> {
                    bitmap_4
                }

                2 -> {
                    bitmap_5
                }

                3 -> {
                    bitmap_11
                }

                4 -> {
                    bitmap_13
                }

                5 -> {
                    bitmap_14
                }

                6 -> {
                    bitmap_15
                }

                7 -> {
                    bitmap_16
                }

                else -> {
                    bitmap_1
                }
            }
            // A null field, left by a failed merge, gives an empty page instead of an error.
            view.setImageBitmap(bitmap)

            // 点击页面时切换到该页
            view.setOnClickListener {
                // Tapping a partly visible neighbour makes it the current item, and so the poster
                // the share buttons use.
                findViewById<ViewPager>(R.id.mainViewPager).currentItem = position
            }
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Removes the view added in instantiateItem. Nothing is cached, so returning to a page
            // builds a new ImageView.
            container.removeView(obj as View)
        }

        override fun getCount(): Int {
            // Must match the eight positions handled in the when above; with a count of 8, a valid
            // position never reaches the else branch.
            return 8
        }

    }


    /**
     * Returns a new ARGB_8888 bitmap the size of firstBitmap. It has firstBitmap as background,
     * the ID text placed according to type, and secondBitmap drawn with its top-left corner at
     * (left, top). Anything past the edges is clipped.
     * Returns null if either bitmap is null, and a type with no branch gets no text.
     */
    fun mergeBitmap(
        firstBitmap: Bitmap?, secondBitmap: Bitmap?, left: Float, top: Float, type: Int
    ): Bitmap? {
        // If the QR code or the background is null, the caller stores the null, and the pager and
        // share paths deal with it.
        if (firstBitmap == null || secondBitmap == null) {
            return null
        }

        // 获取第一张图片宽高
        val firstBitmapWidth = firstBitmap.width
        val firstBitmapHeight = firstBitmap.height

        // 创建一张画布
        val bitmap: Bitmap = Bitmap.createBitmap(
            firstBitmapWidth, firstBitmapHeight, Bitmap.Config.ARGB_8888
        )
        // Everything is drawn into this new bitmap; firstBitmap and secondBitmap themselves are
        // not changed.
        val canvas = Canvas(bitmap)

        // 将第一张图片画入画布
        canvas.drawBitmap(firstBitmap, 0f, 0f, null)


        // Every branch draws the same ID text and differs only in color, size and position. The y
        // value is the text baseline, so the glyphs rise above it. With FILL style, the 12f stroke
        // width does not thicken the letters. For example, type 11 starts the text 50 dp from the
        // left, on a baseline 130 dp down.
        when (type) {
            10 -> {
                val paint = Paint()
                paint.setColor(Color.WHITE)
                paint.style = Paint.Style.FILL
                paint.setStrokeWidth(12f)
                paint.textSize = SizeUtils.dip2px(this, 20f)
                canvas.drawText(
                    "邀请码ID:" + UserHelper.instances.mUserID,
                    SizeUtils.dip2px(this, 50f),
                    SizeUtils.dip2px(this, 342f),
                    paint
                )
            }

            11 -> {
                val paint = Paint()
                paint.setColor(Color.WHITE)
                paint.style = Paint.Style.FILL
                paint.setStrokeWidth(12f)
                paint.textSize = SizeUtils.dip2px(this, 20f)
                canvas.drawText(
                    "邀请码ID:" + UserHelper.instances.mUserID,
                    SizeUtils.dip2px(this, 50f),
                    SizeUtils.dip2px(this, 130f),
                    paint
                )
            }

            12 -> {
                val paint = Paint()
                paint.setColor(Color.WHITE)
                paint.style = Paint.Style.FILL
                paint.setStrokeWidth(12f)
                paint.textSize = SizeUtils.dip2px(this, 20f)
                canvas.drawText(
                    "邀请码ID:" + UserHelper.instances.mUserID,
                    SizeUtils.dip2px(this, 50f),
                    SizeUtils.dip2px(this, 420f),
                    paint
                )
            }

            13 -> {
                val paint = Paint()
                paint.setColor(Color.WHITE)
                paint.style = Paint.Style.FILL
                paint.setStrokeWidth(12f)
                paint.textSize = SizeUtils.dip2px(this, 20f)
                canvas.drawText(
                    "邀请码ID:" + UserHelper.instances.mUserID,
                    SizeUtils.dip2px(this, 50f),
                    SizeUtils.dip2px(this, 170f),
                    paint
                )
            }

            14 -> {
                val paint = Paint()
                paint.setColor(Color.WHITE)
                paint.style = Paint.Style.FILL
                paint.setStrokeWidth(12f)
                paint.textSize = SizeUtils.dip2px(this, 20f)
                canvas.drawText(
                    "邀请码ID:" + UserHelper.instances.mUserID,
                    SizeUtils.dip2px(this, 50f),
                    SizeUtils.dip2px(this, 178f),
                    paint
                )
            }

            15 -> {
                val paint = Paint()
                paint.setColor(Color.WHITE)
                paint.style = Paint.Style.FILL
                paint.setStrokeWidth(12f)
                paint.textSize = SizeUtils.dip2px(this, 20f)
                canvas.drawText(
                    "邀请码ID:" + UserHelper.instances.mUserID,
                    SizeUtils.dip2px(this, 50f),
                    SizeUtils.dip2px(this, 172f),
                    paint
                )
            }


            // Type 1 is the only branch that uses red; its position matches the shared 5, 6, 8, 9,
            // 16 branch.
            1 -> {
                val paint = Paint()
                paint.setColor(Color.RED)
                paint.style = Paint.Style.FILL
                paint.setStrokeWidth(12f)
                paint.textSize = SizeUtils.dip2px(this, 20f)
                canvas.drawText(
                    "邀请码ID:" + UserHelper.instances.mUserID,
                    SizeUtils.dip2px(this, 50f),
                    SizeUtils.dip2px(this, 450f),
                    paint
                )
            }

            2 -> {
                val paint = Paint()
                paint.setColor(Color.WHITE)
                paint.style = Paint.Style.FILL
                paint.setStrokeWidth(12f)
                paint.textSize = SizeUtils.dip2px(this, 20f)
                canvas.drawText(
                    "邀请码ID:" + UserHelper.instances.mUserID,
                    SizeUtils.dip2px(this, 50f),
                    SizeUtils.dip2px(this, 404f),
                    paint
                )
            }


            3 -> {
                val paint = Paint()
                paint.setColor(Color.WHITE)
                paint.style = Paint.Style.FILL
                paint.setStrokeWidth(12f)
                paint.textSize = SizeUtils.dip2px(this, 20f)
                canvas.drawText(
                    "邀请码ID:" + UserHelper.instances.mUserID,
                    SizeUtils.dip2px(this, 15f),
                    SizeUtils.dip2px(this, 381f),
                    paint
                )
            }


            // Type 4 uses 30 dp text on a baseline only 30 dp from the top, so the text's ascent
            // reaches close to the upper edge.
            4 -> {
                val paint = Paint()
                paint.setColor(Color.WHITE)
                paint.style = Paint.Style.FILL
                paint.setStrokeWidth(12f)
                paint.textSize = SizeUtils.dip2px(this, 30f)
                canvas.drawText(
                    "邀请码ID:" + UserHelper.instances.mUserID,
                    SizeUtils.dip2px(this, 15f),
                    SizeUtils.dip2px(this, 30f),
                    paint
                )
            }

            // initImage reaches this branch with types 5 and 16.
            5, 6, 8, 9, 16 -> {
                val paint = Paint()
                paint.setColor(Color.WHITE)
                paint.style = Paint.Style.FILL
                paint.setStrokeWidth(12f)
                paint.textSize = SizeUtils.dip2px(this, 20f)
                canvas.drawText(
                    "邀请码ID:" + UserHelper.instances.mUserID,
                    SizeUtils.dip2px(this, 50f),
                    SizeUtils.dip2px(this, 450f),
                    paint
                )
            }

            7 -> {
                val paint = Paint()
                paint.setColor(Color.WHITE)
                paint.style = Paint.Style.FILL
                paint.setStrokeWidth(12f)
                paint.textSize = SizeUtils.dip2px(this, 20f)
                canvas.drawText(
                    "邀请码ID:" + UserHelper.instances.mUserID,
                    SizeUtils.dip2px(this, 50f),
                    SizeUtils.dip2px(this, 80f),
                    paint
                )
            }
        }

        // 将第二张图片画入画布
        canvas.save()
        // The QR code is drawn last, so it covers the background and any ID text it overlaps.
        canvas.drawBitmap(secondBitmap, left, top, null)

        canvas.restore()


        return bitmap
    }


}
