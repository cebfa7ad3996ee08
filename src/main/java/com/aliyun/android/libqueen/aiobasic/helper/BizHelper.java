/*
 * Reports whether the app holds the external-storage write permission, and supplies a device
 * identifier that is meant to persist across runs. getDeviceUUID returns a cached static value
 * when it has one. Otherwise it reads the identifier as a properties entry from a file under
 * external storage. When nothing usable is found, it generates a new dash-free random UUID and
 * queues writeUUIDToFile. The write runs as an executor task and re-queues itself on failure,
 * sharing the sWriteUUIDCount counter with getDeviceUUID, which resets it for each freshly
 * generated value.
 */
package com.aliyun.android.libqueen.aiobasic.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;
import java.util.UUID;

public class BizHelper {

    private static final String UUID_DIR = "AlivcData";
    private static final String UUID_FILE = "alivc_data.txt";
    private static final String UUID_PROP = "UUID";


    public static boolean checkWriteFilePermission() {
        Context context = ContextManager.getContext();
        // Without a context the permission is reported as missing instead of throwing.
        if (context == null) {
            return false;
        }
        int granted = context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(),
                Process.myUid());
        return granted == PackageManager.PERMISSION_GRANTED;
    }


    public static String getWriteFilePermission() {

        // Encodes the check as a flag string: "1" when granted, "0" otherwise, including when no
        // context is available.
        return checkWriteFilePermission()?"1":"0";
    }

    private static String sDeviceUUID;

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public synchronized static String getDeviceUUID() {
        if (!TextUtils.isEmpty(sDeviceUUID)) {
            return sDeviceUUID;
        }

        File mainDir = new File(Environment.getExternalStorageDirectory(), UUID_DIR);
        File file = new File(mainDir, UUID_FILE);
        // Reading is tried only if the directory exists or could be created; any failure, such as
        // a missing file, leaves sDeviceUUID empty so a new value is generated below.
        if (mainDir.exists() || mainDir.mkdir()) {
            try {
                Properties properties = new Properties();
                try (FileReader fr = new FileReader(file)) {
                    properties.load(fr);
                }
                sDeviceUUID = properties.getProperty(UUID_PROP);
            } catch (Throwable e) {
            }
        }
        if (TextUtils.isEmpty(sDeviceUUID)) {
            // Resetting the counter gives each newly generated value a full set of write attempts.
            sWriteUUIDCount = 0;
            // Stripping dashes turns the 36-character UUID string into 32 hex characters.
            sDeviceUUID = UUID.randomUUID().toString().replace("-", "");
            // The value is returned at once; persisting happens later and its failure does not
            // change this result.
            writeUUIDToFile(file, sDeviceUUID);
        }

        return sDeviceUUID;
    }


    private static int sWriteUUIDCount = 0;
    private static final int MAX_WRITE_COUNT = 10;

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static void writeUUIDToFile(final File file, final String uuid) {
        if (file == null || TextUtils.isEmpty(uuid)) {
            return;
        }
        ExecutorHelper.getInstance().submitDelay(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;

                try {
                    boolean isFileReadied = file.exists() || file.createNewFile();
                    Properties properties = new Properties();
                    properties.setProperty(UUID_PROP, uuid);
                    if (isFileReadied) {
                        try (FileWriter fw = new FileWriter(file)) {
                            properties.store(fw, null);
                        }
                        isSuccess = true;
                    }
                } catch (Throwable e) {
                } finally {
                    // The counter rises on every attempt, so after a reset an unwritable file is
                    // tried at most MAX_WRITE_COUNT (10) times, each retry re-queued with the same
                    // 3000 delay argument.
                    sWriteUUIDCount++;
                }
                if (!isSuccess && sWriteUUIDCount < MAX_WRITE_COUNT) {
                    writeUUIDToFile(file, uuid);
                }
            }
        }, 3000);
    }
}
