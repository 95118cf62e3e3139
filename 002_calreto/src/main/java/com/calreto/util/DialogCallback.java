package com.calreto.util;

/**
 * Answers of a dialog's buttons.
 */
public interface DialogCallback
{
	void onClickOK();

	void onClickNO();
}
