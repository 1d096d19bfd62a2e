package app.ui;

import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import emoji.EmojiEditTextDelegate;
import emoji.EmojiWatcher;
import emoji.KeyListenerWrapper;
import emoji.WrappedInputConnection;
import ipc.MessengerCompat;
import res.Styleable;
import util.Validation;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Built from an EditText, target and helper hold the view and its delegate. Built from a binder,
 * one of them holds a messenger and the other is null. The emoji methods cast helper, so they need
 * the EditText form.
 */
public final class EmojiEditTextHelper {
	public final Object target;
	public final Object helper;

	public EmojiEditTextHelper(EditText view) {
		target = view;
		helper = new EmojiEditTextDelegate(view);
	}

	/**
	 * Only the two listed descriptors are accepted. Any other is logged and raises
	 * RemoteException.
	 */
	public EmojiEditTextHelper(IBinder binder) throws RemoteException {
		final String interfaceDescriptor = binder.getInterfaceDescriptor();
		if ("android.os.IMessenger".equals(interfaceDescriptor)) {
			target = new Messenger(binder);
			helper = null;
			return;
		}
		if (!"com.google.android.gms.iid.IMessengerCompat".equals(interfaceDescriptor)) {
			Log.w("MessengerIpcClient", "Invalid interface descriptor: " + interfaceDescriptor);
			throw new RemoteException();
		}
		helper = new MessengerCompat(binder);
		target = null;
	}

	public KeyListener wrapKeyListener(final KeyListener keyListener) {
		// Null, numeric and already wrapped listeners come back unchanged, so wrapping never
		// nests.
		if (keyListener instanceof NumberKeyListener || keyListener instanceof KeyListenerWrapper || keyListener == null) return keyListener;
		return new KeyListenerWrapper(keyListener);
	}

	public final void applyAttributes(final AttributeSet attrs, final int defStyleAttr) {
		final var a = ((EditText) target).getContext()
				.obtainStyledAttributes(attrs, Styleable.TEXT_VIEW, defStyleAttr, 0);
		boolean enabled = true;
		// Index 14 holds the emoji enabled flag, which defaults to true.
		try { if (a.hasValue(14)) enabled = a.getBoolean(14, true); }
		finally { a.recycle(); }
		setEmojiEnabled(enabled);
	}

	public InputConnection wrapInputConnection(final InputConnection inputConnection, final EditorInfo info) {
		// Null and already wrapped connections are returned as they are.
		if (inputConnection == null || inputConnection instanceof WrappedInputConnection) return inputConnection;
		return new WrappedInputConnection(((EmojiEditTextDelegate) helper).impl.editText, inputConnection, info);
	}

	public void setEmojiEnabled(final boolean enabled) {
		final var watcher = ((EmojiEditTextDelegate) helper).impl.textWatcher;
		// Nothing happens when the state is unchanged.
		if (watcher.enabled != enabled) {
			if (watcher.initCallback != null) {
				// Unregister the pending load callback.
				final var emojiCompat = EmojiCompat.get();
				final var callback = watcher.initCallback;
				Validation.checkNotNull(callback, "initCallback cannot be null");
				// The pending init callback is removed under the write lock, so the callback list
				// is not changed while EmojiCompat uses it.
				final ReentrantReadWriteLock lock = emojiCompat.mInitLock;
				lock.writeLock().lock();
				try { emojiCompat.mInitCallbacks.remove(callback); }
				finally { lock.writeLock().unlock(); }
			}
			watcher.enabled = enabled;
			// Enabling applies the current load state right away.
			if (enabled) EmojiWatcher.applyLoadState(watcher.editText, EmojiCompat.get().getLoadState());
		}
	}
}
