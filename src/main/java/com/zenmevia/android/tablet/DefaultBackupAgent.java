/*
 * Backup agent that writes and reads no backup data itself. Once the system reports that a restore
 * has finished, it logs the event and passes the application context to App.onRestore. That method
 * signs the user out and either sets up App or opens the login screen.
 */
package com.zenmevia.android.tablet;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.apache.log4j.Logger;

/**
 * Default backup agent.
 * Performs no backup actions itself, only reacts to a finished restore.
 */
public class DefaultBackupAgent extends BackupAgent {

    private static Logger logger = Logger.getLogger(DefaultBackupAgent.class);

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {}

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) {}


    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
        logger.info("application restore finished");

        App.onRestore(getApplicationContext());
    }

}
