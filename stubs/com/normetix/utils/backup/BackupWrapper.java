/*
 * Stand-in for the SIP library's backup helper (com.normetix), handing on to Android's backup.
 */
package com.normetix.utils.backup;

import android.app.backup.BackupManager;
import android.content.Context;

public class BackupWrapper {
    private final BackupManager backupManager;

    private BackupWrapper(Context context) {
        backupManager = new BackupManager(context);
    }

    public static BackupWrapper getInstance(Context context) {
        return new BackupWrapper(context);
    }

    public void dataChanged() {
        backupManager.dataChanged();
    }
}
