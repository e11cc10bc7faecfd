/*
 * Runs a first-launch setup screen where the user grants four kinds of access: SMS and phone-state
 * permissions, notification listener access, notification policy access and usage access. Each
 * checkbox click puts its box back to its tracked flag and, when access is missing, opens the
 * system request or settings screen, so a click never ticks a box by itself. Permissions are
 * confirmed in onRequestPermissionsResult. Policy access is confirmed by a ringer-mode probe in
 * onResume. Listener access is confirmed by an EventBus event echoing a test notification posted
 * in onResume. Key presses are consumed, and setDone or exitApp leave the screen.
 */
package com.valritix.fflauncher2.firstlaunch;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.valritix.fflauncher2.R;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FirstLaunchActivity extends AppCompatActivity {

    private CheckBox notifiAccess, policyCheck, permissionCheck, usageCheck;
    /**
     * Flags for confirmed grants; each click handler resets its box to its flag, and only the
     * confirmation paths set a flag to true.
     */
    private boolean permissions, notifi, policy, usage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_launch);
        // Sets the shared Toasty colours used by the info toasts shown when a settings screen
        // opens.
        Toasty.Config.getInstance()
                .setWarningColor(Color.parseColor("#00acc1"))
                .setSuccessColor(Color.parseColor("#388e3c"))
                .setInfoColor(Color.parseColor("#2196f3"))
                .setErrorColor(Color.parseColor("#d32f2f"))
                .setTextColor(Color.WHITE)
                .tintIcon(true)
                .apply();

        this.permissions = false;
        this.notifi = false;
        this.policy = false;
        permissionCheck = findViewById(R.id.launch_check_permissions);
        permissionCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Undoes the toggle the click just made; the box changes state only in
                // onRequestPermissionsResult.
                permissionCheck.setChecked(permissions);
                if(!permissions)
                {
                    String[] permissions = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE};
                    // Request code 2 is not checked by the result handler, which re-reads both
                    // permissions itself.
                    ActivityCompat.requestPermissions(FirstLaunchActivity.this, permissions, 2);
                }
            }
        });

        notifiAccess = findViewById(R.id.launch_check_notifi_access);
        notifiAccess.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                notifiAccess.setChecked(notifi);
                if(!notifi)
                {
                    // Listener access is confirmed later by the test notification round trip, not
                    // on return from this settings screen.
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    Toasty.info(FirstLaunchActivity.this, getResources().getString(R.string.enable_this_app), Toast.LENGTH_LONG).show();
                }
            }
        });

        policyCheck = findViewById(R.id.launch_check_notification_policy);
        policyCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The policy settings screen is opened only from Marshmallow; below that the flag
                // and the box are forced off.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    policyCheck.setChecked(policy);
                    if(!policy)
                    {
                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                        Toasty.info(FirstLaunchActivity.this, getResources().getString(R.string.enable_this_app), Toast.LENGTH_LONG).show();
                    }
                } else {
                    policy = false;
                    policyCheck.setChecked(false);
                }
            }
        });

        usageCheck = findViewById(R.id.launch_check_usage_stats);
        usageCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                usageCheck.setChecked(usage);
                // Below Lollipop the click does nothing else.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    Toasty.info(FirstLaunchActivity.this, getResources().getString(R.string.enable_this_app), Toast.LENGTH_LONG).show();
                }
            }
        });

        try
        {
            // The asset is decoded and shown as the header; if it cannot be opened the header view
            // is hidden instead.
            InputStream stream = getAssets().open("21.jpg");
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();

            ImageView view = findViewById(R.id.launch_header_image);
            view.setImageBitmap(bitmap);
        } catch (IOException e)
        {
            findViewById(R.id.launch_header_image).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // We want this activity to stay
    }

    /**
     * Returning true marks every key press as handled, hardware volume keys included.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // We want this activity to stay
        return true;
    }

    /**
     * requestCode and the result arrays are ignored; both permissions are re-read, so the box is
     * ticked only when both are granted. For example, SMS granted with phone state denied leaves
     * it off.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String[] requestingPermissions = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE};

        this.permissions = ActivityCompat.checkSelfPermission(this, requestingPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, requestingPermissions[1]) == PackageManager.PERMISSION_GRANTED;
        permissionCheck.setChecked(this.permissions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Switching to silent throws when the app lacks notification policy access, so a
        // successful switch counts as the grant. The user's ringer mode is saved first and
        // restored afterwards either way. If reading or restoring the mode fails, the outer catch
        // marks access missing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if(audioManager != null) {
                try {
                    int ringerMode = audioManager.getRingerMode();
                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        // In this case is working
                        policy = true;
                        policyCheck.setChecked(true);
                    } catch (Exception e) {
                        policy = false;
                        policyCheck.setChecked(false);
                    }
                    audioManager.setRingerMode(ringerMode);
                } catch (Exception e) {
                    policy = false;
                    policyCheck.setChecked(false);
                }
            }
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(nm != null)
        {
            // Any earlier test notification is cancelled and a new one posted under the same id,
            // so each resume re-checks listener access.
            nm.cancel(R.id.notification_test_id);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.ic_check_white_48dp);
            builder.setContentTitle(getResources().getString(R.string.testing_access));
            Notification notification = builder.build();
            nm.notify(R.id.notification_test_id, notification);
        }
    }

    /**
     * Receives notifications relayed over EventBus. Only the test notification's id counts, and
     * that notification is cancelled once it has proved access.
     */
    @Subscribe
    public void notificationSuccess(StatusBarNotification sbn)
    {
        if(sbn.getId() == R.id.notification_test_id)
        {
            notifi = true;
            notifiAccess.setChecked(true);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if(nm != null)
                nm.cancel(R.id.notification_test_id);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart, before onResume posts the test notification, lets its echo be
        // received; unregistering in onStop ends delivery while the screen is hidden.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The View parameter fits the signature Android requires for a layout onClick handler; finish
     * closes only this screen.
     */
    public void setDone(View view)
    {
        finish();
    }

    /**
     * finishAffinity also closes the activities below this one in the task that share its
     * affinity.
     */
    public void exitApp(View view)
    {
        finishAffinity();
    }
}
