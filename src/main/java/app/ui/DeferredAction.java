package app.ui;

import android.os.Build;
import android.view.WindowInsets;

import com.alsator.template.MainActivity;
import com.alsator.template.handlers.InterfaceHandler;

import app.overlay.BusyOverlay;
import app.overlay.DialogOverlay;
import app.overlay.KeyboardHeightWatcher;
import app.overlay.TabBarView;
import app.ui.theme.Theme;
import app.widget.BaseView;
import app.widget.FrameParams;

// Generic runnable class.
public final class DeferredAction implements Runnable {
	/**
	 * kind picks the action and the cast applied to target: 1 treats it as an InterfaceHandler, any
	 * other value as a TabBarView. A mismatched target throws ClassCastException.
	 */
	public final Object target;
	public final int kind;

	public DeferredAction(int type, Object instance) {
		super();
		kind = type;
		target = instance;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 1 -> ((InterfaceHandler) target).sendPending();
			default -> {
				// Handle view setup during layout.
				final var view = (TabBarView) target;
				// Setup waits for a nonzero measured height and runs once through the attached
				// flag. BoundsChanged below still fires on every run.
				if (view.contentFrame.height > 0 && !view.attached) {
					// Only execute this once.
					view.attached = true;
					var navigationBarTop = 0;

					// Measure size of system bars.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && view.getRootWindowInsets() != null) {
						// API 30+ ignores bar visibility, so hidden bars still count. Older
						// releases use the stable insets.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							final var barBounds = view.getRootWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
							Theme.insetTop = barBounds.top;
							// Math.max keeps an existing larger value.
							Theme.insetBottom = Math.max(barBounds.bottom, Theme.insetBottom);
						} else {
							Theme.insetTop = view.getRootWindowInsets().getStableInsetTop();
							Theme.insetBottom = Math.max(view.getRootWindowInsets().getStableInsetBottom(), Theme.insetBottom);
						}
					}
					if (Theme.insetTop > 0) {
						// Add background area.
						view.addView(view.background = new BaseView(view.getContext(), null, 6));
						view.background.setFrame(new FrameParams(0, 0, view.contentFrame.width, Theme.insetTop));
						view.background.setBackgroundColor(Theme.ThemeHelper.getIconColor(1));
					}

					// Create the navigation bar.
					view.addView(view.navigationBar = new BaseView(view.getContext(), null, 6));
					// The navigation bar starts below the background when one exists, otherwise at
					// 0. For example, a top inset of 63 puts it at y 63.
					navigationBarTop = view.background != null && view.background.getFrame() != null ?
									view.background.getFrame().topMargin + view.background.getFrame().height : 0;
					view.navigationBar.setFrame(new FrameParams(0, navigationBarTop, view.contentFrame.width, Theme.marginMedium));
					view.navigationBar.setBackgroundColor(Theme.ThemeHelper.getIconColor(1));

					// Create the tab bar.
					view.barHeight = Theme.ThemeHelper.dpToPx(view.getContext(), 40.0F);
					view.addView(view.tabBar = new BaseView(view.getContext(), null, 6));
					// Height is the 40dp bar plus insetBottom. Frame height 2000, bar 105
					// and 48 give 153, and the offset moves it to y 1847, flush with the bottom.
					view.tabBar.setFrame(new FrameParams(0, 0, view.contentFrame.width, view.barHeight + Theme.insetBottom));
					view.tabBar.setFrame(view.tabBar.getFrame().offset(0, view.contentFrame.height - view.tabBar.getFrame().height));
					view.tabBar.addView(view.tabBarSeparator = new BaseView(view.getContext(), null, 6));
					view.tabBarSeparator.setFrame(new FrameParams(0, 0, view.tabBar.getBounds().width, Theme.ThemeHelper.dpToPx(view.getContext(), 1.0F)));

					// Create and configure the dialog overlay.
					view.addView(view.dialog = new DialogOverlay(view.getContext(), view.contentFrame, view.get_model()));

					// Create and configure the busy overlay.
					view.addView(view.busyView = new BusyOverlay(view.getContext(), view.contentFrame, view.get_model()));

					// Called only after the dialog and busy overlays are added.
					if (view.loaded) view.load();

					if (view.visible) view.showOverlay();

					// Setup keyboard listener.
					final var rootView = MainActivity.instance.getWindow().getDecorView();
					// Registered once, inside the attached guard.
					rootView.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardHeightWatcher(rootView, view));
				}
				// update UI.
				view.onViewEvent(BaseView.ViewEvent.BoundsChanged);
			}
		}
	}
}
