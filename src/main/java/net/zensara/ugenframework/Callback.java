package net.zensara.ugenframework;

/**
 * Callback interfaces used by the framework's dialogs.
 */
public class Callback {

	/**
	 * Called when one of the buttons of a dialog made by Dialog.showDialog is pressed.
	 */
	public interface AlertCallBack {
		/**
		 * onOkClick is for the positive button. onCancelClick comes only when the dialog was given
		 * a cancel text.
		 */
		void onOkClick();

		void onCancelClick();
	}
}
