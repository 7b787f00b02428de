package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the obfuscated support alert dialog; its builder builds a platform AlertDialog.
 */
public final class c {

	private c() {
	}

	public static final class a {
		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/** Lets the back key cancel the dialog. */
		public a a() {
			builder.setCancelable(true);
			return this;
		}

		public a a(View view) {
			builder.setView(view);
			return this;
		}

		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		public a b(String message) {
			builder.setMessage(message);
			return this;
		}

		public AlertDialog b() {
			return builder.create();
		}
	}
}
