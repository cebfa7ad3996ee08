/*
 * Android service that runs the frpc client as a child process while the service is in the
 * foreground; the client binary ships in the app's native library directory as libfrpc.so.
 * onStartCommand posts the ongoing notification, and then startFrpc launches the process with
 * config.toml from the app's files directory. startFrpc also starts a thread that reads the
 * process's merged output. The binder gives bound clients this service instance, so they can call
 * startFrpc and stopFrpc directly. Both methods are synchronized on the instance, which guards the
 * shared process field.
 */
package com.dorridex.anime.frpc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;

import kotlinx.coroutines.Job;

public final class FrpService extends Service {
    /**
     * Child process of the current frpc run; null before the first start and after stopFrpc has
     * stopped a live process.
     */
    private Process process;
    private Job job;

    public final class FrpServiceBinder extends Binder {
        public final FrpService getService() {
            return FrpService.this;
        }
    }

    private final FrpServiceBinder binder = new FrpServiceBinder();

    public FrpService() {
        super();
    }

    private final void showForegroundNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Notification channels exist only from Android O; on older versions the builder's channel
        // id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "FrpServiceChannel";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Frp Service",
                    NotificationManager.IMPORTANCE_LOW
            );

            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
        Notification notification = new NotificationCompat.Builder(this, "FrpServiceChannel")
                .setContentTitle("Frp Service Running")
                .setContentText("Frp client is running in the background")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build();

        // Id 1 tags the ongoing notification; startForeground requires a nonzero id.
        startForeground(1, notification);
    }

    public final synchronized int startFrpc() {
        try {
            // Return codes: 2 means a live process already exists and nothing new was started, 1
            // means a new process was launched.
            if (process != null && process.isAlive()) {
                return 2;
            }

            Context context = this.getApplicationContext();

            String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
            String dataDir = context.getFilesDir().getAbsolutePath();


            System.out.println("Starting frpc " + dataDir);
            // The library file is executed directly as a program, with "-c" pointing it at the
            // config file in the app's files directory.
            ProcessBuilder processBuilder =
                    new ProcessBuilder(
                            nativeLibDir + "/libfrpc.so",
                            "-c",
                            dataDir + "/config.toml");

            // Merging stderr into stdout lets the single reader thread below drain both streams.
            this.process = processBuilder.redirectErrorStream(true).start();
            // Drains frpc's log output, so that a full pipe never blocks frpc.
            InputStream output = this.process.getInputStream();
            new Thread(() -> {
                byte[] buffer = new byte[8192];
                try {
                    // The loop ends when frpc exits and the stream reaches end of file; a read
                    // error also just ends the thread.
                    while (output.read(buffer) != -1) {
                    }
                } catch (IOException e) {
                }
            }).start();
            System.out.println(
                    "Started frpc " + this.process.isAlive());

            return 1;
        } catch (Throwable thrown) {
            // Any failure, including an IOException from start, reaches the caller unchecked, so
            // onStartCommand can fail with it.
            throw sneakyThrow(thrown);
        }
    }

    public final synchronized void stopFrpc() {
        // Foreground state and the service itself are stopped only when a live process exists; if
        // frpc already exited, the service keeps running.
        if (process != null && process.isAlive()) {
            process.destroy();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            this.process = null;
        }

        if (job != null) {
            job.cancel(null);
        }
        this.job = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification();
        startFrpc();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and restarts frpc.
        return START_STICKY;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
