/*
 * Starts FrpService under Robolectric the way a host app does. It points nativeLibraryDir at stubs
 * so that the service runs the frpc there, and copies the file named by -Dconfig to
 * filesDir/config.toml. It then creates and starts the service and binds to it to reach the
 * instance. It prints the notification title and what a second start returns. After -Dseconds it
 * stops frpc and reports whether the service stopped itself.
 */
package com.dorridex.anime.frpc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Does the host's part in starting FrpService:
 * mvn -q test -Dtest=FrpServiceExample -Dconfig=PATH [-Dseconds=3]
 */
@RunWith(RobolectricTestRunner.class)
public class FrpServiceExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // On a phone the package manager sets it; here the stand-in in stubs/ is frpc.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        // Throws NullPointerException when -Dconfig is not given, and FileAlreadyExistsException
        // if config.toml is already there.
        Files.copy(Paths.get(System.getProperty("config")), new File(app.getFilesDir(), "config.toml").toPath());

        ServiceController<FrpService> controller =
                Robolectric.buildService(FrpService.class).create().startCommand(0, 1);
        // The binder returned by onBind hands back the running service instance.
        FrpService service =
                ((FrpService.FrpServiceBinder) controller.get().onBind(controller.getIntent())).getService();

        System.out.println("notification: " + shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(1).extras.getCharSequence("android.title"));
        // Prints 2, because frpc is already running.
        System.out.println("second startFrpc() returns " + service.startFrpc());

        // Without -Dseconds this waits 3 × 1000 = 3000 ms.
        Thread.sleep(1000L * Integer.getInteger("seconds", 3));
        service.stopFrpc();
        System.out.println("service stopped itself: " + shadowOf(service).isStoppedBySelf());
    }
}
