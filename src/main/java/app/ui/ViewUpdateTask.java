package app.ui;

import app.overlay.TabBarView;

// Generic runnable class.
public final class ViewUpdateTask implements Runnable {
	public final Object target;
	public final int kind;

	public ViewUpdateTask(int type, Object instance) {
		super();
		kind = type;
		target = instance;
	}

	@Override
	public final void run() {
		switch (kind) {
			// Any kind other than 0 clears handler before refreshing templates for the current
			// visibility.
			case 0 -> ((ViewCallback) target).execute();
			default -> {
				final var view = (TabBarView) target;
				view.handler = null;
				view.updateTemplates(view.visible);
			}
		}
	}
}
