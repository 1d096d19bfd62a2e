/*
 * Hosts the app's single content view: onCreate builds the model, the database helper, the handler
 * registry that depends on both, and a TabBarView set as content. Lifecycle callbacks then fan out
 * to every registered handler and to the tab bar. Each tab bar call is guarded by its isLoaded or
 * isResumed flag, so repeated transitions are skipped. Activity and permission results go to
 * whichever ResultCallback is set, and back presses go first to the top queued container's back
 * command.
 */
package com.alsator.template

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import app.core.DatabaseHelper
import app.core.MainViewModel
import app.handlers.HandlerRegistry
import app.overlay.TabBarView
import compat.PermissionRequester
import display.CutoutHelper

class MainActivity : Activity(), PermissionRequester.OnResultCallback {
    /**
     * Assigned in onCreate, and reading any of these three before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var _model: MainViewModel
    lateinit var _database: DatabaseHelper
    lateinit var _controller: HandlerRegistry
    /**
     * Cleared after an activity result but kept after permission results, so a caller must set it
     * again before each startActivityForResult.
     */
    var resultCallback: ResultCallback? = null
    var tabBarView: TabBarView? = null
    companion object {
        @SuppressLint("StaticFieldLeak")
        @JvmField
        var instance: MainActivity? = null
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (resultCallback == null) {
            return
        }
        if (permissions.isEmpty()) {
            return
        }
        // Makes one call per permission, pairing it with the grant result at the same index, so a
        // request for two permissions yields two calls sharing one requestCode. An empty array, as
        // on a cancelled request, delivers nothing.
        for (index in permissions.indices) {
            resultCallback!!.handlePermissionResult(requestCode, grantResults[index], permissions[index])
        }
    }
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // From API 28 on, cutout layout is configured and the status and navigation bars are made
        // translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CutoutHelper.configure(window.attributes)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }
        _model = MainViewModel()
        _database = DatabaseHelper(this)
        _controller = HandlerRegistry(_model, _database, this)
        // Set before the TabBarView is built, so instance is already available while the tab bar
        // is being constructed.
        instance = this
        val tabBarView = TabBarView(this, _model)
        this.tabBarView = tabBarView
        setContentView(tabBarView)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallback?.handleActivityResult(requestCode, resultCode, data)
        resultCallback = null
    }
    override fun onNewIntent(intent: Intent) {
        // Makes later getIntent calls return this new intent rather than the one that first
        // launched the activity.
        setIntent(intent)
        super.onNewIntent(intent)
    }
    override fun onPause() {
        super.onPause()
        val tabBarView = this.tabBarView
        if (tabBarView != null && tabBarView.isResumed) {
            tabBarView.pause()
        }
    }
    override fun onBackPressed() {
        if (_model.overlay == null) {
            // peek leaves the container in the queue. Only a true result from its back command
            // consumes the press; otherwise, or while an overlay is shown, the default back
            // behaviour runs.
            val container = _model.eventQueue.peek()
            var handled = false
            if (container != null) {
                val backCommand = container.backCommand
                if (backCommand != null && backCommand.dispatch(null, false)) {
                    handled = true
                }
            }
            if (handled) {
                return
            }
        }
        super.onBackPressed()
    }
    override fun onDestroy() {
        for (handler in _controller.handlers) {
            handler.destroy()
        }
        _controller.handlers.clear()
        // Fails when the database was never created
        _database.close()
        // Nulling the field makes the tab bar checks in the other lifecycle methods skip it.
        tabBarView = null
        super.onDestroy()
    }
    override fun onStart() {
        super.onStart()
        for (handler in _controller.handlers) {
            handler.start()
        }
        val tabBarView = this.tabBarView
        if (tabBarView != null && !tabBarView.isLoaded) {
            tabBarView.load()
        }
    }
    override fun onResume() {
        super.onResume()
        for (handler in _controller.handlers) {
            handler.resume()
        }
        val tabBarView = this.tabBarView
        if (tabBarView != null && !tabBarView.isResumed) {
            tabBarView.resume()
        }
    }
    override fun onStop() {
        super.onStop()
        val tabBarView = this.tabBarView
        if (tabBarView != null && tabBarView.isLoaded) {
            tabBarView.stop()
        }
    }
    interface ResultCallback {
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
        fun handlePermissionResult(requestCode: Int, grantResult: Int, permission: String)
    }
}
