/*
 * Runs the dashboard screen where the user turns a tracking shield on or off for one of three
 * vehicle kinds: "Bicycle", "Motorcycle" or "Four Wheeled", each shown as a selectable layout. A
 * tap, a local broadcast or a notification flag first checks GPS and stores the chosen kind in
 * "now_which_vehicle". If that layout is not yet selected, the stored coordinates go out in an
 * "active" request through UpdateDataToServer; if it is already selected, an "inactive" request
 * goes out through ChangeStateOnServer. Both tasks POST to the same endpoint, and on status "1"
 * they rewrite the layouts' selected and enabled state, the "current_activated_vehicle" and
 * "is_shield_activate" preferences, and start or stop GpsService. The static
 * CONSTANCES.isWebServiceCallDone flag is false while an activation is in flight, and broadcast or
 * notification activations start only when it is true. All settings go through the
 * PreferenceManager methods at the end, which use one private shared preferences file.
 */
package com.zenlemex.app2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlemex.app.R;
import com.zenlemex.app.background.services.GpsService;
import com.zenlemex.app.constances.CONSTANCES;
import com.zenlemex.app.constances.UTILS;
import com.zenlemex.app.constances.WebAPIRequest;
import com.zenlemex.app.sharedpreferencemanager.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener, PreferenceManager {

    private final String TAG = "HomeFragmemt";

    /**
     * Overwritten at every GPS check, so these two fields only hold the result of the latest
     * check.
     */
    private boolean statusOfGPS;
    private LocationManager manager;
    /**
     * Read fresh from preferences on every vehicle tap, so its value between taps does not matter.
     */
    private boolean isLicenseShown;
    /**
     * Static, so they can be reached without an instance; each onCreateView replaces them with the
     * layouts of the newest view, which the receiver, both server tasks and DeactivateAllShield
     * then update.
     */
    public static RelativeLayout rlBicycle, rlBike, rlCar;
    /**
     * Filled by getCurrentLocation from the stored preference strings, read by both request
     * builders, and reset to 0 by DeactivateAllShield, so a deactivation after a reset sends "0.0"
     * for both.
     */
    public static double Latitude, Longitude;
    /**
     * Created in onActivityCreated, registered in onStart and unregistered in onStop, so messages
     * only arrive while the fragment is started.
     */
    private BroadcastReceiver uiUpdateReceiver;
    private boolean hasReceivedNotification;

    private Handler handler_GPS;
    private Runnable runnable_GPS;


    /**
     * Tapping it opens GoogleMapActivity; it has no other role here.
     */
    private ImageView ivMap;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }

    /**
     * Builds the dashboard view and brings the host activity in line with it: the slide menu shows
     * the dashboard entry as current, the action bar gets the dashboard title with share shown and
     * sign-out hidden, and the notification flag is read from the arguments. getActivity() is cast
     * to NewHomeActivity, so this fragment can only be hosted by that activity.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.home_fragment, container, false);

        // Only the dashboard marker stays visible and the five other section markers are hidden,
        // so the menu matches the fragment on screen.
        NewHomeActivity.viewDashBoard.setVisibility(View.VISIBLE);
        NewHomeActivity.viewProfile.setVisibility(View.INVISIBLE);
        NewHomeActivity.viewSettings.setVisibility(View.INVISIBLE);
        NewHomeActivity.viewShare.setVisibility(View.INVISIBLE);
        NewHomeActivity.viewPromos.setVisibility(View.INVISIBLE);
        NewHomeActivity.viewAboutUs.setVisibility(View.INVISIBLE);

        // The same selection is applied to the menu rows themselves: home selected, the other five
        // cleared.
        NewHomeActivity.ll_slide_menu_home.setSelected(true);
        NewHomeActivity.ll_slide_menu_profile.setSelected(false);
        NewHomeActivity.ll_slide_menu_settings.setSelected(false);
        NewHomeActivity.ll_slide_menu_promos.setSelected(false);
        NewHomeActivity.ll_slide_menu_share.setSelected(false);
        NewHomeActivity.ll_slide_menu_about.setSelected(false);



        // True from view creation until onStop clears it.
        CONSTANCES.isHomeFragmentActivated = true;
        UTILS.Log_e(TAG, "onCreate");

        //set Action Bar Title & hide sign out button....
        ((NewHomeActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.dahsboard));
        ((NewHomeActivity) getActivity()).setShareButtonVisibility(View.VISIBLE);
        ((NewHomeActivity) getActivity()).setSignOutButtonVisibility(View.GONE);


        // Set when the fragment was opened from a notification. onActivityCreated then starts an
        // activation as soon as the fragment is ready, or a deactivation if that shield is active.
        if (getArguments() != null) {
            // Bundle.getBoolean returns false when the key is absent, so arguments without this
            // key behave like an ordinary open.
            hasReceivedNotification = getArguments().getBoolean("from_custom_notification");
        }


        // The map icon and the three vehicle layouts all use this fragment as their click
        // listener; onClick tells them apart by view id.
        ivMap = (ImageView) view.findViewById(R.id.ivMap);
        ivMap.setOnClickListener(this);

        rlBicycle = (RelativeLayout) view.findViewById(R.id.rlBicycle);
        rlBicycle.setOnClickListener(this);

        rlBike = (RelativeLayout) view.findViewById(R.id.rlBike);
        rlBike.setOnClickListener(this);

        rlCar = (RelativeLayout) view.findViewById(R.id.rlCar);
        rlCar.setOnClickListener(this);

        return view;
    }

    /**
     * onActivityCreated runs before onStart in the fragment lifecycle, so uiUpdateReceiver is
     * already built when it is registered here for the "com.zenlemex.app.ui.update" action.
     */
    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uiUpdateReceiver, new IntentFilter("com.zenlemex.app.ui.update"));

        // need to show indiegogo dialog or not??
        boolean isIndiegogoShown = getBooleanValueFromPreferences("is_indiegogo_shown");
        // A missing key reads as false, so the campaign dialog shows on the first start. Only its
        // two buttons set the flag, so closing it by cancel brings it back on the next start.
        if (!isIndiegogoShown) {
            showIndiegogoDialog("Indiegogo Campaign");
        }

    }

    /**
     * Clears the on-screen flag and unregisters the receiver before super.onStop, so no broadcast
     * is handled once the fragment has stopped.
     */
    @Override
    public void onStop() {
        UTILS.Log_e(TAG, "onStop");
        CONSTANCES.isHomeFragmentActivated = false;

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uiUpdateReceiver);
        super.onStop();
    }

    /**
     * Builds the broadcast receiver, restores which layout is selected from the stored active
     * vehicle, and, when opened from a notification, runs the same activate-or-deactivate toggle
     * that a tap on the stored vehicle would.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Handles three message kinds carried in the "com.zenlemex.app.ui.message" extra:
        // deactivate, activate the stored vehicle, or show a dialog with given text. Any other
        // text is ignored.
        uiUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("com.zenlemex.app.ui.message");

                if (message.equals("please_deactivate_all_shield")) {
                    // Marks the change as automatic before the request goes out;
                    // ChangeStateOnServer reads this flag after a successful reply.
                    storeBooleanValueInPreferences("is_automatic_activation", true);
                    // Does nothing when no vehicle is stored as active, and only shows a toast
                    // when there is no internet.
                    DeactivateCurrentShield();

                } else if (message.equals("please_activate_shield")){

                    // An absent key reads as "", which matches none of the three branches, so the
                    // message is then ignored.
                    String now_which_vehicle = getStringValueFromPreferences("now_which_vehicle");

                    // All three branches have the same shape. With GPS off they show a toast. An
                    // unselected layout starts an activation, but only when no activation request
                    // is pending. An already selected layout is deactivated instead. The first
                    // layout passed to getCurrentLocation is the one selected on success.
                    if(now_which_vehicle.equals("Bicycle")) {
                        manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if (statusOfGPS) {
                            storeStringValueInPreferences("now_which_vehicle", "Bicycle");
                            // Read back from the key just written, so vehi_type equals this
                            // branch's own kind.
                            String vehi_type = getStringValueFromPreferences("now_which_vehicle");
                            if (!rlBicycle.isSelected()) {
                                // UpdateDataToServer sets this false in onPreExecute and true
                                // again in onPostExecute, so an activate broadcast that arrives
                                // during a request is dropped, not queued.
                                if (CONSTANCES.isWebServiceCallDone) {
                                    // GpsService is stopped before a new activation;
                                    // UpdateDataToServer starts it again only when the reply has
                                    // status "1".
                                    getActivity().stopService(new Intent(getActivity(), GpsService.class));
                                    storeBooleanValueInPreferences("is_automatic_activation", true);
                                    getCurrentLocation(rlBicycle, rlBike, rlCar, vehi_type);
                                }
                            } else {
                                DeactivateCurrentShield();
                            }

                        } else {
                            UTILS.DisplayToast(getActivity(), "Please enable GPS");
                        }
                    }
                    else if(now_which_vehicle.equals("Motorcycle")) {
                        manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if (statusOfGPS) {
                            storeStringValueInPreferences("now_which_vehicle", "Motorcycle");
                            String vehi_type = getStringValueFromPreferences("now_which_vehicle");
                            if (!rlBike.isSelected()) {
                                if (CONSTANCES.isWebServiceCallDone) {
                                    getActivity().stopService(new Intent(getActivity(), GpsService.class));
                                    storeBooleanValueInPreferences("is_automatic_activation", true);
                                    getCurrentLocation(rlBike, rlBicycle, rlCar, vehi_type);
                                }
                            } else {
                                DeactivateCurrentShield();
                            }

                        } else {
                            UTILS.DisplayToast(getActivity(), "Please enable GPS");
                        }
                    }
                    else if(now_which_vehicle.equals("Four Wheeled")) {
                        manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if (statusOfGPS) {
                            storeStringValueInPreferences("now_which_vehicle", "Four Wheeled");
                            String vehi_type = getStringValueFromPreferences("now_which_vehicle");
                            if (!rlCar.isSelected()) {
                                if (CONSTANCES.isWebServiceCallDone) {
                                    getActivity().stopService(new Intent(getActivity(), GpsService.class));
                                    storeBooleanValueInPreferences("is_automatic_activation", true);
                                    getCurrentLocation(rlCar, rlBike, rlBicycle, vehi_type);
                                }
                            } else {
                                DeactivateCurrentShield();
                            }

                        } else {
                            UTILS.DisplayToast(getActivity(), "Please enable GPS");
                        }
                    }

                } else if (message.contains("generate dialog")){

                    // Only the text between the first and second occurrence of the separator is
                    // shown. For example, "generate dialog mybikeshieldSlow down" splits into
                    // "generate dialog " and "Slow down", and "Slow down" is displayed.
                    String[] parts = message.split("mybikeshield");
                    String msg = parts[1];
                    UTILS.showNotificationDialog(getActivity(), msg);
                }

            }
        };


        // Only the active kind stays selected and enabled; the other two are disabled, so they
        // ignore taps until a deactivation re-enables them. An empty value, meaning nothing is
        // active, leaves the layouts as inflated.
        String current_activated_vehicle = getStringValueFromPreferences("current_activated_vehicle");
        if(current_activated_vehicle.equals("Bicycle")) {
            rlBicycle.setSelected(true);
            rlBike.setSelected(false);
            rlCar.setSelected(false);
            rlBicycle.setEnabled(true);
            rlBike.setEnabled(false);
            rlCar.setEnabled(false);
        }
        else if(current_activated_vehicle.equals("Motorcycle")) {
            rlBicycle.setSelected(false);
            rlBike.setSelected(true);
            rlCar.setSelected(false);
            rlBicycle.setEnabled(false);
            rlBike.setEnabled(true);
            rlCar.setEnabled(false);
        }
        else if(current_activated_vehicle.equals("Four Wheeled")) {
            rlBicycle.setSelected(false);
            rlBike.setSelected(false);
            rlCar.setSelected(true);
            rlBicycle.setEnabled(false);
            rlBike.setEnabled(false);
            rlCar.setEnabled(true);
        }


        // Same toggle as the broadcast handler, but is_automatic_activation is not written here,
        // so it keeps whatever value it had from the last tap or broadcast.
        if (hasReceivedNotification) {

            String now_which_vehicle = getStringValueFromPreferences("now_which_vehicle");

            if(now_which_vehicle.equals("Bicycle")) {
                manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (statusOfGPS) {
                    storeStringValueInPreferences("now_which_vehicle", "Bicycle");
                    String vehi_type = getStringValueFromPreferences("now_which_vehicle");
                    if (!rlBicycle.isSelected()) {
                        if (CONSTANCES.isWebServiceCallDone) {
                            getActivity().stopService(new Intent(getActivity(), GpsService.class));
                            getCurrentLocation(rlBicycle, rlBike, rlCar, vehi_type);
                        }
                    } else {
                        DeactivateCurrentShield();
                    }

                } else {
                    UTILS.DisplayToast(getActivity(), "Please enable GPS");
                }
            }
            else if(now_which_vehicle.equals("Motorcycle")) {
                manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (statusOfGPS) {
                    storeStringValueInPreferences("now_which_vehicle", "Motorcycle");
                    String vehi_type = getStringValueFromPreferences("now_which_vehicle");
                    if (!rlBike.isSelected()) {
                        if (CONSTANCES.isWebServiceCallDone) {
                            getActivity().stopService(new Intent(getActivity(), GpsService.class));
                            getCurrentLocation(rlBike, rlBicycle, rlCar, vehi_type);
                        }
                    } else {
                        DeactivateCurrentShield();
                    }

                } else {
                    UTILS.DisplayToast(getActivity(), "Please enable GPS");
                }
            }
            else if(now_which_vehicle.equals("Four Wheeled")) {
                manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (statusOfGPS) {
                    storeStringValueInPreferences("now_which_vehicle", "Four Wheeled");
                    String vehi_type = getStringValueFromPreferences("now_which_vehicle");
                    if (!rlCar.isSelected()) {
                        if (CONSTANCES.isWebServiceCallDone) {
                            getActivity().stopService(new Intent(getActivity(), GpsService.class));
                            getCurrentLocation(rlCar, rlBike, rlBicycle, vehi_type);
                        }
                    } else {
                        DeactivateCurrentShield();
                    }

                } else {
                    UTILS.DisplayToast(getActivity(), "Please enable GPS");
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (handler_GPS != null) {
            handler_GPS.removeCallbacks(runnable_GPS);
        }
        super.onDestroy();
    }

    /**
     * Each vehicle tap first marks the change as manual by storing is_automatic_activation false.
     * Until the license has been accepted once, the license dialog is shown instead of any
     * activation. Unlike the broadcast path, taps do not check isWebServiceCallDone.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBicycle:
                isLicenseShown = getBooleanValueFromPreferences("is_license_shown");
                storeBooleanValueInPreferences("is_automatic_activation", false);
                if (isLicenseShown) {
                    manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (statusOfGPS) {
                        storeStringValueInPreferences("now_which_vehicle", "Bicycle");
                        String vehi_type = getStringValueFromPreferences("now_which_vehicle");
                        // A disabled view ignores touches, so while one kind is active the other
                        // two layouts cannot reach this line by tap; a tap on the active one lands
                        // in the else branch and deactivates.
                        if (!rlBicycle.isSelected()) {
                            getActivity().stopService(new Intent(getActivity(), GpsService.class));
                            getCurrentLocation(rlBicycle, rlBike, rlCar, vehi_type);
                        } else {
                            DeactivateCurrentShield();
                        }

                    } else {
                        UTILS.DisplayToast(getActivity(), "Please enable GPS");
                    }
                } else {
                    // The dialog's OK re-clicks this same layout, which then passes the license
                    // check and continues with the GPS check.
                    showLicenseDialog("Bicycle");
                }
                break;

            case R.id.rlBike:
                isLicenseShown = getBooleanValueFromPreferences("is_license_shown");
                storeBooleanValueInPreferences("is_automatic_activation", false);
                if (isLicenseShown) {
                    manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (statusOfGPS) {
                        storeStringValueInPreferences("now_which_vehicle", "Motorcycle");
                        String vehi_type = getStringValueFromPreferences("now_which_vehicle");
                        if (!rlBike.isSelected()) {
                            getActivity().stopService(new Intent(getActivity(), GpsService.class));
                            getCurrentLocation(rlBike, rlBicycle, rlCar, vehi_type);
                        } else {
                            DeactivateCurrentShield();
                        }

                    } else {
                        UTILS.DisplayToast(getActivity(), "Please enable GPS");
                    }
                } else {
                    showLicenseDialog("Motorcycle");
                }
                break;

            case R.id.rlCar:
                isLicenseShown = getBooleanValueFromPreferences("is_license_shown");
                storeBooleanValueInPreferences("is_automatic_activation", false);
                if (isLicenseShown) {
                    manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (statusOfGPS) {
                        storeStringValueInPreferences("now_which_vehicle", "Four Wheeled");
                        String vehi_type = getStringValueFromPreferences("now_which_vehicle");
                        if (!rlCar.isSelected()) {
                            getActivity().stopService(new Intent(getActivity(), GpsService.class));
                            getCurrentLocation(rlCar, rlBike, rlBicycle, vehi_type);
                        } else {
                            DeactivateCurrentShield();
                        }

                    } else {
                        UTILS.DisplayToast(getActivity(), "Please enable GPS");
                    }
                } else {
                    showLicenseDialog("Four Wheeled");
                }
                break;

            case R.id.ivMap:
                Intent i = new Intent(getActivity(), GoogleMapActivity.class);
                startActivity(i);
                break;

        }
    }

    /**
     * Sends an "inactive" request for the current shield. Without internet it only shows a toast
     * and changes nothing. With an empty current_activated_vehicle nothing is sent and GpsService
     * keeps running. The category sent is now_which_vehicle, the kind the caller has just stored.
     */
    private void DeactivateCurrentShield() {

        if (UTILS.isInternetAvailable(getActivity())) {
            String current_activated_vehicle = getStringValueFromPreferences("current_activated_vehicle");

            if (!current_activated_vehicle.equals("")) {
                String device_id = getStringValueFromPreferences("device_id");
                JSONObject jObj = new JSONObject();
                try {

                    // GpsService stops before the request, whatever the server answers; on a
                    // failed reply the layouts still show the shield as active.
                    getActivity().stopService(new Intent(getActivity(), GpsService.class));

                    String vehi_type = getStringValueFromPreferences("now_which_vehicle");
                    // "2" and "50" are fixed strings that both request kinds send in the same
                    // fields.
                    jObj.put("device_type", "2");
                    jObj.put("device_token", device_id);
                    jObj.put("latitude", "" + Latitude);
                    jObj.put("longitude", "" + Longitude);
                    jObj.put("vehicle_category", vehi_type);
                    jObj.put("type", "inactive");
                    jObj.put("speed", CONSTANCES.currentSpeed);
                    jObj.put("range", "50");
                    jObj.put("user_id", getStringValueFromPreferences("user_id"));

                    // Runs the POST off the main thread; the layouts are only changed in its
                    // onPostExecute.
                    new ChangeStateOnServer(jObj).execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            UTILS.DisplayToast(getActivity(), "Internet is not avaialable");
        }
    }

    /**
     * rl1 is the layout to select on success and rl2 and rl3 the ones to disable. Any failure
     * before the task starts ends in DeactivateAllShield, which also sets isWebServiceCallDone
     * back to true: an empty device id, no internet, or an exception while building the JSON.
     */
    private void UpdateShieldDataOnServer(RelativeLayout rl1, RelativeLayout rl2, RelativeLayout rl3, String veh_type) {

        try {

            String device_id = getStringValueFromPreferences("device_id");
            // The start position is kept in CONSTANCES before the device-id check, so it is
            // updated even when no request is sent.
            CONSTANCES.StartLatitude = Latitude;
            CONSTANCES.StartLongitude = Longitude;

            if (!device_id.equals("")) {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("device_type", "2");
                jsonObject.put("device_token", device_id);
                // The previous pair is the one sent by the last activation, which
                // UpdateDataToServer.onPreExecute stored. On the first activation the keys are
                // empty and the current values are sent twice. For example, stored "48.1" and
                // current 48.2 give prev_latitude "48.1" and latitude "48.2".
                if (!getStringValueFromPreferences("previous_latitude").equals("")) {
                    jsonObject.put("prev_latitude", getStringValueFromPreferences("previous_latitude"));
                } else {
                    jsonObject.put("prev_latitude", "" + Latitude);
                }
                if (!getStringValueFromPreferences("previous_longitude").equals("")) {
                    jsonObject.put("prev_longitude", getStringValueFromPreferences("previous_longitude"));
                } else {
                    jsonObject.put("prev_longitude", "" + Longitude);
                }

                // Concatenating with "" gives Double's text form, so 48.2 is sent as "48.2" and an
                // unset value as "0.0".
                jsonObject.put("latitude", "" + Latitude);
                jsonObject.put("longitude", "" + Longitude);
                jsonObject.put("vehicle_category", veh_type);
                jsonObject.put("type", "active");
                jsonObject.put("speed", CONSTANCES.currentSpeed);
                jsonObject.put("user_id", getStringValueFromPreferences("user_id"));
                jsonObject.put("range", "50");

                if (UTILS.isInternetAvailable(getActivity())) {
                    new UpdateDataToServer(rl1, rl2, rl3, jsonObject, veh_type).execute();
                } else {
                    // The flag is reset here because no task will run to reset it, so later
                    // broadcast activations are not blocked.
                    CONSTANCES.isWebServiceCallDone = true;
                    DeactivateAllShield();
                    UTILS.showNetworkAlertDialog(getActivity());
                }
            } else {
                CONSTANCES.isWebServiceCallDone = true;
                DeactivateAllShield();
            }

        } catch (Exception e) {
            CONSTANCES.isWebServiceCallDone = true;
            DeactivateAllShield();
        }
    }

    /**
     * Reads the position from the stored current_latitude and current_longitude strings rather
     * than asking LocationManager. When either is empty nothing happens: no request, no toast, and
     * the layouts stay as they were. Double.valueOf turns "52.52" into 52.52; a non-numeric string
     * throws NumberFormatException out of this method.
     */
    private void getCurrentLocation(RelativeLayout rl1, RelativeLayout rl2, RelativeLayout rl3, String vehi_type) {

        String current_latitude = getStringValueFromPreferences("current_latitude");
        String current_longitude = getStringValueFromPreferences("current_longitude");

        if (!current_latitude.equals("") && !current_longitude.equals("")) {
            Latitude = Double.valueOf(current_latitude);
            Longitude = Double.valueOf(current_longitude);

            UpdateShieldDataOnServer(rl1, rl2, rl3, vehi_type);
        }

    }

    /**
     * Resets everything locally without any server call. It is used when an activation cannot be
     * sent, throws, or gets a status other than "1". It stops GpsService, unregisters the host's
     * IM-service receiver, clears the stored active vehicle and shield flag, frees all three
     * layouts, zeros the static coordinates and marks the web call as done.
     */
    private void DeactivateAllShield() {

        getActivity().stopService(new Intent(getActivity(), GpsService.class));
        ((NewHomeActivity) getActivity()).UnRegisterReceiverForIMService();

        storeStringValueInPreferences("current_activated_vehicle", "");
        storeBooleanValueInPreferences("is_shield_activate", false);
        rlBicycle.setSelected(false);
        rlBike.setSelected(false);
        rlCar.setSelected(false);
        rlBicycle.setEnabled(true);
        rlBike.setEnabled(true);
        rlCar.setEnabled(true);

        Latitude = 0;
        Longitude = 0;
        CONSTANCES.isWebServiceCallDone = true;
    }

    /**
     * Posts one activation request off the main thread and applies the result on it. onPreExecute
     * sets isWebServiceCallDone to false, saves the coordinates being sent as the next previous
     * pair and shows a progress dialog that cannot be cancelled. doInBackground POSTs the JSON as
     * form field "data" and keeps the reply and its status. onPostExecute applies the new state
     * and sets the flag back to true.
     */
    private class UpdateDataToServer extends AsyncTask<String, Integer, String> {
        private ProgressDialog progressDialog;
        private JSONObject jPostObject, response;
        /**
         * Stays "" when no status could be read; onPostExecute then changes nothing except
         * resetting isWebServiceCallDone.
         */
        private String status = "";
        /**
         * rl_1 becomes the selected, enabled layout on success; rl_2 and rl_3 are disabled.
         */
        private RelativeLayout rl_1, rl_2, rl_3;
        private String vehicleType = "";

        public UpdateDataToServer(RelativeLayout rl1, RelativeLayout rl2, RelativeLayout rl3, JSONObject obj, String vehi_type) {
            this.jPostObject = obj;
            this.rl_1 = rl1;
            this.rl_2 = rl2;
            this.rl_3 = rl3;
            this.vehicleType = vehi_type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CONSTANCES.isWebServiceCallDone = false;
            try {
                // Stored before the request is made, so the previous pair advances even when the
                // request later fails.
                storeStringValueInPreferences("previous_latitude", jPostObject.getString("latitude"));
                storeStringValueInPreferences("previous_longitude", jPostObject.getString("longitude"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Activating...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("data", jPostObject.toString()));
                response = WebAPIRequest.makeJsonObjHttpRequest("https://admin2.vehicle-alerts.example/api/RegistrationNew/detectLocation", "POST", params);
                // Any exception here, including a reply without "status", is only logged and
                // leaves status at "".
                status = response.getString("status");

            } catch (Exception e) {
                UTILS.Log_e("Exception", "" + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String args) {


            // The progress dialog is dismissed after 500 ms rather than at once; onTick fires
            // every 100 ms and does nothing. The state changes below run immediately, before the
            // dismissal.
            new CountDownTimer(500, 100) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }.start();


            // Three outcomes: "" changes nothing, "1" applies the activation, and any other value,
            // such as "0", undoes everything through DeactivateAllShield.
            if (!status.equalsIgnoreCase("")) {
                if (status.equals("1")) {
                    // A successful activation restarts these three counters from 0.
                    storeIntegerValueInPreferences("on_desk_counter", 0);
                    storeIntegerValueInPreferences("deactivate_counter", 0);
                    storeIntegerValueInPreferences("no_of_deactivation_count", 0);
                    // The active vehicle is copied from now_which_vehicle, the same key the caller
                    // read vehicleType from.
                    String vehi_type = getStringValueFromPreferences("now_which_vehicle");
                    storeStringValueInPreferences("current_activated_vehicle", vehi_type);

                    // The host's IM-service receiver is registered only when that setting is on;
                    // both deactivation paths unregister it.
                    boolean isIMService = getBooleanValueFromPreferences("setting_im_services_on_off");
                    if (isIMService) {
                        ((NewHomeActivity) getActivity()).RegisterReceiverForIMService();
                    }

                    // The activated layout stays enabled so a second tap can deactivate it, while
                    // the other two are disabled.
                    rl_1.setSelected(true);
                    rl_2.setSelected(false);
                    rl_3.setSelected(false);

                    rl_1.setEnabled(true);
                    rl_2.setEnabled(false);
                    rl_3.setEnabled(false);

                    // Set before the alerts, so the isActive checks below read it back as true.
                    storeBooleanValueInPreferences("is_shield_activate", true);

                    if(vehicleType.equals("Four Wheeled")) {

                        try {

                            // A reply without either array throws JSONException, which is caught
                            // below; all alerts are then skipped, but the activation already
                            // applied above is kept.
                            JSONArray jMessageArray = response.getJSONArray("Message");

                            JSONArray jDirectionArray = response.getJSONArray("Direction");

                            if (jMessageArray.length() > 0) {

                                boolean isAcoustic = getBooleanValueFromPreferences("setting_acoustic");
                                boolean isVoize = getBooleanValueFromPreferences("setting_voice");
                                boolean isVisual = getBooleanValueFromPreferences("setting_visual");

                                Random r = new Random();
                                // One random id is shared by all acoustic notifications from this
                                // reply; nextInt() may return a negative value.
                                int random_id = r.nextInt();

                                // Each non-empty message gets its own acoustic notification, in
                                // array order.
                                if(isAcoustic) { //acoustic
                                    for (int n = 0; n < jMessageArray.length(); n++) {
                                        String message = jMessageArray.getJSONObject(n).getString("message");
                                        UTILS.Log_e(TAG, message);
                                        if (!message.equals("")) {
                                            boolean isActive = getBooleanValueFromPreferences("is_shield_activate");
                                            if (isActive) {
                                                UTILS.generateNotificationAcousticForEightDirection(getActivity(), "" + message, random_id);
                                            }

                                        }
                                    }
                                }

                                if(isVisual) { //visual

                                    for (int n = 0; n < jMessageArray.length(); n++) {
                                        String message = jMessageArray.getJSONObject(n).getString("message");
                                        // Direction is indexed with the same n as Message, so a
                                        // shorter Direction array throws JSONException and ends
                                        // the loop at that index.
                                        String position = jDirectionArray.getJSONObject(n).getString("position");

                                        if (!message.equals("")) {
                                            boolean isActive = getBooleanValueFromPreferences("is_shield_activate");
                                            if (isActive) {
                                                UTILS.showNotificationDialog(getActivity(), message);
                                            }

                                        }
                                    }

                                }
                            }

                        } catch (JSONException e) {
                            UTILS.Log_e(TAG,""+e);
                        }
                    }

                    // GpsService is started only on status "1", after any alerts have been raised.
                    getActivity().startService(new Intent(getActivity(), GpsService.class));

                    boolean isAutomaticAcitvate = getBooleanValueFromPreferences("is_automatic_activation");
                    if (isAutomaticAcitvate) {
                        if(vehicleType.equals("Bicycle")){

                        }else if(vehicleType.equals("Motorcycle")){

                        }else if(vehicleType.equals("Four Wheeled")){
                        }
                    }


                } else {
                    // Any non-empty status other than "1" counts as a refusal and resets all local
                    // shield state.
                    DeactivateAllShield();
                }
            }

            // Reached on every outcome, including an empty status, so a failed request never
            // leaves broadcast activations blocked.
            CONSTANCES.isWebServiceCallDone = true;

        }

    }

    /**
     * Posts one deactivation request; unlike activation it never touches isWebServiceCallDone. On
     * status "1" the stored active vehicle and shield flag are cleared in doInBackground.
     * onPostExecute then frees the layouts. Any other non-empty status only shows a failure toast
     * and leaves the shield as it was.
     */
    private class ChangeStateOnServer extends AsyncTask<String, Integer, String> {
        private ProgressDialog progressDialog;
        private JSONObject jPostObject, response;
        private String status = "";

        public ChangeStateOnServer(JSONObject obj) {
            this.jPostObject = obj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Deactivating...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("data", jPostObject.toString()));
                response = WebAPIRequest.makeJsonObjHttpRequest("https://admin2.vehicle-alerts.example/api/RegistrationNew/detectLocation", "POST", params);
                status = response.getString("status");

                if (status.equals("1")) {
                    // These preferences are cleared on the background thread, before onPostExecute
                    // updates the layouts.
                    storeStringValueInPreferences("current_activated_vehicle", "");
                    storeBooleanValueInPreferences("is_shield_activate", false);
                }

            } catch (Exception e) {
                UTILS.Log_e(TAG, e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String args) {


            // Same 500 ms delayed dismissal as in activation; the toast and layout changes below
            // show before the dialog closes.
            new CountDownTimer(500, 100) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }.start();


            // Exceptions from the UI updates below are only logged, so an error here leaves the
            // layouts as they were.
            try {
                if (!status.equals("")) {
                    if (status.equals("1")) {
                        // Only two counters are reset here; no_of_deactivation_count, which
                        // activation resets, is not touched.
                        storeIntegerValueInPreferences("on_desk_counter", 0);
                        storeIntegerValueInPreferences("deactivate_counter", 0);
                        boolean isAutomaticAcitvate = getBooleanValueFromPreferences("is_automatic_activation");
                        if (isAutomaticAcitvate) {
                        }

                        // GpsService is stopped again even though DeactivateCurrentShield already
                        // stopped it before the request.
                        getActivity().stopService(new Intent(getActivity(), GpsService.class));
                        ((NewHomeActivity) getActivity()).UnRegisterReceiverForIMService();

                        rlBicycle.setSelected(false);
                        rlBike.setSelected(false);
                        rlCar.setSelected(false);
                        rlBicycle.setEnabled(true);
                        rlBike.setEnabled(true);
                        rlCar.setEnabled(true);

                        UTILS.DisplayToast(getActivity(), "Shield Deactivated");
                    } else {
                        UTILS.DisplayToast(getActivity(), "Deactivation Failed");
                    }
                }

            } catch (Exception e) {
                UTILS.Log_e(TAG, e.toString());
            }
        }

    }

    /**
     * Copies the raw license resource byte by byte into memory. ByteArrayOutputStream.toString()
     * decodes it with the platform default charset. An IOException part way through returns
     * whatever had been read up to that point.
     */
    private String readText() {
        InputStream is = getResources().openRawResource(R.raw.license_agreement);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            int i;
            i = is.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = is.read();
            }

            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toString();
    }

    /**
     * Only OK stores is_license_shown. Cancelling leaves it false, so the next tap shows the
     * dialog again. After storing it, performClick on the matching layout re-enters onClick, which
     * then passes the license check. A veh value other than the three kinds only stores the flag.
     */
    private void showLicenseDialog(final String veh) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setMessage(readText())
                .setTitle(getString(R.string.terms_and_agreement))
                .setCancelable(true)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {

                                storeBooleanValueInPreferences("is_license_shown", true);

                                if(veh.equals("Bicycle")) {
                                    rlBicycle.performClick();
                                }
                                else if(veh.equals("Motorcycle")) {
                                    rlBike.performClick();
                                }
                                else if(veh.equals("Four Wheeled")) {
                                    rlCar.performClick();
                                }


                            }
                        }


                );
        AlertDialog alert = builder.create();
        alert.show();
        // The message view exists only once the dialog has been shown, so it is looked up after
        // show(); the small text size fits the long license text.
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        textView.setTextSize(10);
    }

    /**
     * Both buttons store is_indiegogo_shown, so onStart stops showing the dialog. The positive
     * button also opens the campaign page in a browser through ACTION_VIEW.
     */
    private void showIndiegogoDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage("Please check our Indiegogo campaign and give us a hand!")
                .setCancelable(true)
                .setPositiveButton("Sure, let's see!",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {

                                storeBooleanValueInPreferences("is_indiegogo_shown", true);

                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vehicle-alerts.example/indiegogo"));
                                startActivity(browserIntent);

                            }
                        }
                )
                .setNegativeButton("No, thanks",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {

                                storeBooleanValueInPreferences("is_indiegogo_shown", true);
                            }
                        }

                );
        AlertDialog alert = builder.create();
        alert.show();
        // Styled after show(), for the same reason as the license dialog: the views are built only
        // then.
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        textView.setTextSize(25);
        textView.setGravity(Gravity.CENTER);

        // android.R.id.button1 is the positive button and button2 the negative one, matching the
        // two buttons set on the builder.
        Button btnPositive = (Button) alert.findViewById(android.R.id.button1);
        btnPositive.setTextSize(20);
        btnPositive.setTextColor(getResources().getColor(R.color.white));
        btnPositive.setBackgroundColor(getResources().getColor(R.color.IndiegogoPink));

        Button btnNegative = (Button) alert.findViewById(android.R.id.button2);
        btnNegative.setTextSize(20);
        btnNegative.setTextColor(getResources().getColor(R.color.white));
        btnNegative.setBackgroundColor(getResources().getColor(R.color.IndiegogoGray));
    }


    /**
     * Every read and write goes to the application context's "SP_BIKE_SHIELD" file in private
     * mode. getActivity() must be non-null, so these methods only work while the fragment is
     * attached.
     */
    @Override
    public SharedPreferences getPreferences() {
        return getActivity().getApplicationContext().getSharedPreferences("SP_BIKE_SHIELD", Context.MODE_PRIVATE);
    }

    @Override
    public SharedPreferences.Editor editPreferences() {
        // Each call creates a fresh editor, so each store method below writes exactly one key.
        return getPreferences().edit();
    }

    @Override
    public void storeStringValueInPreferences(String key, String value) {
        // commit() writes synchronously on the calling thread before returning, which includes the
        // write made from ChangeStateOnServer's background thread.
        editPreferences().putString(key, value).commit();
    }

    @Override
    public String getStringValueFromPreferences(String key) {
        // A missing key reads as "", which is why callers test for emptiness with equals("").
        return getPreferences().getString(key, "");
    }

    @Override
    public void storeBooleanValueInPreferences(String key, boolean value) {
        editPreferences().putBoolean(key, value).commit();
    }

    @Override
    public boolean getBooleanValueFromPreferences(String key) {
        // A missing key reads as false, so the license and campaign dialogs show on first use and
        // the shield counts as inactive.
        return getPreferences().getBoolean(key, false);
    }

    @Override
    public void storeIntegerValueInPreferences(String key, int value) {
        editPreferences().putInt(key, value).commit();
    }

    @Override
    public int getIntegerValueFromPreferences(String key) {
        // A missing key reads as 0, the same value a successful activation writes into the
        // counters.
        return getPreferences().getInt(key, 0);
    }

    @Override
    public void storeFloatValueInPreferences(String key, float value) {
        editPreferences().putFloat(key, value).commit();
    }

    @Override
    public float getFloatValueFromPreferences(String key) {
        return getPreferences().getFloat(key, 0.0F);
    }
}
