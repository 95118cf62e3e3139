/*
 * Backs up the "user_preferences" shared-preferences file through the platform backup service,
 * registering one helper under the key "prefs" when the agent is created.
 */
package com.calreto.soulheartunityamgplugin;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyBackupAgent extends BackupAgentHelper 
{
	public static final String PREFS = "user_preferences";
	static final String PREFS_BACKUP_KEY = "prefs";

    // Allocate a helper and add it to the backup agent
    @Override
   public void onCreate() 
    {
       SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS);
       
       addHelper(PREFS_BACKUP_KEY, helper);
   }
}
