/*
 * Hosts the home screen. On creation it binds the toolbar and slide-menu views, makes sure a
 * device id exists, asks for location, SMS and notification permissions, starts the tracking
 * service and adds the HomeFragment. Its public methods let other code change the toolbar and turn
 * an SMS receiver on and off. The settings row writes three switches into the same SP_BIKE_SHIELD
 * preferences.
 */
package com.zenlemex.app2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlemex.app.R;
import com.zenlemex.app.background.services.GpsService;
import com.zenlemex.app.constances.UTILS;

import java.util.UUID;

public class NewHomeActivity extends FragmentActivity {

    /**
     * Static, so code without a reference to this activity can reach the menu rows and their
     * views; each onCreate overwrites them with the newest instance's views.
     */
    public static LinearLayout ll_slide_menu_home, ll_slide_menu_profile, ll_slide_menu_settings,
            ll_slide_menu_promos, ll_slide_menu_share, ll_slide_menu_about;
    public static View viewDashBoard, viewProfile, viewSettings, viewPromos, viewShare, viewAboutUs;

    private TextView tvTitle;
    private Button btnShare, btnSignOut;
    /**
     * Null whenever no SMS receiver is registered; the register and unregister methods keep that
     * true.
     */
    private BroadcastReceiver imServiceReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_home);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnShare = (Button) findViewById(R.id.btnShare);
        btnSignOut = (Button) findViewById(R.id.btnSignOut);

        ll_slide_menu_home = (LinearLayout) findViewById(R.id.ll_slide_menu_home);
        ll_slide_menu_profile = (LinearLayout) findViewById(R.id.ll_slide_menu_profile);
        ll_slide_menu_settings = (LinearLayout) findViewById(R.id.ll_slide_menu_settings);
        ll_slide_menu_promos = (LinearLayout) findViewById(R.id.ll_slide_menu_promos);
        ll_slide_menu_share = (LinearLayout) findViewById(R.id.ll_slide_menu_share);
        ll_slide_menu_about = (LinearLayout) findViewById(R.id.ll_slide_menu_about);
        viewDashBoard = findViewById(R.id.viewDashBoard);
        viewProfile = findViewById(R.id.viewProfile);
        viewSettings = findViewById(R.id.viewSettings);
        viewPromos = findViewById(R.id.viewPromos);
        viewShare = findViewById(R.id.viewShare);
        viewAboutUs = findViewById(R.id.viewAboutUs);

        // Only the settings row gets a click handler here.
        ll_slide_menu_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsDialog();
            }
        });

        // HomeFragment sends this id as device_token.
        SharedPreferences sp = getSharedPreferences("SP_BIKE_SHIELD", Context.MODE_PRIVATE);
        // Created only when missing, so the id stays the same across launches; commit makes it
        // readable before the fragment is added below.
        if (sp.getString("device_id", "").equals("")) {
            sp.edit().putString("device_id", UUID.randomUUID().toString()).commit();
        }

        // The request is asynchronous: onCreate goes on without waiting for the user's answer.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS}, 0);
        // Starts the tracking service; starting it again while it runs does not create a second
        // instance.
        startService(new Intent(this, GpsService.class));

        // After a recreation the fragment manager restores the existing fragment, so adding one
        // again would stack a second copy.
        if (savedInstanceState == null) {
            // Hands on from_custom_notification when opened from a notification.
            HomeFragment fragment = new HomeFragment();
            // getExtras is null when the launch intent has none, and the fragment then gets no
            // arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    public void setActionBarTitle(String title) {
        tvTitle.setText(title);
    }

    public void setShareButtonVisibility(int visibility) {
        btnShare.setVisibility(visibility);
    }

    public void setSignOutButtonVisibility(int visibility) {
        btnSignOut.setVisibility(visibility);
    }

    /**
     * Shows each incoming text message while a shield is active.
     */
    public void RegisterReceiverForIMService() {
        // The guard makes repeated calls register only once.
        if (imServiceReceiver == null) {
            imServiceReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // getMessagesFromIntent gives one SmsMessage per PDU, so a message delivered
                    // in several parts shows one dialog per part.
                    for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                        // The activity, not the receiver's context, is passed because a dialog
                        // needs an activity window.
                        UTILS.showNotificationDialog(NewHomeActivity.this, sms.getMessageBody());
                    }
                }
            };
            registerReceiver(imServiceReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        }
    }

    public void UnRegisterReceiverForIMService() {
        if (imServiceReceiver != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // hence the null check; the reset also lets a later register call add it again.
            unregisterReceiver(imServiceReceiver);
            imServiceReceiver = null;
        }
    }

    private void showSettingsDialog() {
        final SharedPreferences sp = getSharedPreferences("SP_BIKE_SHIELD", Context.MODE_PRIVATE);
        // Keys and the labels below share indices: which = 1 is Visual alerts and writes
        // setting_visual.
        final String[] keys = {"setting_acoustic", "setting_visual", "setting_im_services_on_off"};
        boolean[] checked = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // A key never written reads as unchecked.
            checked[i] = sp.getBoolean(keys[i], false);
        }
        new AlertDialog.Builder(this)
                .setTitle("Settings")
                .setMultiChoiceItems(new String[]{"Acoustic alerts", "Visual alerts", "IM services"}, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Each toggle is committed at once, so OK adds nothing and toggles
                                // made before the dialog closes are kept.
                                sp.edit().putBoolean(keys[which], isChecked).commit();
                            }
                        })
                .setPositiveButton("OK", null)
                .show();
    }
}
