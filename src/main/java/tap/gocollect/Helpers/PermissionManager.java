/*
 * Requests Android runtime permissions one group at a time and records each outcome as a boolean
 * in the app's default shared preferences. verifyPermissions stores the chosen group in the shared
 * instance's type field. It then either records true at once or starts a system request using a
 * request code chosen for that group. onRequestPermissionsResult matches the request code and
 * picks the preference key from that same stored type, so it depends on no other verifyPermissions
 * call having changed type in between.
 */
package tap.gocollect.Helpers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;

import tap.gocollect.AuthFlow.SplashScreenActivity;
import tap.gocollect.Network.PermissionsManager;

public class PermissionManager implements PermissionsManager.PermissionsManagerListener {
    private static PermissionManager instance;
    private static String[] SMSPermission = {
            android.Manifest.permission.READ_SMS, android.Manifest.permission.RECEIVE_SMS
    };
    public static String[] ContactsPermission = {
            android.Manifest.permission.READ_CONTACTS
    };
    private static String[] CameraPermission = {
            android.Manifest.permission.CAMERA
    };
    private static String[] LocationPermission = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static String[] WriteStoragePermission = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static String KEY_CONTACTS = "CONTACTS_IS_ON";
    private static String KEY_CAMERA = "CAMERA_IS_ON";
    private static String KEY_LOCATION = "LOCATION_IS_ON";
    private static String KEY_STORAGE = "WRITE_STORAGE_IS_ON";

    private static String KEY_SMS = "SMS_IS_ON";
    
    private static String KEY_PUSH = "PUSH_IS_ON";

    /**
     * Both listener callbacks only log; they write no preference flag.
     */
    @Override
    public void sendPermissionsFail() {
        lo.g("Permissions fail");
    }

    @Override
    public void sendPermissionsSuccess() {
        lo.g("Permissions success");
    }

    public enum permissionType {
        Contacts, Camera, Location, Storage, SMS,
    }

    /**
     * Group chosen by the latest verifyPermissions call, read by all three lookup methods below;
     * it is null until the first call.
     */
    private permissionType type;

    /**
     * Created lazily without locking, and every caller shares the one type field.
     */
    public static PermissionManager getSharedInstance() {
        if (instance == null)
            instance = new PermissionManager();
        return instance;
    }

    /**
     * Location has no branch of its own and is served by the else branch, as is a null type.
     */
    private String[] getPermissionByType() {
        if (type == permissionType.Contacts) {
            return ContactsPermission;
        } else if (type == permissionType.Camera) {
            return CameraPermission;
        } else if (type == permissionType.Storage) {
            return WriteStoragePermission;
        } else if (type == permissionType.SMS) {
            return SMSPermission;
        } else {
            return LocationPermission;
        }

    }

    /**
     * Location, or a null type, falls to the else branch and gets 638; a result carrying any other
     * code is treated as denied.
     */
    private int getRequestCodeByType() {
        if (type == permissionType.Contacts) {
            return 635;
        } else if (type == permissionType.Camera) {
            return 636;
        } else if (type == permissionType.Storage) {
            return 637;
        } else if (type == permissionType.SMS) {
            return 639;
        } else {
            return 638;
        }

    }

    /**
     * Here Contacts is the else-branch fallback, so a null type maps to the contacts key.
     */
    private String getKeyByType() {
        if (type == permissionType.Location) {
            return KEY_LOCATION;
        } else if (type == permissionType.Camera) {
            return KEY_CAMERA;
        } else if (type == permissionType.Storage) {
            return KEY_STORAGE;
        } else if (type == permissionType.SMS) {
            return  KEY_SMS;
        }
        else {
            return KEY_CONTACTS;
        }
    }


    public boolean verifyPermissions(Activity activity, permissionType type) {
        this.type = type;
        // Only the first permission of the group is checked, for example READ_SMS for SMS or
        // ACCESS_COARSE_LOCATION for Location, but the request asks for the whole group.
        if (ActivityCompat.checkSelfPermission(activity, getPermissionByType()[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, getPermissionByType(), getRequestCodeByType());
            // False means the request is pending, and the answer arrives later through
            // onRequestPermissionsResult.
            return false;
        }
        saveData(true);
        return true;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == getRequestCodeByType()) {
            // Only the first grant result counts, and an empty array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveData(true);
                return true;
            }
        }
        // A mismatched request code also lands here and writes false under the key of the current
        // type.
        saveData(false);
        return false;
    }

    private void saveData(boolean value) {
        // Needs SplashScreenActivity.self to be non-null; apply updates memory at once and writes
        // to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(SplashScreenActivity.self.getApplicationContext()).edit().putBoolean(getKeyByType(), value).apply();
    }

}
