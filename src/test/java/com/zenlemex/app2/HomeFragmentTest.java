/*
 * Checks the home screen's behaviour end to end against an in-process server. Each test launches
 * NewHomeActivity through Robolectric, drives it with clicks, local broadcasts and simulated
 * system events, and asserts on tiles, dialogs, toasts, notifications and the SP_BIKE_SHIELD
 * preferences. Answers arrive asynchronously, so tests wait against a deadline while idling the
 * main looper. State that outlives a test, namely the server property, the in-flight flag, the
 * cached position and the shown-dialog list, is reset in setUp or offset in launch.
 */
package com.zenlemex.app2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenlemex.app.R;
import com.zenlemex.app.background.services.GpsService;
import com.zenlemex.app.constances.CONSTANCES;
import com.zenlemex.app.constances.WebAPIRequest;
import com.zenlemex.stubs.ShieldServer;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Base URL of the one server started for the whole class; setUp republishes it before every
     * test.
     */
    private static String server;
    private ActivityController<NewHomeActivity> controller;
    private NewHomeActivity activity;
    private int shownBefore;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 picks a free port.
        HttpServer http = ShieldServer.start(0);
        server = "http://127.0.0.1:" + http.getAddress().getPort();
        // a server that refuses every request, for the failure paths
        http.createContext("/refusing/api/RegistrationNew/detectLocation", exchange -> {
            byte[] answer = "{\"status\":\"0\"}".getBytes();
            // The declared length must match the bytes written, or the client would wait for more
            // body.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
    }

    @Before
    public void setUp() {
        // Reset each time because some tests switch the property to the refusing path.
        System.setProperty("zenlemex.server", server);
        // The flag is static and would otherwise keep a previous test's value.
        CONSTANCES.isWebServiceCallDone = true;
        // Every test starts with a cached position of 48.1, 11.5 unless it overrides or removes
        // it.
        prefs().edit().putString("current_latitude", "48.1").putString("current_longitude", "11.5").commit();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SP_BIKE_SHIELD", Context.MODE_PRIVATE);
    }

    private void launch(Intent intent) {
        // Closing first keeps at most one activity alive, so a second launch behaves like
        // reopening the app.
        close();
        // The shown-dialog list spans all launches; remembering its size lets progressDialogs
        // count only this launch's dialogs.
        shownBefore = ShadowDialog.getShownDialogs().size();
        controller = Robolectric.buildActivity(NewHomeActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Stops the activity, as leaving it would: its fragment's receiver is unregistered. */
    @After
    public void close() {
        // The null check lets this run after a test that never launched or has already closed;
        // pause, stop and destroy follow lifecycle order.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private void launch() {
        launch(new Intent(RuntimeEnvironment.getApplication(), NewHomeActivity.class));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Runs the work the click posted to the main looper before the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    /** The first tap on a tile: the licence dialog, then its OK. */
    private void tapThroughLicence(int tile) {
        view(tile).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
    }

    /** Sends the UI broadcasts, then lets the receiver handle them all, one after another. */
    private void broadcast(String... messages) {
        for (String message : messages) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(
                    new Intent("com.zenlemex.app.ui.update").putExtra("com.zenlemex.app.ui.message", message));
        }
        // Idling once, after all the sends, queues every message before any is handled, which is
        // how two activations reach the receiver back to back.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the request's answer has been handled. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Fails the test after 10 s rather than hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < deadline);
            // Sleeping lets the request progress; idle only runs what is already due.
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Advances the clock by 600 ms so that work posted with a delay after the answer has also
        // run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void awaitActivation() throws InterruptedException {
        // If the flag is still true when this is called, the loop exits at once and only the 600
        // ms advance runs.
        await(() -> CONSTANCES.isWebServiceCallDone);
    }

    private static void awaitToast() throws InterruptedException {
        // Any toast counts, so this only waits usefully when no toast has been shown yet in the
        // test.
        await(() -> ShadowToast.getLatestToast() != null);
    }

    /** Only that tile selected and enabled; with 0, all tiles reset. */
    private void assertActive(int tile) {
        // For R.id.rlCar the car tile is selected and enabled while bicycle and bike are neither;
        // for 0 nothing is selected and every tile is enabled.
        for (int id : new int[]{R.id.rlBicycle, R.id.rlBike, R.id.rlCar}) {
            assertEquals(id == tile, view(id).isSelected());
            assertEquals(tile == 0 || id == tile, view(id).isEnabled());
        }
    }

    /** The "Activating..." and "Deactivating..." dialogs shown since the launch. */
    private long progressDialogs() {
        // Dialogs before shownBefore belong to earlier launches.
        return ShadowDialog.getShownDialogs().stream().skip(shownBefore).filter(d -> d instanceof ProgressDialog).count();
    }

    // 1
    @Test
    public void startShowsTheDashboard() {
        // Also checks the launch side effects: the tracking service start and a stored device id.
        launch();
        assertEquals("Dashboard", ((TextView) view(R.id.tvTitle)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.btnShare).getVisibility());
        assertEquals(View.GONE, view(R.id.btnSignOut).getVisibility());
        assertTrue(view(R.id.ll_slide_menu_home).isSelected());
        assertEquals(View.VISIBLE, view(R.id.viewDashBoard).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.viewSettings).getVisibility());
        assertEquals(GpsService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertFalse(prefs().getString("device_id", "").isEmpty());
    }

    // 2
    @Test
    public void campaignPromptOpensTheCampaign() {
        launch();
        // The first dialog on launch is the campaign prompt; its positive button stores the flag
        // and opens the campaign in a browser.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("is_indiegogo_shown", false));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.vehicle-alerts.example/indiegogo", browser.getDataString());
    }

    @Test
    public void campaignPromptNoThanksStoresAndBackDoesNot() {
        launch();
        // cancel acts like Back: the flag stays unset, so the next launch shows the prompt again
        // and the negative click below has a dialog to hit.
        dialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertFalse(prefs().getBoolean("is_indiegogo_shown", false));
        launch();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("is_indiegogo_shown", false));
    }

    // 3, 4
    @Test
    public void licenceThenTapActivatesTheShield() throws Exception {
        launch();
        view(R.id.rlBicycle).performClick();
        // The licence text must be the raw resource, verbatim.
        InputStream is = activity.getResources().openRawResource(R.raw.license_agreement);
        assertEquals("Terms and Agreement", shadowOf(dialog()).getTitle().toString());
        assertEquals(new String(is.readAllBytes()), shadowOf(dialog()).getMessage().toString());

        // Drops the tracking service started at launch, so the check below sees only a start
        // caused by activation.
        shadowOf(activity.getApplication()).clearStartedServices();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("is_license_shown", false));
        // Right after OK the latest dialog is the progress dialog.
        assertEquals("Activating...", shadowOf((ProgressDialog) dialog()).getMessage().toString());
        awaitActivation();

        assertActive(R.id.rlBicycle);
        assertEquals("Bicycle", prefs().getString("current_activated_vehicle", ""));
        assertNotNull(shadowOf(activity).getNextStartedService());
        // The progress dialog is gone once the activation has been handled.
        assertFalse(dialog().isShowing());
    }

    // 5
    @Test
    public void carActivationAlertsOfANearbyShield() throws Exception {
        // Own position is 10.0, 10.0, with both acoustic and visual alerts on.
        prefs().edit().putString("current_latitude", "10.0").putString("current_longitude", "10.0")
                .putBoolean("setting_acoustic", true).putBoolean("setting_visual", true).commit();
        // Registers another shield directly on the server, 0.0002 degrees further north; the host
        // in this URL is replaced by the test server through zenlemex.server.
        WebAPIRequest.makeJsonObjHttpRequest("https://admin2.vehicle-alerts.example/api/RegistrationNew/detectLocation", "POST",
                Arrays.<NameValuePair>asList(new BasicNameValuePair("data", "{\"device_token\":\"bicycle\",\"type\":\"active\","
                        + "\"latitude\":\"10.0002\",\"longitude\":\"10.0\",\"vehicle_category\":\"Bicycle\",\"range\":\"50\"}")));
        launch();
        tapThroughLicence(R.id.rlCar);
        awaitActivation();

        assertActive(R.id.rlCar);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // 0.0002 degrees of latitude at about 111.2 km per degree is 22.2 m, shown as 22 m; the
        // other shield's latitude is the larger, hence N.
        assertEquals("Bicycle 22 m away to the N", shadowOf(notification).getContentText().toString());
        // The acoustic alert adds the default sound; the visual alert is the dialog with the same
        // text, checked next.
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        assertEquals("Bicycle 22 m away to the N", shadowOf(dialog()).getMessage().toString());
    }

    // 6
    @Test
    public void tapOnTheActiveTileDeactivates() throws Exception {
        launch();
        tapThroughLicence(R.id.rlBike);
        awaitActivation();
        // A tap on the tile that is already active starts deactivation instead.
        view(R.id.rlBike).performClick();
        assertEquals("Deactivating...", shadowOf((ProgressDialog) dialog()).getMessage().toString());
        awaitToast();
        assertEquals("Shield Deactivated", ShadowToast.getTextOfLatestToast());
        // Afterwards every tile is enabled again and none is selected.
        assertActive(0);
        assertEquals("", prefs().getString("current_activated_vehicle", ""));
    }

    // 7
    @Test
    public void broadcastDeactivatesTheShield() throws Exception {
        launch();
        tapThroughLicence(R.id.rlBicycle);
        awaitActivation();
        // The deactivate-all message ends the shield just as a tap would.
        broadcast("please_deactivate_all_shield");
        awaitToast();
        assertEquals("Shield Deactivated", ShadowToast.getTextOfLatestToast());
        assertActive(0);
    }

    // 8, and a second activation while the first is in flight is skipped
    @Test
    public void broadcastActivatesTheChosenVehicleOnce() throws Exception {
        launch();
        // A broadcast activation takes its vehicle from now_which_vehicle; Motorcycle maps to the
        // rlBike tile.
        prefs().edit().putString("now_which_vehicle", "Motorcycle").commit();
        // Two activations arrive back to back; the second is dropped while the first is in flight,
        // so only one progress dialog appears.
        broadcast("please_activate_shield", "please_activate_shield");
        awaitActivation();
        assertEquals(1, progressDialogs());
        assertActive(R.id.rlBike);
        assertEquals("Motorcycle", prefs().getString("current_activated_vehicle", ""));
    }

    // 9
    @Test
    public void broadcastShowsTheServerMessage() {
        launch();
        broadcast("generate dialog mybikeshield Hello");
        // The text after the marker is shown as is, leading space included.
        assertEquals(" Hello", shadowOf(dialog()).getMessage().toString());
    }

    // 10, and a second start while that shield is active deactivates it
    @Test
    public void startFromANotificationActivates() throws Exception {
        // Activation from a notification uses now_which_vehicle, Bicycle here.
        prefs().edit().putString("now_which_vehicle", "Bicycle").commit();
        // The extra reaches the fragment through the arguments the activity sets from its intent.
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), NewHomeActivity.class).putExtra("from_custom_notification", true);
        launch(fromNotification);
        awaitActivation();
        assertActive(R.id.rlBicycle);
        // Launching again from the same notification while Bicycle is active closes the first
        // activity and deactivates.
        launch(fromNotification);
        awaitToast();
        assertEquals("Shield Deactivated", ShadowToast.getTextOfLatestToast());
        assertActive(0);
    }

    // 11
    @Test
    public void mapShowsTheCachedPosition() {
        launch();
        // The map icon starts GoogleMapActivity; building it from that intent shows the position
        // seeded in setUp.
        view(R.id.ivMap).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        GoogleMapActivity map = Robolectric.buildActivity(GoogleMapActivity.class, intent).setup().get();
        assertEquals("Last position: 48.1, 11.5", ((TextView) map.findViewById(R.id.tvPosition)).getText().toString());
    }

    // 12
    @Test
    public void trackingCachesEachFix() {
        launch();
        // The service is built from the intent the activity started, and create subscribes it to
        // GPS updates.
        Robolectric.buildService(GpsService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setSpeed(8.5f);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(getMainLooper()).idle();
        assertEquals("52.5", prefs().getString("current_latitude", ""));
        assertEquals("13.4", prefs().getString("current_longitude", ""));
        // Speed reaches the static field unchanged, in m/s.
        assertEquals(8.5f, CONSTANCES.currentSpeed, 0);
    }

    // 13
    @Test
    public void textMessagesShowWhileAShieldIsActive() throws Exception {
        prefs().edit().putBoolean("setting_im_services_on_off", true).commit();
        launch();
        tapThroughLicence(R.id.rlBicycle);
        awaitActivation();
        // an SMS-DELIVER from 1234 reading "Hi"
        byte[] pdu = HexFormat.of().parseHex("00040481214300006221512200000002C834");
        // The format extra tells getMessagesFromIntent how to parse the PDU.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
        activity.sendBroadcast(sms);
        shadowOf(getMainLooper()).idle();
        // While the shield is active the receiver shows the body in a dialog.
        assertEquals("Hi", shadowOf(dialog()).getMessage().toString());

        view(R.id.rlBicycle).performClick();
        awaitToast();
        // After deactivation the receiver is gone, so the same SMS must add no dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        activity.sendBroadcast(sms);
        shadowOf(getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    // 14
    @Test
    public void settingsDialogWritesTheSettings() {
        launch();
        view(R.id.ll_slide_menu_settings).performClick();
        // Three switches in order: acoustic, visual, IM services.
        assertEquals(3, shadowOf(dialog()).getItems().length);
        // Clicking items 0 and 2 turns acoustic and IM services on and leaves visual false.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(2);
        assertTrue(prefs().getBoolean("setting_acoustic", false));
        assertFalse(prefs().getBoolean("setting_visual", false));
        assertTrue(prefs().getBoolean("setting_im_services_on_off", false));
    }

    // 15
    @Test
    public void reopeningRestoresTheActiveTile() {
        // The stored name Four Wheeled restores the rlCar tile at launch.
        prefs().edit().putString("current_activated_vehicle", "Four Wheeled").commit();
        launch();
        assertActive(R.id.rlCar);
    }

    @Test
    public void gpsOffAsksToEnableIt() {
        launch();
        // With GPS disabled the tap stops before any request: a toast and no progress dialog.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tapThroughLicence(R.id.rlBicycle);
        assertEquals("Please enable GPS", ShadowToast.getTextOfLatestToast());
        assertEquals(0, progressDialogs());
    }

    @Test
    public void noConnectionShowsTheNetworkAlertOrAToast() {
        // Bicycle is active, so the tap below is a deactivation attempt.
        prefs().edit().putString("current_activated_vehicle", "Bicycle").commit();
        launch();
        // A null active network makes UTILS.isInternetAvailable return false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapThroughLicence(R.id.rlBicycle);
        // The tap path reports the missing connection with a toast.
        assertEquals("Internet is not avaialable", ShadowToast.getTextOfLatestToast());

        prefs().edit().putString("now_which_vehicle", "Motorcycle").commit();
        // The broadcast path instead shows the network alert dialog and clears the active tile.
        broadcast("please_activate_shield");
        assertEquals("No Internet Connection", shadowOf(dialog()).getTitle().toString());
        assertActive(0);
        assertEquals(0, progressDialogs());
    }

    @Test
    public void noCachedPositionSendsNothing() {
        // Without a cached latitude the tap sends nothing and never marks a request in flight.
        prefs().edit().remove("current_latitude").commit();
        launch();
        tapThroughLicence(R.id.rlBicycle);
        assertEquals(0, progressDialogs());
        assertTrue(CONSTANCES.isWebServiceCallDone);
    }

    @Test
    public void failedActivationResetsAllTiles() throws Exception {
        // Two failure modes in one test: a missing device id, then the refusing server.
        for (boolean refused : new boolean[]{false, true}) {
            prefs().edit().putString("current_activated_vehicle", "Bicycle").putString("now_which_vehicle", "Motorcycle").commit();
            launch();
            // onCreate would recreate a removed device id, so both changes are made only after
            // launch.
            if (refused) {
                System.setProperty("zenlemex.server", server + "/refusing");
            } else {
                prefs().edit().remove("device_id").commit();
            }
            broadcast("please_activate_shield");
            awaitActivation();
            // Either failure resets all tiles and clears the stored vehicle, even though Bicycle
            // was active before.
            assertActive(0);
            assertEquals("", prefs().getString("current_activated_vehicle", ""));
        }
    }

    @Test
    public void refusedDeactivationKeepsTheShield() throws Exception {
        prefs().edit().putString("current_activated_vehicle", "Bicycle").commit();
        launch();
        // The refusing server applies from here on, so the deactivation attempt gets status 0.
        System.setProperty("zenlemex.server", server + "/refusing");
        tapThroughLicence(R.id.rlBicycle);
        awaitToast();
        assertEquals("Deactivation Failed", ShadowToast.getTextOfLatestToast());
        // A refused deactivation leaves the shield active.
        assertActive(R.id.rlBicycle);
    }
}
