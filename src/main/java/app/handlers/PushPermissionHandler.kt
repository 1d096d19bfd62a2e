/*
 * Manages consent to push messages and fetching of the push token. requestPushPermission runs on
 * register and after consent. It fetches the Firebase token only once the IsPushAllowed setting is
 * "1". The wizard's allowCommand saves that setting before anything else, so the later token
 * request is not skipped. On newer Android versions it first asks for the notification permission
 * and continues from the activity's callback. Push requests added to the pending queue are removed
 * right away.
 */
package app.handlers

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import app.action.Command
import compat.PermissionRequester
import app.model.Container
import app.model.ContainerCollection
import app.permission.PermissionChecker
import app.core.DatabaseHelper
import app.core.MainViewModel
import app.inbox.text.UserPreference
import com.alsator.template.MainActivity
import com.alsator.template.valueObjects.ContainerWizardNotifications
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestPush
import com.google.firebase.messaging.FirebaseMessaging

class PushPermissionHandler(model: MainViewModel, database: DatabaseHelper, context: Context, dataSource: DataSource) :
    ContentController(model, database, context, dataSource)
{
    fun requestPushPermission()
    {
        // Only fetch a token once the user has allowed push messages
        if (readSetting(UserPreference.IsPushAllowed) != "1")
        {
            return
        }

        val task = FirebaseMessaging.getInstance().token
        // The token arrives asynchronously and is handled by PushTokenListener, which gets this
        // handler.
        task.addOnSuccessListener(PushTokenListener(this))
    }

    override fun register()
    {
        super.register()

        requestPushPermission()
    }


    override fun onItemAdded(
        collection: ContainerCollection<RequestBase>,
        element: RequestBase
    )
    {
        // Only the model's pending request collection is filtered. Additions to any other
        // collection are ignored.
        if (collection != model.pendingRequests)
            return
        // Push requests are not kept in the pending queue
        if (element is RequestPush) {
            collection.remove(element)
        }
    }


    override fun handle(
        command: Command,
        argument: Any?,
        checkOnly: Boolean
    ): Boolean
    {
        val container = command.context
        if (container is ContainerWizardNotifications)
        {
            if (command === container.allowCommand)
            {
                if (checkOnly) return true
                // Written before any token request, because requestPushPermission reads this
                // setting.
                writeSetting(
                    UserPreference.IsPushAllowed,
                    "1"
                )
                // Asks at runtime only on Android 13 (API 33) or later, and only while the
                // permission is not granted. Otherwise the token is requested and the wizard
                // finishes at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && PermissionChecker.check(
                        appContext(),
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                )
                {
                    // Ask for the notification permission and continue once the user answered
                    val activity = MainActivity.instance!!
                    // Replaces any callback already set on the activity.
                    activity.resultCallback = object : MainActivity.ResultCallback {
                        override fun handleActivityResult(
                            requestCode: Int,
                            resultCode: Int,
                            data: Intent?
                        ) {
                        }

                        override fun handlePermissionResult(
                            requestCode: Int,
                            grantResult: Int,
                            permission: String
                        ) {
                            if (grantResult == PackageManager.PERMISSION_GRANTED)
                                requestPushPermission()
                            // The wizard finishes whether or not the permission was granted. Only
                            // the token request depends on the result.
                            container.doneCommand?.dispatch(null, false)
                        }
                    }
                    PermissionRequester.request(
                        activity,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        0
                    )
                }
                else
                {
                    requestPushPermission()
                    container.doneCommand?.dispatch(null, false)
                }
            }
        }
        return true
    }

    override fun releaseItem(container: Container, isCurrent: Boolean)
    {
        if (container is ContainerWizardNotifications)
        {
            container.allowCommand?.clear()
        }

    }

    override fun initItem(container: Container, isCurrent: Boolean)
    {
        if (container is ContainerWizardNotifications)
        {
            // Paired with releaseItem, which clears this command.
            container.allowCommand = Command(this, container)
        }

    }
}
