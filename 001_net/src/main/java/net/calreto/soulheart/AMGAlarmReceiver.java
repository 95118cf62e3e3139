/*
 * Receives the local alarm broadcasts scheduled by AMG.SetLocalAlarm and hands each intent to a
 * notification helper that vibrates by default.
 */
package net.calreto.soulheart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AMGAlarmReceiver extends BroadcastReceiver 
{
	private AMGNotificationBase notiObj = new AMGNotificationBase(true);
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		notiObj.processMessage(context, intent);
	}
}
