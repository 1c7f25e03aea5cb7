/*
 * Checks whether WeChat is installed and gives the user a short toast when it isn't. The share
 * code uses the two together.
 */
package com.jalvinor.utils.wc

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast

object WcUtils {

    /** Whether WeChat (package com.tencent.mm) is installed. */
    fun isWeixinAvilible(context: Context): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for a missing package, which becomes
            // false here. The returned info is not used.
            context.packageManager.getPackageInfo("com.tencent.mm", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** Tells the user to install WeChat. */
    fun checkWcInstall(context: Context) {
        Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show()
    }
}
