/*
 * Tests FrpService's start and stop. The tests run libfrpc.so from nativeLibraryDir, either from
 * stubs or from a script written into filesDir. startFrpc returns 1 when it launches frpc and 2
 * when frpc is already running, and it throws IOException when there is no binary. A running frpc
 * comes with a notification with id 1 on channel FrpServiceChannel. stopFrpc ends the process,
 * removes that notification and stops the service.
 */
package com.dorridex.anime.frpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FrpServiceTest {

    private Application app;
    private File config;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        config = new File(app.getFilesDir(), "config.toml");
        // Only the path matters here, since it is checked on frpc's command line.
        Files.writeString(config.toPath(), "serverPort = 7000\n");
    }

    @Test
    public void startRunsFrpcUnderNotificationAndStopEndsIt() throws Exception {
        // The arguments are flags 0 and start id 1.
        ServiceController<FrpService> controller =
                Robolectric.buildService(FrpService.class).create().startCommand(0, 1);
        FrpService service =
                ((FrpService.FrpServiceBinder) controller.get().onBind(controller.getIntent())).getService();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("FrpServiceChannel", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("FrpServiceChannel"));
        // frpc runs as a child of the test JVM. This takes the first child, so another child
        // process would be picked up instead.
        ProcessHandle frpc = ProcessHandle.current().children().findFirst().get();
        // The service passes the config's absolute path after -c.
        assertTrue(frpc.info().commandLine().get().endsWith(" -c " + config.getAbsolutePath()));
        assertEquals(2, service.startFrpc());

        service.stopFrpc();
        // Waits up to 5 s for frpc to exit; a TimeoutException fails the test.
        frpc.onExit().get(5, TimeUnit.SECONDS);
        assertNull(shadowOf(manager).getNotification(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // With frpc ended, a new start returns 1, and the stop that follows ends that second
        // process.
        assertEquals(1, service.startFrpc());
        service.stopFrpc();
    }

    @Test
    public void startWithoutBinaryThrows() {
        // filesDir holds no libfrpc.so at this point, so launching it fails.
        app.getApplicationInfo().nativeLibraryDir = app.getFilesDir().getAbsolutePath();
        FrpService service = Robolectric.buildService(FrpService.class).create().get();
        assertThrows(IOException.class, service::startFrpc);
    }

    @Test
    public void chattyFrpcIsNotBlockedByItsOutput() throws Exception {
        File frpc = new File(app.getFilesDir(), "libfrpc.so");
        // The script writes 99999 bytes to both stdout and stderr, more than a typical pipe buffer
        // holds. If the service does not drain both streams, the script blocks and never exits.
        Files.writeString(frpc.toPath(), "#!/bin/sh\nhead -c 99999 /dev/zero | tee /dev/stderr\n");
        frpc.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = app.getFilesDir().getAbsolutePath();
        FrpService service = Robolectric.buildService(FrpService.class).create().get();
        service.startFrpc();
        // Gives the script time to write everything and exit.
        Thread.sleep(2000);
        // Only an frpc that wrote all its output has ended.
        assertEquals(1, service.startFrpc());
    }
}
