package com.zenmevia.android.theme.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.zenmevia.android.theme.R;

/**
 * An activity whose layout brings its own toolbar (id "toolbar") as the action bar, and which
 * completes the permission requests PermissionUtil starts on it.
 */
public class ToolbarActivity extends AppCompatActivity {

    public interface PermissionGrantedCallback {
        void onPermissionGranted(String permission);
    }

    private Toolbar toolbar;
    private PermissionGrantedCallback permissionGrantedCallback;
    private boolean showPermissionSettingsOnDenied;

    protected void initToolbar() {
        initToolbar(true);
    }

    /**
     * Call after setContentView. With homeAsUp the toolbar shows the up arrow, which finishes the
     * screen unless a subclass handles android.R.id.home in onOptionsItemSelected.
     */
    protected void initToolbar(boolean homeAsUp) {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * AppCompat only gets here when onOptionsItemSelected left the home item unhandled. Without a
     * declared parent activity there is nowhere to navigate to, so up just closes the screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!super.onSupportNavigateUp()) {
            finish();
        }
        return true;
    }

    /**
     * The callback serves the next permission result only; PermissionUtil sets it again for each
     * request.
     */
    public void setPermissionGrantedCallback(PermissionGrantedCallback callback) {
        this.permissionGrantedCallback = callback;
    }

    /**
     * Whether a denial that the system will not ask about again opens the app's settings page,
     * the only place left where the user can still grant it.
     */
    public void setShowPermissionSettingsOnDenied(boolean showPermissionSettingsOnDenied) {
        this.showPermissionSettingsOnDenied = showPermissionSettingsOnDenied;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionGrantedCallback callback = permissionGrantedCallback;
        permissionGrantedCallback = null;

        boolean openSettings = false;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (callback != null) {
                    callback.onPermissionGranted(permissions[i]);
                }
            } else if (showPermissionSettingsOnDenied
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                openSettings = true;
            }
        }
        if (openSettings) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
        }
    }
}
