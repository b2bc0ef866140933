/*
 * Static helpers that check, request and explain the app's permissions: the runtime set, screen
 * overlay, notification-listener access, contacts and a stored auto-start flag. Each show...Dialog
 * builds a dialog whose positive button hands off to the matching request or settings helper; in
 * most of them the negative button closes the whole task affinity. Wherever a helper requests
 * permissions or starts an activity, it casts the given Context to Activity, so callers must pass
 * an Activity. Results come back through the caller's onRequestPermissionsResult or
 * onActivityResult under the request codes used here: 1001, 1002, 1003 and 10000. API checks split
 * the behaviour at level 23 for overlay and listener checks, and at level 26 for the permission
 * list.
 */
package com.veldarix.flashblinkcallandsms.commons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.activities.MainActivity;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.CustomPermissionActivity;

public final class PermissionUtils {
    /**
     * Runtime set that is checked and requested below API 26.
     */
    public static final String[] basePermissions = {"android.permission.CAMERA", "android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS"};
    /**
     * Same entries as basePermissions plus ANSWER_PHONE_CALLS, a permission that exists from API
     * 26, where this list is used.
     */
    public static final String[] extendedPermissions = {"android.permission.CAMERA", "android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS", "android.permission.ANSWER_PHONE_CALLS"};

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent();
        // Opens this app's page in system settings; the result returns under request code 1003,
        // the same code askAppPermission uses for its request.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        activity.startActivityForResult(intent, 1003);
    }

    /**
     * True when the manufacturer or brand matches one of a fixed set of names, compared without
     * case; openAutoStartSettings uses this as its gate.
     */
    public static boolean isAggressiveOem() {
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            return true;
        }
        if (Build.BRAND.equalsIgnoreCase("Letv")) {
            return true;
        }
        if (Build.BRAND.equalsIgnoreCase("vivo")) {
            return true;
        }
        if (Build.BRAND.equalsIgnoreCase("oppo")) {
            return true;
        }
        return Build.BRAND.equalsIgnoreCase("Honor");
    }

    /**
     * The first denied entry returns false.
     */
    public static boolean hasAllPermissions(Context context) {
        // From API 26 the extended list is checked, so a missing ANSWER_PHONE_CALLS alone makes
        // the result false there.
        if (Build.VERSION.SDK_INT >= 26) {
            for (String permission : extendedPermissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
            return true;
        }
        for (String permission2 : basePermissions) {
            if (ActivityCompat.checkSelfPermission(context, permission2) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    public static void requestOverlayPermission(Activity activity) {
        // Below API 23, or when overlay drawing is already allowed, nothing is launched; otherwise
        // the overlay settings screen returns under request code 10000.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(activity)) {
            activity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())), 10000);
        }
    }

    /**
     * Nothing is requested once every runtime permission is granted. The context must be an
     * Activity because of the cast.
     */
    public static void askAppPermission(Context context) {
        if (hasAllPermissions(context)) {
            Log.d("PermissionIsGranted", "askAppPermission : true");
        } else if (Build.VERSION.SDK_INT >= 26) {
            ActivityCompat.requestPermissions((Activity) context, extendedPermissions, 1003);
        } else {
            ActivityCompat.requestPermissions((Activity) context, basePermissions, 1003);
        }
    }

    /**
     * Non-cancellable, so the user must pick a button. Allow reruns askAppPermission, which
     * requests only if something is still denied. Exit calls finishAffinity, closing every
     * activity in this task affinity.
     */
    public static void showPermissionDialog(final Context context) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(context.getResources().getString(R.string.permission));
        builder.setMessage(context.getResources().getString(R.string.permission_necessary_msg));
        builder.setPositiveButton(context.getResources().getString(R.string.allow), new OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                PermissionUtils.askAppPermission(context);
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.exit), new OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                ((Activity) context).finishAffinity();
            }
        });
        builder.show();
    }

    /**
     * Same shape as showPermissionDialog, but Allow sends the user to the app's system settings
     * page instead of requesting in the app.
     */
    public static void showSettingsDialog(final Context context) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(context.getResources().getString(R.string.permission));
        builder.setMessage(context.getResources().getString(R.string.grant_permission_from_setting));
        builder.setPositiveButton(context.getResources().getString(R.string.allow), new OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                PermissionUtils.openAppSettings((Activity) context);
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.exit), new OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                ((Activity) context).finishAffinity();
            }
        });
        builder.show();
    }

    // Fallback overlay check that calls AppOpsManager.checkOp through reflection
    @SuppressLint("NewApi")
    private static boolean checkOverlayAppOp(Context context) {
        try {
            // "appops" is the AppOpsManager service name. checkOp is looked up reflectively with
            // an (int, int, String) signature and called with the calling UID and this package
            // name.
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService("appops");
            // A return of 0 (MODE_ALLOWED) counts as granted. Any other mode gives false, as does
            // any exception from the lookup, the call or the Integer cast.
            if (((Integer) AppOpsManager.class.getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class}).invoke(appOpsManager, new Object[]{Integer.valueOf(24), Integer.valueOf(Binder.getCallingUid()), context.getApplicationContext().getPackageName()})).intValue() == 0) {
                return true;
            }
        } catch (Exception unused) {
        }
        return false;
    }

    public static boolean hasOverlayPermission(Context context) {
        // From API 23 only Settings.canDrawOverlays decides; below that, the reflective app-op
        // check decides.
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.canDrawOverlays(context)) {
                return true;
            }
        } else if (checkOverlayAppOp(context)) {
            return true;
        }
        return false;
    }

    /**
     * Allow dismisses first and then opens overlay settings, which does nothing below API 23 or
     * when already granted; Exit dismisses and finishes the task affinity.
     */
    public static void showOverlayDialog(final Context context) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(context.getResources().getString(R.string.permission));
        builder.setMessage(context.getResources().getString(R.string.please_allow_display_overplapping_permission));
        builder.setPositiveButton(context.getResources().getString(R.string.allow), new OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                PermissionUtils.requestOverlayPermission((Activity) context);
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.exit), new OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                ((Activity) context).finishAffinity();
            }
        });
        builder.show();
    }

    public static void openAutoStartSettings(Context context) {
        // Acts only on a listed device where the stored HasAutoStartPermission flag is still
        // false.
        if (isAggressiveOem() && !hasAutoStartPermission(context)) {
            String manufacturer = Build.MANUFACTURER;
            ComponentName componentName = null;
            if (manufacturer.equalsIgnoreCase("Xiaomi")) {
                componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            } else if (manufacturer.equalsIgnoreCase("asus")) {
                componentName = new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity");
            } else if (manufacturer.equalsIgnoreCase("vivo")) {
                componentName = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
            } else if (manufacturer.equalsIgnoreCase("oppo")) {
                componentName = new ComponentName("com.oppo.safe", "com.oppo.safe.permission.floatwindow.FloatWindowListActivity");
            } else if (manufacturer.equalsIgnoreCase("Honor")) {
                componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            }
            // If the manufacturer matches none of the branches, for example when only the brand
            // matched, componentName stays null and CustomPermissionActivity gets a null PACKAGE
            // extra.
            Intent intent = new Intent(context, CustomPermissionActivity.class);
            intent.putExtra("PACKAGE", componentName);
            intent.putExtra("MANUFACTURER", manufacturer);
            context.startActivity(intent);
        }
    }

    /**
     * Reads a stored flag, not a system permission state. It stays false, the default, until true
     * is written under HasAutoStartPermission in the "myPref" preferences.
     */
    public static boolean hasAutoStartPermission(Context context) {
        return PreferenceHelper.getPreferences(context).readBoolean("HasAutoStartPermission");
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        // Below API 23 this always reports true; otherwise it tests whether this package is among
        // the enabled notification-listener packages.
        return Build.VERSION.SDK_INT < 23 || NotificationManagerCompat.getEnabledListenerPackages(context.getApplicationContext()).contains(context.getApplicationContext().getPackageName());
    }

    public static void openNotificationListenerSettings(Context context) {
        // The secure setting lists the enabled listener components, and a substring test for the
        // package name decides whether access is already on. A null setting, or a package already
        // present, means nothing is launched.
        if (Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners") != null && !Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners").contains(context.getApplicationContext().getPackageName())) {
            // Within this file, MainActivity.flashOnResume is set only here, just before the
            // listener settings screen opens.
            MainActivity.flashOnResume = true;
            context.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        }
    }

    /**
     * Reuses the general permission message. Allow dismisses and opens notification-listener
     * settings, which does nothing when access is already enabled.
     */
    public static void showNotificationDialog(final Context context) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(context.getResources().getString(R.string.permission));
        builder.setMessage(context.getResources().getString(R.string.permission_necessary_msg));
        builder.setPositiveButton(context.getResources().getString(R.string.allow), new OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                PermissionUtils.openNotificationListenerSettings(context);
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.exit), new OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                ((Activity) context).finishAffinity();
            }
        });
        builder.show();
    }

    public static boolean hasContactsPermission(Context context) {
        if (ActivityCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing once granted. When the system asks for a rationale, the rationale dialog is
     * shown first; otherwise the request goes straight out under code 1001.
     */
    public static void requestContactsPermission(final Context context) {
        if (ActivityCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, "android.permission.READ_CONTACTS")) {
                showContactsRationale(context);
            } else {
                ActivityCompat.requestPermissions((Activity) context, new String[]{"android.permission.READ_CONTACTS"}, 1001);
            }
        }
    }

    /**
     * Unlike most dialogs here it is cancellable, and Cancel only dismisses; OK sends the same
     * request under code 1001.
     */
    public static void showContactsRationale(final Context context) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.permission));
        builder.setMessage(context.getResources().getString(R.string.permission_necessary_msg));
        builder.setPositiveButton(context.getResources().getString(R.string.ok), new OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                ActivityCompat.requestPermissions((Activity) context, new String[]{"android.permission.READ_CONTACTS"}, 1001);
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    public static void showNecessaryPermissionDialog(final Context context) {
        // Built with the platform AlertDialog, a fixed style and hard-coded title, message and
        // button text, while the other dialogs use androidx builders and string resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogAppCompatStyle);
        builder.setTitle("Necessary permission");
        builder.setCancelable(false);
        builder.setMessage("Allow Required Permission");
        builder.setPositiveButton("settings", new OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Opens this app's detail settings page; the result comes back under code 1002,
                // distinct from the 1003 that openAppSettings uses.
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context.getPackageName()));
                intent.addCategory("android.intent.category.DEFAULT");
                ((Activity) context).startActivityForResult(intent, 1002);
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }
}
