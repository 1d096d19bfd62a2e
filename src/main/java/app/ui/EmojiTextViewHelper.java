package app.ui;

import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import emoji.EmojiTextViewDelegate;
import res.Styleable;

public final class EmojiTextViewHelper {
	public final EmojiTextViewDelegate emojiHelper;
	public final TextView textView;

	public EmojiTextViewHelper(TextView view) {
		textView = view;
		emojiHelper = new EmojiTextViewDelegate(view);
	}

	public final InputFilter[] filterInputs(final InputFilter[] filters) {
		return emojiHelper.impl.filterInputs(filters);
	}

	/**
	 * attributes is the default style attribute. A missing flag means enabled, and the TypedArray
	 * is recycled even if reading fails.
	 */
	public final void applyAttributes(final AttributeSet attrs, final int attributes) {
		boolean enabled = true;
		final var a = textView.getContext()
				.obtainStyledAttributes(attrs, Styleable.TEXT_VIEW, attributes, 0);
		// Index 14 holds the emoji enabled flag, which defaults to true.
		try { if (a.hasValue(14)) enabled = a.getBoolean(14, true); }
		finally { a.recycle(); }
		// Goes through updateEnabled, not setEnabled.
		updateEnabled(enabled);
	}

	public final void setEnabled(boolean enabled) { emojiHelper.impl.setEnabled(enabled); }

	public final void updateEnabled(boolean enabled) { emojiHelper.impl.updateEnabled(enabled); }
}
