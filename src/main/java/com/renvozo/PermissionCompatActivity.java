/*
 * Runs runtime permission requests for subclass activities and passes their outcomes to a
 * PermissionCallback. requestPermissions drops permissions already granted, then either asks the
 * system at once or first shows an explanatory dialog whose confirm action starts the system
 * request. onRequestPermissionsResult then reports grants, asks again for storage or camera, or
 * reports a permanent denial, optionally followed by a dialog that links to app settings. Static
 * tables map each permission name to a group string resource id, and that id selects texts, icons
 * and dialog handling. The callback stays in a field between a request and its result, and a
 * stored per-permission flag records that it was asked, which separates a first request from a
 * permanent denial.
 */
package com.renvozo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renvozo.gridpuzzle.MTFragmentActivity;
import com.renvozo.gridpuzzle.R;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.prefs.SharedPrefsUtils;
import com.renvozo.widgets.PermissionCallback;
import com.renvozo.widgets.PermissionDialog;
import com.renvozo.widgets.PermissionDialog.PermissionViewConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Permission compat activity.
 */
public abstract class PermissionCompatActivity extends MTFragmentActivity {

    /**
     * Bit value per permission; getPermissionFlags ORs them into the request code passed to the
     * system. Storage entries are 0 and so add no bit, and onRequestPermissionsResult never reads
     * the code back.
     */
    private static Map<String, Integer> permissionFlags = new HashMap<>();
    static {
        permissionFlags.put(android.Manifest.permission.READ_CALENDAR, 256);
        permissionFlags.put(android.Manifest.permission.WRITE_CALENDAR, 256);
        permissionFlags.put(android.Manifest.permission.CAMERA, 2);

        permissionFlags.put(android.Manifest.permission.ACCESS_FINE_LOCATION, 4);
        permissionFlags.put(android.Manifest.permission.ACCESS_COARSE_LOCATION, 4);

        permissionFlags.put(android.Manifest.permission.RECORD_AUDIO, 64);

        permissionFlags.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);

        permissionFlags.put(android.Manifest.permission.READ_CONTACTS, 8);
        permissionFlags.put(android.Manifest.permission.WRITE_CONTACTS, 8);
        permissionFlags.put(android.Manifest.permission.GET_ACCOUNTS, 8);

        permissionFlags.put(android.Manifest.permission.READ_PHONE_STATE, 32);
        permissionFlags.put(android.Manifest.permission.CALL_PHONE, 32);
        permissionFlags.put("com.android.voicemail.permission.ADD_VOICEMAIL", 32);
        permissionFlags.put(android.Manifest.permission.USE_SIP, 32);
        permissionFlags.put(android.Manifest.permission.PROCESS_OUTGOING_CALLS, 32);

        permissionFlags.put(android.Manifest.permission.SEND_SMS, 128);
        permissionFlags.put(android.Manifest.permission.RECEIVE_SMS, 128);
        permissionFlags.put(android.Manifest.permission.READ_SMS, 128);
        permissionFlags.put(android.Manifest.permission.RECEIVE_WAP_PUSH, 128);
        permissionFlags.put(android.Manifest.permission.RECEIVE_MMS, 128);
        permissionFlags.put(android.Manifest.permission.BROADCAST_SMS, 128);

        // These entries are only added on devices at or above the checked API level, the level at
        // which those permissions appeared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissionFlags.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, 0);

