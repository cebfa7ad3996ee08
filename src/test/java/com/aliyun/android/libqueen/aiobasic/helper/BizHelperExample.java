/*
 * Drives BizHelper through Robolectric's application as a caller would, and prints each result:
 * the write-permission flag before and after WRITE_EXTERNAL_STORAGE is granted, the device id from
 * two calls, and then the id file after a wait. The context goes into ContextManager before any
 * BizHelper call.
 */
package com.aliyun.android.libqueen.aiobasic.helper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Uses BizHelper as the library's caller does: mvn -q test -Dtest=BizHelperExample */
@RunWith(RobolectricTestRunner.class)
public class BizHelperExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextManager.setContext(app);
        System.out.println("write permission: " + BizHelper.getWriteFilePermission());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("write permission, granted: " + BizHelper.getWriteFilePermission());
        System.out.println("device UUID: " + BizHelper.getDeviceUUID());
        System.out.println("device UUID again: " + BizHelper.getDeviceUUID());
        // Gives the delayed write of the id time to finish; if the file is still missing,
        // readString throws and the run fails.
        Thread.sleep(4000);
        File file = new File(Environment.getExternalStorageDirectory(), "AlivcData/alivc_data.txt");
        System.out.println(file + ":\n" + Files.readString(file.toPath()));
    }
}
