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
			// Clears handler before refreshing templates for the current visibility.
			default -> {
				final var view = (TabBarView) target;
				view.handler = null;
				view.updateTemplates(view.visible);
			}
		}
	}
}
