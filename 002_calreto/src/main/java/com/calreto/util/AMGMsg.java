/*
 * Integer codes placed in Message.what and posted to an Android Handler; AMGNativeWrapper.SendMsg
 * maps some command words onto them. The values fall into three ranges: 1000xx for general device
 * and account actions, 1001xx for in-app purchase events, and 1002xx for advertising actions.
 */
package com.calreto.util;

public class AMGMsg {
    // Androidmanager
	public static final int HANDLER_SHOW_KATOK_LOGIN = 100020;
	public static final int HANDLER_KATOK_CLOSE = 100021;
	public static final int HANDLER_KATOK_LOGOUT = 100022;
	public static final int HANDLER_KATOK_UNREGISTER = 100023;
	public static final int HANDLER_OPEN_MARKET = 100024;
	public static final int HANDLER_LOAD_WEB = 100025;
	public static final int HANDLER_OPEN_URL = 100026;
	public static final int HANDLER_TEXTEDITDIALOG = 100027;
	
	// Inapp
	public static final int HANDLER_PURCHASE_OK = 100100;
	public static final int HANDLER_PURCHASE_FAIL = 100101;
	public static final int HANDLER_INIT_INAPP = 100102;
	public static final int HANDLER_CONFIRM_FAIL = 100103;
	public static final int HANDLER_IAP_PURCHASE_CONFIRM = 100104;
	public static final int HANDLE_IAP_BUY_ITEM = 100105;

	// kakaoAD
	public static final int HANDLER_OPEN_KAKAOAD = 100200;
    public static final int HANDLER_SET_KAKAOAD_ACTION = 100201;
}
