/*
 * Checks three BizHelper behaviours against Robolectric's application: the write-permission flag,
 * reading an id already on disk, and creating, caching and later storing a new id. setUp puts the
 * application back into ContextManager and clears BizHelper's cached id, so that each test starts
 * uncached whatever ran before.
 */
package com.aliyun.android.libqueen.aiobasic.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class BizHelperTest {

    private Application app;
    private File file;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ContextManager.setContext(app);
        // The id is cached in a static field that outlives each test.
        Field cached = BizHelper.class.getDeclaredField("sDeviceUUID");
        cached.setAccessible(true);
        // The null receiver is for the static field; the null value clears the cache, so the next
        // getDeviceUUID call reads the file or makes a new id.
        cached.set(null, null);
        // Same path as the example reads, under external storage.
        file = new File(new File(Environment.getExternalStorageDirectory(), "AlivcData"), "alivc_data.txt");
    }

    @Test
    public void writePermissionFlagFollowsContextAndGrant() {
        // A null context gives "0" rather than throwing.
        ContextManager.setContext(null);
        assertEquals("0", BizHelper.getWriteFilePermission());
        ContextManager.setContext(app);
        assertEquals("0", BizHelper.getWriteFilePermission());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("1", BizHelper.getWriteFilePermission());
    }

    @Test
    public void storedUuidIsReturnedAsItStands() throws IOException {
        file.getParentFile().mkdirs();
        // Uses Properties key=value form under the key UUID, the same key the last test reads
        // back.
        Files.writeString(file.toPath(), "UUID=stored-id\n");
        assertEquals("stored-id", BizHelper.getDeviceUUID());
    }

    @Test
    public void newUuidIsKeptAndWrittenAfterTheDelay() throws Exception {
        String uuid = BizHelper.getDeviceUUID();
        // 32 lowercase hex digits; the second call must return the same value from the cache.
        assertTrue(uuid.matches("[0-9a-f]{32}"));
        assertEquals(uuid, BizHelper.getDeviceUUID());
        // Outlasts the delay before the id is written; reading any sooner can find no file.
        Thread.sleep(4500);
        Properties stored = new Properties();
        try (FileReader reader = new FileReader(file)) {
            stored.load(reader);
        }
        assertEquals(uuid, stored.getProperty("UUID"));
    }
}
