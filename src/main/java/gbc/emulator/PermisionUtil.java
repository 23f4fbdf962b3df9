/*
 * Gates storage access behind the Android runtime permission flow, then starts the download
 * manager and runs a stored JavaScript callback. requestPermissionStorage checks both storage
 * permissions and succeeds at once if they are held; otherwise it asks the system, and
 * onPermissionResult handles the answer for the matching request code. A denial either shows an
 * explanatory dialog that asks again, silently uses up a retry, or sends the user to the app's
 * system settings. All state is static and shared: the pending callback, the retry counter and the
 * waiting flag.
 */
package gbc.emulator;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.valranex.download.DownloadMgr;

/**
 * Help request Permission
 */

public class PermisionUtil {

    //code request
    public final static int PERMISSION_STORAGE_RESPONSE = 1639831;

    //number of silent retries left when the permission is denied
    public static int nTimeRequest = 1;

    /**
     * Set to true just before the settings screen is opened and cleared when a storage result
     * arrives; nothing in this class reads it.
     */
    public static boolean isWaitingStoragePermission = false;
    /**
     * Holds the JavaScript from the last non-empty request, so the no-argument overload and the
     * dialog's retry still run the original callback once access is granted.
     */
    public static String callbackJS = "";

    public static void requestPermissionStorage() {
        requestPermissionStorage("");
    }

    //request storage
    public static void requestPermissionStorage(String strCallJS) {

        GBC.log("--Do Request Permission--");

        //callback js
        if (!strCallJS.equals("")) {
            // An empty argument keeps the earlier callback rather than clearing it.
            callbackJS = strCallJS;
        }

        //check
        if (checkRequestPermission(PERMISSION_STORAGE_RESPONSE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {

            // Reached only when no system request was sent; otherwise success comes later through
            // onPermissionResult.
            onPermissionSuccess();
        }

    }

    public static void onPermissionSuccess() {

        GBC.log("Storage Granted !!!");

        //init download manager
        DownloadMgr.instance().init();
        // callbackJS is not cleared here, so each later success runs the same script again.
        GBC.instance.callJS(callbackJS);
    }

    //Open App Setting
    public static void openAppSetting() {
        isWaitingStoragePermission = true;

        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package URI for this app makes the settings screen open on this app's own details
            // page.
            Uri uri = Uri.fromParts("package", GBC.instance.getPackageName(), null);
            intent.setData(uri);

            GBC.instance.startActivity(intent);
        } catch (Exception e) {
            GBC.instance.makeToast("App Settings Error ! Please try again.");
        }
    }

    //dialog
    public static void dialogStorage() {

        // runOnUiThread posts the dialog to the UI thread, where Android requires views to be
        // created.
        GBC.instance.runOnUiThread(new Runnable() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {

                AlertDialog.Builder builder;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(GBC.instance, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(GBC.instance);
                }

                builder.setTitle("NES Emulator")
                        .setMessage("NES Emulator need storage permission to load and save rom files.\nPlease enable in App Settings !")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // Because the dialog is not cancelable, this button is the only way to
                            // close it, and it always re-enters the request flow.
                            public void onClick(DialogInterface dialog, int which) {

                                //cancel
                                dialog.cancel();

                                //request again
                                PermisionUtil.requestPermissionStorage();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .show();
            }
        });

    }

    //check permission
    public static boolean checkPermission(String strPermission) {
        // Below API 21 every permission counts as granted without asking.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            return true;
        } else {
            int result = ContextCompat.checkSelfPermission(GBC.instance, strPermission);
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
    }

    //check permission
    public static boolean checkPermissions(String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // Stops at the first missing permission; an empty list counts as granted.
            for (String permission : permissions) {
                if (!checkPermission(permission)) {
                    return false;
                }
            }
        }
        return true;
    }

    //request
    public static boolean checkRequestPermission(int nCode, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            if (!checkPermissions(permissions)) {
                // The answer arrives asynchronously, so false here means the request is pending,
                // not that it was denied.
                ActivityCompat.requestPermissions(GBC.instance, permissions, nCode);
                return false;
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void onPermissionResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_STORAGE_RESPONSE: {

                //set waiting return
                isWaitingStoragePermission = false;

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first entry decides success, and it is WRITE_EXTERNAL_STORAGE
                    // because that permission was requested first.
                    onPermissionSuccess();
                } else {
                    //check should show
                    boolean bShow = GBC.instance.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    // A false rationale after a denial usually means the user chose not to be
                    // asked again. With nTimeRequest starting at 1, the first such denial only
                    // drops it to 0 and shows nothing; the next one opens the app settings.
                    if (!bShow) {
                        //use up a retry first
                        if (nTimeRequest > 0) {
                            nTimeRequest--;

                        } else {
                            //open app setting
                            openAppSetting();
                        }

                    } else {
                        // The dialog's button calls requestPermissionStorage again, so this cycle
                        // repeats until access is granted or the rationale is no longer shown.
                        dialogStorage();
                    }
                }
                break;
            }
        }
    }

}
