/*
 * Acts as the DataSource shared by all content controllers, forwarding each call to every
 * controller in the handlers list in list order. confirmChange returns the first non-null answer,
 * and dispatchCommand stops at the first controller that claims the command; every other method
 * reaches all controllers. Before any controller exists, construction prepares app-wide state in
 * the static AppUtils, Theme and IconFont objects: storage directories, typefaces and theme sizes.
 * It then builds and registers the controllers, records the app version in shared preferences and
 * posts an empty Container to the view model's event queue.
 */
package app.handlers

import android.content.Context
import android.graphics.Typeface
import android.os.Debug
import app.collections.AppUtils
import app.container.ApplicationVersion
import app.model.Container
import app.core.DatabaseHelper
import app.core.MainViewModel
import app.ui.theme.IconFont
import app.ui.theme.Theme
import com.alsator.template.handlers.InterfaceHandler
import com.alsator.template.valueObjects.Navigation
import java.io.File

class HandlerRegistry(
	viewModel: MainViewModel,
	database: DatabaseHelper,
	val context: Context
) : DataSource {
	/**
	 * Declared before init, so it is already set when init reads it; the same holds for handlers.
	 */
	val versionKey = "ControllerLastApplicationVersion"
	/**
	 * The order matters, because it decides which controller answers confirmChange and
	 * dispatchCommand first.
	 */
	val handlers = ArrayList<ContentController>()

	override fun attachItem(container: Container, immediate: Boolean) {
		for (handler in handlers) {
			handler.attachItem(container, immediate)
		}
	}

	override fun <T : Container> addItem(container: T): T {
		for (handler in handlers) {
			handler.addItem(container)
		}

		return container
	}

	override fun enqueueItem(container: Container, immediate: Boolean) {
		for (handler in handlers) {
			handler.enqueueItem(container, immediate)
		}
	}

	override fun navigate(container: Navigation) {
		for (handler in handlers) {
			handler.navigate(container)
		}
	}

	override fun removeItem(container: Container?) {
		for (handler in handlers) {
			handler.removeItem(container)
		}
	}

	/**
	 * Returns null only when every controller returns null.
	 */
	override fun confirmChange(immediate: Boolean): Boolean? {
		for (controller in handlers) {
			val result = controller.confirmChange(immediate)

			if (result != null) {
				return result
			}
		}

		return null
	}

	override fun releaseItem(container: Container, immediate: Boolean) {
		for (handler in handlers) {
			handler.releaseItem(container, immediate)
		}
	}

	override fun cancelItem(container: Container, immediate: Boolean) {
		for (handler in handlers) {
			handler.cancelItem(container, immediate)
		}
	}

	override fun dispatchCommand(container: Container, property: Any?, checkOnly: Boolean): Boolean {
		for (controller in handlers) {
			if (controller.dispatchCommand(container, property, checkOnly)) {
				return true
			}
		}

		return false
	}

	override fun initItem(container: Container, immediate: Boolean) {
		for (handler in handlers) {
			handler.initItem(container, immediate)
		}
	}

	init {
		// debugLevel is raised to 1 only with a debugger attached; otherwise it keeps its existing
		// value.
		if (Debug.isDebuggerConnected()) {
			AppUtils.debugLevel = 1
		}

		@Suppress("REDUNDANT_INIT_EXPRESSION") context.apply {
			AppUtils.directoryContent = File(filesDir, "content")
			AppUtils.directoryProjects = File(AppUtils.directoryContent, "projects")
			AppUtils.directoryFiles = File(AppUtils.directoryContent, "files")
			AppUtils.directoryShares = File(filesDir, "shares")

			// mkdirs also creates the missing content parent of projects and files. Directories
			// that already exist are left as they are.
			arrayOf(
				AppUtils.directoryProjects,
				AppUtils.directoryFiles,
				AppUtils.directoryShares,
				cacheDir
			).forEach { directory ->
				directory.apply {
					if (!exists()) {
						mkdirs()
					}
				}
			}
		}

		Theme.fontRegular = Typeface.createFromAsset(context.assets, "fonts/Roboto-Regular.ttf")
		Theme.fontBold = Typeface.createFromAsset(context.assets, "fonts/Roboto-Bold.ttf")
		Theme.fontDefault = Theme.fontRegular

		@Suppress("REDUNDANT_INIT_EXPRESSION") Theme.ThemeHelper.apply {
			// Each text size is converted from sp with spToPx and then scaled by 96/72. If spToPx
			// returns 24, the stored size is 24 × 96 / 72 = 32.
			Theme.textSizeSmall = 22f
				.let { spToPx(context, it) }
				.let { it * (96f / 72f) }
			Theme.textSizeTitle = 20f
				.let { spToPx(context, it) }
				.let { it * (96f / 72f) }
			Theme.textSizeMedium = 18f
				.let { spToPx(context, it) }
				.let { it * (96f / 72f) }
			Theme.textSizeLarge = 16f
				.let { spToPx(context, it) }
				.let { it * (96f / 72f) }
			Theme.textSizeTiny = 15f
				.let { spToPx(context, it) }
				.let { it * (96f / 72f) }
			Theme.textSizeXLarge = 14f
				.let { spToPx(context, it) }
				.let { it * (96f / 72f) }
			Theme.textSizeDefault = 13f
				.let { spToPx(context, it) }
				.let { it * (96f / 72f) }
			Theme.textSizeHuge = 12f
				.let { spToPx(context, it) }
				.let { it * (96f / 72f) }
			Theme.textSizeCaption = 10f
				.let { spToPx(context, it) }
				.let { it * (96f / 72f) }
			Theme.textSizeSubtitle = 8f
				.let { spToPx(context, it) }
				.let { it * (96f / 72f) }
			Theme.textSizeBody = Theme.textSizeCaption
			// Spacing and radii go through dpToPx only, without the 96/72 factor applied to text
			// sizes.
			Theme.paddingLarge = 10f
				.let { dpToPx(context, it) }
			// marginSmall, paddingSmall, paddingMedium and insetBottom all equal
			// paddingLarge, 10 dp.
			Theme.marginSmall = Theme.paddingLarge
			Theme.paddingSmall = Theme.marginSmall
			Theme.paddingMedium = Theme.marginSmall
			Theme.insetBottom = Theme.marginSmall
			Theme.marginMedium = 40f
				.let { dpToPx(context, it) }
			Theme.marginLarge = 40f
				.let { dpToPx(context, it) }
			Theme.radiusSmall = 45f
				.let { dpToPx(context, it) }
			Theme.radiusLarge = 5f
				.let { dpToPx(context, it) }
		}

		IconFont.fontRegular =
			Typeface.createFromAsset(context.assets, "fonts/Font Awesome 6 Pro-Regular-400.otf")
		IconFont.fontSolid =
			Typeface.createFromAsset(context.assets, "fonts/Font Awesome 6 Pro-Solid-900.otf")

		handlers.apply {
			// Each controller gets this registry as its dataSource while the list is still being
			// filled. A call back into the registry from a constructor therefore reaches only the
			// controllers added before it.
			add(TrackingSyncController(viewModel, database, context, this@HandlerRegistry))
			add(FilesHandler(viewModel, database, context, this@HandlerRegistry))
			add(NavigationCommandHandler(viewModel, database, context, this@HandlerRegistry))
			add(InterfaceHandler(viewModel, database, context, this@HandlerRegistry))
			add(UserFlowPresenter(viewModel, database, context, this@HandlerRegistry))
			add(AttendeeSync(viewModel, database, context, this@HandlerRegistry))
			add(PushPermissionHandler(viewModel, database, context, this@HandlerRegistry))
			add(ContentSyncController(viewModel, database, context, this@HandlerRegistry))
			add(SessionSyncController(viewModel, database, context, this@HandlerRegistry))
			add(MessageListController(viewModel, database, context, this@HandlerRegistry))
			add(LikesSyncHandler(viewModel, database, context, this@HandlerRegistry))
			add(ContactsHandler(viewModel, database, context, this@HandlerRegistry))
			add(PicturesHandler(viewModel, database, context, this@HandlerRegistry))
			add(PhotoboothHandler(viewModel, database, context, this@HandlerRegistry))
			add(ScannerHandler(viewModel, database, context, this@HandlerRegistry))
			add(ChatbotSyncHandler(viewModel, database, context, this@HandlerRegistry))
		}

		// register runs only after the whole list is built, in list order.
		for (handler in handlers) {
			handler.register()
		}

		context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).apply {
			// On first run the stored value is null, which differs from the current string, so the
			// current version is written then.
			val version = getString(versionKey, null)
			val current = "1.0.0.4"

			if (version != current) {
				for (handler in handlers) {
					// Both versions are parsed per handler; the current one must be valid
					ApplicationVersion.parse(version)
					ApplicationVersion.parse(current)!!
				}

				edit().putString(versionKey, current).apply()
			}
		}

		// The empty Container is posted last, after every controller has been registered.
		viewModel.eventQueue.add(Container())
	}
}
