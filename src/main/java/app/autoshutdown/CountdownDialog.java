/*
 * Dialog that shows a countdown or a final message, and forwards every key event and each dismiss
 * or cancel to a DialogCallback that must not be null.
 */
package app.autoshutdown;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class CountdownDialog extends Dialog{
	public Context context = null;
	public DialogCallback listener = null;
	public TextView messageView;
	public View closeButton;

	public CountdownDialog(Context context, int theme, int viewId, final int msgTextViewId, final int closeButtonId, final int powerOffId, DialogCallback listener) {
		super(context, theme);
		this.context = context;
		this.listener = listener;
		setContentView(viewId);
		messageView = (TextView) findViewById(msgTextViewId);
		closeButton= findViewById(closeButtonId);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				CountdownDialog.this.listener.onDismissed();
			}
		});
		setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Android's cancel also dismisses the dialog, so a cancel can reach onDismissed
				// twice.
				CountdownDialog.this.listener.onDismissed();
			}
		});
	}
	/**
	 * A negative count hides the close button and shows the resource as it is. Otherwise the
	 * resource is a format string filled with the count, so it must hold one integer placeholder.
	 */
	public void showMessage(int msgTextResId, int countdown) {
		if (countdown < 0) {
			closeButton.setVisibility(View.INVISIBLE);
			messageView.setText(context.getString(msgTextResId));
		} else {
			messageView.setText(String.format(context.getString(msgTextResId), countdown));
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The listener sees down and up events, repeats included, before the dialog's normal
		// handling, and the return value does not depend on it.
		listener.onKeyEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Dismissing on stop also notifies the listener through the dismiss listener.
		dismiss();
	}
	public interface DialogCallback {
		void onKeyEvent(KeyEvent event);
		void onDismissed();
	}
}
