/*
 * Stand-in for the Android system around the app, inside Robolectric: it launches MainActivity,
 * creates, starts and destroys BridgeService on the app's own service intents (Robolectric only
 * records them), sends pending intents, answers document pickers with a file, and moves the main
 * looper and the clock in step with real time. It does the host's part only.
 */
package dk.selrelin.zemlabridge.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import dk.selrelin.zemlabridge.BridgeService;
import dk.selrelin.zemlabridge.MainActivity;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> screen;
    private ServiceController<BridgeService> service;
    private int startId;
    private long clock = System.nanoTime();
    /** The document picker the app waits on, if any. */
    public ShadowActivity.IntentForResult picker;
    /** The last activity the app started elsewhere. */
    public Intent started;

    /** The Zello app and the device's adbd, or null where this host has none. */
    public final Zello zello;
    public final Adbd adbd;

    public Host(Intent launch) { this(launch, true); }

    public Host(Intent launch, boolean device) {
        try {
            zello = device ? Zello.install(app) : null;
            adbd = device ? new Adbd(zello) : null;
        } catch (java.io.IOException e) {
            throw new IllegalStateException("adbd kunne ikke starte", e);
        }
        // As a person would allow it at the first start.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        step();
    }

    public MainActivity activity() { return screen.get(); }

    public BridgeService service() { return service == null ? null : service.get(); }

    /** Handles what the app asked of the system, then runs the main looper for the real time passed. */
    public void step() {
        long now = System.nanoTime();
        long passed = (now - clock) / 1_000_000;
        clock += passed * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!BridgeService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(BridgeService.class, intent).create();
            service.get().onStartCommand(intent, 0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) stopService();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) stopService();
        ShadowActivity.IntentForResult result = shadowOf(activity()).getNextStartedActivityForResult();
        if (result != null && result.intent.getAction().endsWith("_DOCUMENT")) picker = result;
        Intent other = shadowOf(app).getNextStartedActivity();
        if (other != null) started = other;
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void stopService() {
        if (service == null) return;
        service.destroy();
        service = null;
    }

    /** Runs the host for the given real time. */
    public void run(long millis) { until(() -> false, millis); }

    /** Runs the host until the condition holds or the time is out; answers whether it held. */
    public boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try { Thread.sleep(5); } catch (InterruptedException e) { return false; }
        }
    }

    /** Answers the waiting picker with the file, or cancels it when file is null. */
    public void pick(File file) {
        ShadowActivity.IntentForResult request = picker;
        picker = null;
        if (request == null) throw new IllegalStateException("Ingen dokumentvælger venter");
        shadowOf(activity()).receiveResult(request.intent,
                file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                file == null ? null : new Intent().setData(Uri.fromFile(file)));
        step();
    }

    public AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    public Notification notification() {
        return service == null ? null : shadowOf(service.get()).getLastForegroundNotification();
    }

    /** Taps the foreground notification's action with that title. */
    public boolean notificationAction(String title) throws PendingIntent.CanceledException {
        Notification notification = notification();
        if (notification == null || notification.actions == null) return false;
        for (Notification.Action action : notification.actions) {
            if (!title.contentEquals(action.title)) continue;
            action.actionIntent.send();
            step();
            return true;
        }
        return false;
    }

    public void close() {
        stopService();
        try { if (adbd != null) adbd.close(); } catch (java.io.IOException ignored) { }
        screen.pause().stop().destroy();
    }
}