            permissionFlags.put(android.Manifest.permission.READ_CALL_LOG, 32);
            permissionFlags.put(android.Manifest.permission.WRITE_CALL_LOG, 32);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            permissionFlags.put(android.Manifest.permission.BODY_SENSORS, 16);
        }
    }

    /**
     * Group of each permission, named by a string resource id; that id is the key for the two text
     * tables, the view configs and dialogGroups below.
     */
    private static Map<String, Integer> permissionGroups = new HashMap<>();
    static {
        permissionGroups.put(android.Manifest.permission.READ_CALENDAR, R.string.calendar_permission);
        permissionGroups.put(android.Manifest.permission.WRITE_CALENDAR, R.string.calendar_permission);

        permissionGroups.put(android.Manifest.permission.CAMERA, R.string.camera_permission);

        permissionGroups.put(android.Manifest.permission.ACCESS_FINE_LOCATION, R.string.location_permission);
        permissionGroups.put(android.Manifest.permission.ACCESS_COARSE_LOCATION, R.string.location_permission);

        permissionGroups.put(android.Manifest.permission.RECORD_AUDIO, R.string.microphone_permission);

        permissionGroups.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.storage_permission);

        permissionGroups.put(android.Manifest.permission.READ_CONTACTS, R.string.contacts_permission);
        permissionGroups.put(android.Manifest.permission.WRITE_CONTACTS, R.string.contacts_permission);

        permissionGroups.put(android.Manifest.permission.GET_ACCOUNTS, R.string.contacts_permission);

        permissionGroups.put(android.Manifest.permission.READ_PHONE_STATE, R.string.phone_permission);
        permissionGroups.put(android.Manifest.permission.CALL_PHONE, R.string.phone_permission);
        permissionGroups.put("com.android.voicemail.permission.ADD_VOICEMAIL", R.string.phone_permission);
        permissionGroups.put(android.Manifest.permission.USE_SIP, R.string.phone_permission);
        permissionGroups.put(android.Manifest.permission.PROCESS_OUTGOING_CALLS, R.string.phone_permission);

        permissionGroups.put(android.Manifest.permission.SEND_SMS, R.string.sms_permission);
        permissionGroups.put(android.Manifest.permission.RECEIVE_SMS, R.string.sms_permission);
        permissionGroups.put(android.Manifest.permission.READ_SMS, R.string.sms_permission);
        permissionGroups.put(android.Manifest.permission.RECEIVE_WAP_PUSH, R.string.sms_permission);
        permissionGroups.put(android.Manifest.permission.RECEIVE_MMS, R.string.sms_permission);
        permissionGroups.put(android.Manifest.permission.BROADCAST_SMS, R.string.sms_permission);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissionGroups.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, R.string.storage_permission);

            permissionGroups.put(android.Manifest.permission.READ_CALL_LOG, R.string.phone_permission);
            permissionGroups.put(android.Manifest.permission.WRITE_CALL_LOG, R.string.phone_permission);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            permissionGroups.put(android.Manifest.permission.BODY_SENSORS, R.string.sensors_permission);
        }
    }

    /**
     * Explanatory text per group, read only by hasRationaleGroup; SparseIntArray returns 0 for
     * groups absent here (calendar, contacts, SMS, sensors), which counts as no rationale.
     */
    private static SparseIntArray alertContentByGroup = new SparseIntArray();
    static {
        alertContentByGroup.put(R.string.storage_permission, R.string.request_permission_content_alert_storage);
        alertContentByGroup.put(R.string.camera_permission, R.string.request_permission_content_alert_camera);
        alertContentByGroup.put(R.string.microphone_permission, R.string.request_permission_content_alert_microphone);
        alertContentByGroup.put(R.string.location_permission, R.string.request_permission_content_alert_location);
        alertContentByGroup.put(R.string.phone_permission, R.string.request_permission_content_alert_phone);
    }

    /**
     * Text per group for the settings dialog; camera, microphone and location reuse their alert
     * text, while storage and phone have their own.
     */
    private static SparseIntArray settingContentByGroup = new SparseIntArray();
    static {
        settingContentByGroup.put(R.string.storage_permission, R.string.request_permission_content_go_to_setting_storage);
        settingContentByGroup.put(R.string.camera_permission, R.string.request_permission_content_alert_camera);
        settingContentByGroup.put(R.string.microphone_permission, R.string.request_permission_content_alert_microphone);
        settingContentByGroup.put(R.string.location_permission, R.string.request_permission_content_alert_location);
        settingContentByGroup.put(R.string.phone_permission, R.string.request_permission_content_go_to_setting_phone);
    }

    /**
     * The dialog last shown by requestPermissions, kept so a later call can dismiss it before
     * showing a new one; dialogs shown from onRequestPermissionsResult or showDialogIfNeeded are
     * not stored here.
     */
    private Dialog currentDialog;
    /**
     * Icon, title and description rows that buildRationaleDialog adds per group; a group without
     * an entry adds no row.
     */
    private static SparseArray<PermissionViewConfig> permissionViewConfigs = new SparseArray<>();
    static {
        PermissionViewConfig storageConfig = new PermissionViewConfig();
        storageConfig.iconRes = R.drawable.uxkit_widget__ic_permission_storage;
        storageConfig.titleRes = R.string.uxkit_widget__allow_storage_permission;
        storageConfig.descriptionRes = R.string.uxkit_widget__save_processed_pictures;
        permissionViewConfigs.put(R.string.storage_permission, storageConfig);

        PermissionViewConfig locationConfig = new PermissionViewConfig();
        locationConfig.iconRes = R.drawable.uxkit_widget__ic_permission_location;
        locationConfig.titleRes = R.string.uxkit_widget__allow_access_location;
        locationConfig.descriptionRes = R.string.uxkit_widget__add_locations_information_to_pictures;
        permissionViewConfigs.put(R.string.location_permission, locationConfig);

        PermissionViewConfig phoneConfig = new PermissionViewConfig();
        phoneConfig.iconRes = R.drawable.uxkit_widget__ic_permission_telephony;
        phoneConfig.titleRes = R.string.uxkit_widget__allow_access_telephone;
        phoneConfig.descriptionRes = R.string.uxkit_widget__help_improve_user_experience;
        permissionViewConfigs.put(R.string.phone_permission, phoneConfig);

        PermissionViewConfig cameraConfig = new PermissionViewConfig();
        cameraConfig.iconRes = R.drawable.uxkit_widget__ic_permission_camera;
        cameraConfig.titleRes = R.string.uxkit_widget__allow_access_camera;
        cameraConfig.descriptionRes = R.string.uxkit_widget__open_to_capture_photos;
        permissionViewConfigs.put(R.string.camera_permission, cameraConfig);

        PermissionViewConfig microphoneConfig = new PermissionViewConfig();
        microphoneConfig.iconRes = R.drawable.uxkit_widget__ic_permission_microphone;
        microphoneConfig.titleRes = R.string.uxkit_widget__allow_access_microphone;
        microphoneConfig.descriptionRes = R.string.uxkit_widget__open_to_record_audio;
        permissionViewConfigs.put(R.string.microphone_permission, microphoneConfig);
    }

    /**
     * Groups that get asked again after a denial and that take the never-ask-again path; currently
     * storage and camera.
     */
    private static Set<Integer> dialogGroups = new HashSet<>();
    static {
        dialogGroups.add(R.string.storage_permission); // 存储卡
        dialogGroups.add(R.string.camera_permission); // 拍照
    }

    /**
     * Opens the system app-details screen for this package, addressed by a "package:" URI;
     * FLAG_ACTIVITY_NEW_TASK starts it in its own task, and the caller decides whether to finish
     * afterwards.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Reads the four named private fields of the InputMethodManager by reflection and sets one to
     * null only when it holds a View whose window content view belongs to destContext, so views of
     * other activities stay in place. A view whose root has no content frame throws inside the try
     * and is skipped.
     */
    private static void clearInputMethodReferences(Context destContext) {
        if (destContext == null) return;
        final InputMethodManager inputMethodManager = (InputMethodManager) destContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) return;
        String editorFieldNames[] = {
                "mCurRootView",
                "mServedView",
                "mNextServedView",
                "mLastSrvView"};
        for (String editorFieldName : editorFieldNames) {
            // Each field is tried on its own, so a field that is missing on one platform version
            // skips only that field. Any throwable is swallowed.
            try {
                Field field = inputMethodManager.getClass().getDeclaredField(editorFieldName);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                Object value = field.get(inputMethodManager);
                if (value instanceof View && ((View) value).getRootView().findViewById(android.R.id.content).getContext() == destContext) {
                    field.set(inputMethodManager, null);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A permission missing from permissionGroups yields a null group, which the set does not
     * contain, so the result is false.
     */
    public static boolean isInDialogGroup(String permission) {
        Integer group = permissionGroups.get(permission);
        return dialogGroups.contains(group);
    }

    /**
     * True only after markRequested has stored true for this permission name; this class never
     * writes false, so once set the flag stays set.
     */
    private boolean wasRequestedBefore(String permission) {
        return SharedPrefsUtils.getBoolean("PERMISSION_TABLE", permission, false);
    }

    /**
     * Returns true at the first permission in a dialog group; an empty array gives false.
     */
    public static boolean anyInDialogGroup(String[] permissions) {
        boolean has = false;
        for (String permission : permissions) {
            if (isInDialogGroup(permission)) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * Callback from the latest requestPermissions call; a new call replaces it, and
     * onRequestPermissionsResult reads it after the system answers. It is set to null after a
     * grant or after an accepted never-ask-again outcome.
     */
    private PermissionCallback permissionCallback;

    /**
     * Shows at most one settings dialog, built from the whole array, once any permission is in a
     * dialog group; its text can therefore include groups outside dialogGroups, such as phone.
     */
    private void showDialogIfNeeded(String[] permissions) {
        for (String permission : permissions) {
            if (isInDialogGroup(permission)) {
                Dialog defaultDialog = buildDefaultDialog(permissions);
                if (defaultDialog != null) {
                    defaultDialog.show();
                }
                break;
            }
        }
    }

    /**
     * The settings dialog finishes the activity on either button unless a callback exists and its
     * shouldFinishActivity returns false.
     */
    private Dialog buildDefaultDialog(String... permissions) {
        boolean finish = permissionCallback == null || permissionCallback.shouldFinishActivity();
        return buildSettingsDialog(finish, permissions);
    }

    /**
     * A permission counts as denied forever when the system says no rationale is needed although
     * it was asked before; on a first request both checks fail, so it is kept. Dialog-group
     * permissions that are not denied forever come first, then every permission not denied
     * forever; requestPermissions only tests whether the result is empty, which happens just when
     * every permission is denied forever.
     */
    private String[] orderPermissions(String... permissions) {
        List<String> newPermissions = new ArrayList<>();
        for (String permission : permissions) {
            boolean deniedForever = !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                    && wasRequestedBefore(permission);
            boolean inDialogGroup = isInDialogGroup(permission) && !deniedForever;
            if (inDialogGroup) {
                newPermissions.add(permission);
            }
        }
        for (String permission : permissions) {
            boolean deniedForever = !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                    && wasRequestedBefore(permission);
            if (!deniedForever) {
                newPermissions.add(permission);
            }
        }
        return newPermissions.toArray(new String[newPermissions.size()]);
    }

    /**
     * Called right after each system request so that wasRequestedBefore can tell a first request
     * from a permanent denial.
     */
    private void markRequested(String... permissions) {
        for (String permission : permissions) {
            SharedPrefsUtils.putBoolean("PERMISSION_TABLE", permission, true);
        }
    }

    /**
     * Loads a platform class by name, reads its static singleton (the receiver argument is ignored
     * for a static field) and clears its context field only when it holds this activity. On
     * devices without the class, Class.forName throws and the method does nothing.
     */
    private void clearGestureBoostContext() {
        try {
            Class<?> gesture = Class.forName("android.gestureboost.GestureBoostManager");
            Field instanceField = gesture.getDeclaredField("sGestureBoostManager");
            instanceField.setAccessible(true);
            Object instance = instanceField.get(gesture);

            Field field = gesture.getDeclaredField("mContext");
            field.setAccessible(true);
            Object context = field.get(instance);
            if (context == this) {
                field.set(instance, null);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Keeps the input order and returns an empty array when everything is already granted.
     */
    private String[] getDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissions.add(permission);
            }
        }
        return needRequestPermissions.toArray(new String[needRequestPermissions.size()]);
    }

    /**
     * True when any permission's group has alert text, e.g. CAMERA; an array of only READ_CONTACTS
     * and SEND_SMS gives false, and requestPermissions then asks the system without a dialog.
     */
    private static boolean hasRationaleGroup(String... permissions) {
        for (String permission : permissions) {
            final int group = permissionGroups.get(permission);
            if (alertContentByGroup.get(group) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * ORs each permission's bit into one request code: CAMERA (2) with RECORD_AUDIO (64) gives 66,
     * and CAMERA with WRITE_EXTERNAL_STORAGE gives 2.
     */
    private static int getPermissionFlags(String[] permissions) {
        int flags = 0;
        for (String permission : permissions) {
            flags |= permissionFlags.get(permission);
        }
        return flags;
    }

    /**
     * Hook for subclasses: a returned dialog replaces the default rationale dialog, and retry
     * sends the system request and marks the permissions as asked, so a dialog that never runs it
     * never starts the request. Returning null, as here, makes callers fall back to
     * buildRationaleDialog.
     */
    protected Dialog buildDialog(Runnable retry, String... permissions) {
        return null;
    }

    /**
     * Adds the settings text of each group only once, so READ_ and WRITE_EXTERNAL_STORAGE together
     * add the storage text once. The dialog cannot be cancelled, so the user must choose settings
     * or deny, and finishOnAction decides whether either choice also finishes the activity.
     */
    public Dialog buildSettingsDialog(final boolean finishOnAction, String... permissions) {
        StringBuilder msg = new StringBuilder();
        List<Integer> groups = new ArrayList<>();
        for (String permission : permissions) {
            int group = permissionGroups.get(permission);
            if (group == 0 || groups.contains(group)) {
                continue;
            }
            // A missing string is logged and its group is left out, while the text of the other
            // groups is kept.
            try {
                String part = getResources().getString(settingContentByGroup.get(group));
                if (!TextUtils.isEmpty(permission)) {
                    msg.append(part);
                    groups.add(group);
                }
            } catch (Resources.NotFoundException e) {
                Debug.log("PermissionCompatActivity", "\u5b57\u7b26\u4e32\u8d44\u6e90\u672a\u627e\u5230");
                e.printStackTrace();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.request_permission_title)
                .setPositiveButton(R.string.request_permission_go_to_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings(PermissionCompatActivity.this);
                        if (finishOnAction) {
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.request_permission_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnAction) {
                            finish();
                        }
                    }
                });
        // If no group supplied text the message is empty, but the dialog is still built.
        builder.setMessage(msg.toString());
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Adds one row per permission whose group has a view config; groups without one, such as
     * contacts, add nothing. Confirming requests the full permissions array, not just the
     * permissions shown as rows, and then marks all of them as asked.
     */
    public Dialog buildRationaleDialog(final String... permissions) {
        PermissionDialog permissionDialog = new PermissionDialog(this);
        for (String permission : permissions) {
            int group = permissionGroups.get(permission);
            if (group != 0) {
                PermissionViewConfig config = permissionViewConfigs.get(group);
                if (config != null) {
                    permissionDialog.addPermission(config);
                }
            }
        }
        permissionDialog.setOnConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(PermissionCompatActivity.this, permissions, getPermissionFlags(permissions));
                markRequested(permissions);
            }
        });
        return permissionDialog;
    }

    /**
     * Stores the callback, then either reports a grant, shows a dialog before the system request,
     * reports a denial, or calls the system at once. Below Android M permissions are granted at
     * install time, so all are reported granted. The callback must be non-null on the paths that
     * report at once.
     */
    public void requestPermissions(final String permissions[], PermissionCallback callback) {
        permissionCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Later branches ask for or report only the permissions not yet granted; the grant
            // report just below uses the full array.
            final String[] requestPermissions = getDeniedPermissions(permissions);
            if (requestPermissions.length == 0) {
                permissionCallback.onPermissionsGranted(permissions);
                permissionCallback = null;
                return;
            }
            // For example, with [CAMERA, READ_CONTACTS] and CAMERA not granted, CAMERA has alert
            // text, so this branch is taken.
            if (hasRationaleGroup(requestPermissions)) {
                // At least one permission is not denied forever, so an explanatory dialog comes
                // before the system request.
                if (orderPermissions(requestPermissions).length > 0) {
                    Runnable dialogClick = new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.requestPermissions(PermissionCompatActivity.this, requestPermissions, getPermissionFlags(requestPermissions));
                            markRequested(requestPermissions);
                        }
                    };
                    // Dismissing an older dialog keeps a single rationale dialog on screen when
                    // requests arrive in quick succession.
                    if (currentDialog != null && currentDialog.isShowing()) {
                        currentDialog.dismiss();
                    }
                    currentDialog = buildDialog(dialogClick, requestPermissions);
                    if (currentDialog == null) {
                        currentDialog = buildRationaleDialog(requestPermissions);
                    }
                    if (currentDialog != null) {
                        currentDialog.show();
                    }
                } else {
                    // Every remaining permission is denied forever and the system would not show
                    // its own prompt, so the callback is told directly.
                    if (permissionCallback != null) {
                        if (anyInDialogGroup(requestPermissions)) {
                            // A true return makes this class show the settings dialog and clear
                            // the callback; a false return keeps the callback and shows nothing.
                            if (permissionCallback.onPermissionsNeverAskAgain(requestPermissions)) {
                                showDialogIfNeeded(requestPermissions);
                                permissionCallback = null;
                            }
                        } else {
                            // This path reports the denial but leaves the callback in place.
                            permissionCallback.onPermissionsDenied(requestPermissions);
                        }
                    }
                }
            } else {
                // No group needs an explanation, so the system prompt is shown at once and the
                // permissions are marked as asked.
                ActivityCompat.requestPermissions(PermissionCompatActivity.this, requestPermissions, getPermissionFlags(requestPermissions));
                markRequested(requestPermissions);
            }
        } else {
            permissionCallback.onPermissionsGranted(permissions);
            permissionCallback = null;
        }
    }

    /**
     * Any Exception thrown by the superclass back handling is printed instead of ending the
     * activity.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release references that system services keep to this activity.
        clearGestureBoostContext();
        clearInputMethodReferences(this);
    }

    /**
     * The callback first receives the raw arrays; only then is the outcome sorted into granted,
     * asked again, or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length == 0) {
            // Ignore results without permissions.
            return;
        }

        if (permissionCallback != null) {
            permissionCallback.onPermissionsResult(permissions, grantResults);
        }

        // Collects every denied permission in result order; the list is created on the first
        // denial, so it is non-null whenever allAllow is false.
        boolean allAllow = true;
        List<String> notAllowPermissionList = null;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (allAllow) {
                    allAllow = false;
                }
                if (notAllowPermissionList == null) {
                    notAllowPermissionList = new ArrayList<>();
                }
                notAllowPermissionList.add(permissions[i]);
            }
        }

        if (!allAllow) {
            String[] notGrantedPermissions = new String[notAllowPermissionList.size()];
            notAllowPermissionList.toArray(notGrantedPermissions);

            // A single denied permission that still allows a rationale is enough: the user denied
            // it without choosing never ask again.
            boolean shouldShowRationale = false;
            for (String permission : notGrantedPermissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    shouldShowRationale = true;
                    break;
                }
            }
            if (shouldShowRationale) {
                // Only storage and camera are asked again; with CAMERA and ACCESS_FINE_LOCATION
                // both denied, the list becomes [CAMERA] and the dialog asks for CAMERA alone.
                List<String> newPermissions = new ArrayList<>();
                for (String permission : notGrantedPermissions) {
                    Integer group = permissionGroups.get(permission);
                    if (dialogGroups.contains(group)) {
                        newPermissions.add(permission);
                    }
                }
                if (newPermissions.size() > 0) {
                    final String[] repromptPermissions = new String[newPermissions.size()];
                    newPermissions.toArray(repromptPermissions);
                    // This dialog is not kept in currentDialog, and the callback stays set so the
                    // next result still reaches it.
                    Dialog dialog = buildDialog(new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.requestPermissions(PermissionCompatActivity.this, repromptPermissions, getPermissionFlags(repromptPermissions));
                            markRequested(repromptPermissions);
                        }
                    }, repromptPermissions);
                    if (dialog == null) {
                        dialog = buildRationaleDialog(repromptPermissions);
                    }
                    if (dialog != null) {
                        dialog.show();
                    }
                } else if (permissionCallback != null) {
                    // No denied permission is in a dialog group, so the denial is final and the
                    // callback is released.
                    permissionCallback.onPermissionsDenied(notGrantedPermissions);
                    permissionCallback = null;
                }
            } else if (permissionCallback != null) {
                // No denied permission may show a rationale, so all count as never ask again; the
                // handling matches requestPermissions, including keeping the callback after a
                // false return or after onPermissionsDenied.
                if (anyInDialogGroup(notGrantedPermissions)) {
                    if (permissionCallback.onPermissionsNeverAskAgain(notGrantedPermissions)) {
                        showDialogIfNeeded(notGrantedPermissions);
                        permissionCallback = null;
                    }
                } else {
                    permissionCallback.onPermissionsDenied(notGrantedPermissions);
                }
            }
        } else if (permissionCallback != null) {
            // All granted: the callback gets the full array and is released.
            permissionCallback.onPermissionsGranted(permissions);
            permissionCallback = null;
        }
    }

}
