/*
 * A shared base for screens. Subclasses give the layout id and three set-up hooks, and onCreate
 * calls them once, in a fixed order, after the layout is in place. The toolbar helper and the
 * loading dialog are kept here so every screen handles them the same way. Each screen keeps one
 * dialog reference, which showLoading sets and hideLoading clears.
 */
package com.jalvinor.base

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

/**
 * Sets the content view, then lets the screen build itself in initPresenter, initViews and
 * initData. Also holds the toolbar set-up and the loading dialog that screens share.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * The dialog that showLoading opened last. It is null when none is showing, so hideLoading can
     * be called any number of times.
     */
    private var mLoading: ProgressDialog? = null

    abstract fun initPresenter(): Void?

    abstract fun initContentView(): Int

    abstract fun initViews()

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout goes in first, so that initViews, which runs later, can find its views.
        setContentView(initContentView())
        initPresenter()
        initViews()
        initData()
    }

    /** Makes the toolbar the action bar, with an up arrow that closes the screen. */
    fun initToorBar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    /** Shows a modal loading dialog with the text. */
    fun showLoading(text: String) {
        // The dialog is indeterminate and not cancelable, so Back doesn't close it: only
        // hideLoading does.
        mLoading = ProgressDialog.show(this, null, text, true, false)
    }

    fun hideLoading() {
        mLoading?.dismiss()
        mLoading = null
    }
}
