/*
 * Drives one whole session of the app in a simulated Android runtime and reports what a user would
 * see. The steps run strictly in order: the server property is set before any request, and the
 * tracking service gets a fix before a tile is tapped so that activation has a position. Every
 * dialog is answered through the latest-dialog shadow, so whichever dialog opened last is the one
 * clicked. Native graphics mode lets each snapshot render real pixels.
 */
package com.zenlemex.app2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenlemex.app.R;
import com.zenlemex.app.background.services.GpsService;
import com.zenlemex.app.constances.CONSTANCES;
import com.zenlemex.stubs.ShieldServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here, against the server stand-in in stubs/
 * (started in-process unless -Dzenlemex.server names one): mvn test -Dtest=AppLauncher
 * It launches NewHomeActivity as Android would, gives the tracking service one GPS fix, answers
 * the campaign prompt, taps the Bicycle tile (through the licence) and taps it again, printing
 * what the screen shows after each step and writing target/screen-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Port 0 lets the OS choose a free port; the chosen port is read back and published
        // through the property that WebAPIRequest uses to rewrite every request URL.
        if (System.getProperty("zenlemex.server") == null) {
            HttpServer server = ShieldServer.start(0);
            System.setProperty("zenlemex.server", "http://127.0.0.1:" + server.getAddress().getPort());
        }
        // setup runs create, start and resume, so onCreate has already started the tracking
        // service and added the fragment.
        NewHomeActivity activity = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        // Builds the service from the intent the activity asked to start; create registers its
        // location listener, which simulateLocation below then feeds.
        Robolectric.buildService(GpsService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the posted callbacks so the fix is in the preferences before the first snapshot.
        shadowOf(getMainLooper()).idle();
        show("start", activity);

        // At this point the latest dialog is the campaign prompt; its negative button dismisses it
        // and stores that it was shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The first tap on a tile opens the licence dialog instead of activating.
        activity.findViewById(R.id.rlBicycle).performClick();
        show("licence", activity);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Loops until the answer to the activation request has been handled on the main looper.
        idleUntil(() -> CONSTANCES.isWebServiceCallDone);
        show("activated", activity);

        // A tap on the tile that is already active sends the deactivation, and its toast ends the
        // wait.
        activity.findViewById(R.id.rlBicycle).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        show("deactivated", activity);
    }

    /** Runs the main looper, as time passes, until the answer has been handled. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The check comes only after a step, so at least one 100 ms advance always runs; the sleep
        // gives the request real time while idleFor moves the looper clock past delayed posts,
        // with no time limit.
        do {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (!done.getAsBoolean());
    }

    /**
     * Snapshots one step: prints the visible texts of the window and of any dialog still showing,
     * the latest toast, and each tile's label and state, then renders the window to
     * target/screen-<step>.png.
     */
    private static void show(String step, NewHomeActivity activity) throws Exception {
        System.out.println("== " + step);
        print(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Each tile's first child is taken to be its label.
        for (int id : new int[]{R.id.rlBicycle, R.id.rlBike, R.id.rlCar}) {
            View tile = activity.findViewById(id);
            System.out.println("tile " + ((TextView) ((ViewGroup) tile).getChildAt(0)).getText()
                    + ": selected=" + tile.isSelected() + " enabled=" + tile.isEnabled());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen-" + step + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // Depth-first walk; buttons are TextViews too, so their labels print, while hidden views
        // and views with empty text are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
