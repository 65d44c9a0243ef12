package net.zensara.ugenframework;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shortcuts for the alert, confirm and loading dialogs shown by the screens.
 */
public class Dialog {

	/**
	 * Shows a message with a single OK button that just closes it.
	 */
	public static void showAlert(String msg, Context context) {
		// context must be able to show a window, such as an Activity.
		new AlertDialog.Builder(context)
				.setMessage(msg)
				.setPositiveButton("确定", null)
				.show();
	}

	/**
	 * Shows a spinning progress dialog. The caller dismisses it when the work is done.
	 */
	public static ProgressDialog showLoadingDialog(Context context) {
		ProgressDialog loading = new ProgressDialog(context);
		loading.setMessage("加载中...");
		loading.show();
		return loading;
	}

	/**
	 * Shows a dialog with a title, a message, an icon and an OK button. A cancel button is added
	 * only when cancelText is not null. Each button closes the dialog and calls its callback.
	 */
	public static void showDialog(String title, String msg, int iconRes,
			String okText, String cancelText, Context context,
			final Callback.AlertCallBack callBack) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setIcon(iconRes)
				.setPositiveButton(okText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// callBack must not be null.
						callBack.onOkClick();
					}
				});
		// Without a cancel button, closing with Back calls neither callback.
		if (cancelText != null) {
			builder.setNegativeButton(cancelText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callBack.onCancelClick();
						}
					});
		}
		builder.show();
	}
}
