package net.calreto.soulheart;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyBackupAgent extends BackupAgentHelper 
{
    // A key to uniquely identify the set of backup data
    static final String PREFS_BACKUP_KEY = "prefs";
    /**
     * Only this SharedPreferences file is backed up; settings stored under another name are left
     * out.
     */
    public static final String PREFS	  = "user_preferences";
    
    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() 
    {            	
    	SharedPreferencesBackupHelper helper =  new SharedPreferencesBackupHelper(this, PREFS );
        // The key labels this helper's data inside the backup set.
        addHelper( PREFS_BACKUP_KEY, helper );
        
    }
    
}
