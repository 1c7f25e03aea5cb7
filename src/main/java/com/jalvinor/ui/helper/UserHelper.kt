/*
 * One shared holder, reached through instances, whose user ID stays empty until a caller sets it.
 */
package com.jalvinor.ui.helper

/** Holds the signed-in user's ID. Signing in is not part of this project: its caller sets it. */
class UserHelper private constructor() {

    var mUserID: String = ""

    companion object {
        val instances = UserHelper()
    }
}
