/*
 * The page's chrome client. The page's alert, confirm and prompt open native dialogs whose buttons
 * answer the page; its permission requests ask Android for the matching permissions; its file
 * chooser opens the system picker. The two launchers are registered while the activity is created,
 * and their results reach the pending listener through ChromeCallbackHandler.
 */
package com.jalrano.mobile;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Both launchers are registered in the constructor because registerForActivityResult throws
 * IllegalStateException once the activity has reached STARTED, so this client must be built during
 * onCreate, as WryActivity does before it posts the web view setup.
 */
public final class RustWebChromeClient extends WebChromeClient {
  public interface PermissionListener {
    void onPermissionResult(boolean granted);
  }

  public interface ActivityResultListener {
    void onActivityResult(ActivityResult result);
  }

  public final AppCompatActivity activity;
  public final ActivityResultLauncher<String[]> permissionLauncher;
  public final ActivityResultLauncher<android.content.Intent> activityLauncher;
  /**
   * onPermissionRequest overwrites this field on every request that still needs asking, so a
   * second request made before the first is answered replaces the first request's listener.
   */
  public PermissionListener permissionListener;
  public ActivityResultListener activityResultListener;

  public RustWebChromeClient(AppCompatActivity activity) {
    this.activity = activity;
    this.permissionLauncher = activity.registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(), new ChromeCallbackHandler(this, 0));
    this.activityLauncher = activity.registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), new ChromeCallbackHandler(this, 1));
  }

  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    // There is only an OK button, and cancelling by back or an outside touch has its own listener
    // too, because WebView keeps the page's alert waiting until its JsResult is confirmed or
    // cancelled.
    new AlertDialog.Builder(activity).setMessage(message)
        .setPositiveButton(android.R.string.ok, new JsResultDialogClickListener(result, 0))
        .setOnCancelListener(new JsResultCancelListener(result, 0))
        .show();
    // Returning true tells WebView that the dialog is shown here, so it draws none of its own and
    // waits for the JsResult.
    return true;
  }

  @Override
  public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
    new AlertDialog.Builder(activity).setMessage(message)
        .setPositiveButton(android.R.string.ok, new JsResultDialogClickListener(result, 2))
        .setNegativeButton(android.R.string.cancel, new JsResultDialogClickListener(result, 1))
        .setOnCancelListener(new JsResultCancelListener(result, 1))
        .show();
    return true;
  }

  @Override
  public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
    // The field starts with the page's default value, and the OK listener is handed the field as
    // well as the result.
    EditText input = new EditText(activity);
    input.setText(defaultValue);
    new AlertDialog.Builder(activity).setMessage(message).setView(input)
        .setPositiveButton(android.R.string.ok, new JsPromptConfirmListener(input, result))
        .setNegativeButton(android.R.string.cancel, new ActionDialogClickListener(1, result))
        .setOnCancelListener(new JsResultCancelListener(result, 2))
        .show();
    return true;
  }

  @Override
  public void onPermissionRequest(PermissionRequest request) {
    // Audio capture adds RECORD_AUDIO and video capture adds CAMERA. Any other resource adds
    // nothing here, yet it stays in getResources and is passed to grant along with the rest.
    List<String> permissions = new ArrayList<>();
    for (String resource : request.getResources()) {
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
        permissions.add("android.permission.RECORD_AUDIO");
      } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
        permissions.add("android.permission.CAMERA");
      }
    }
    String[] needed = permissions.toArray(new String[0]);
    if (PermissionHelper.hasAllPermissions(activity, needed)) {
      // This grants every resource the page named, not only the ones that were mapped to
      // permissions.
      request.grant(request.getResources());
      return;
    }
    // The listener is set before launch so the result has something to reach. A false result
    // denies the whole request, never a part of it.
    permissionListener = granted -> {
      if (granted) {
        request.grant(request.getResources());
      } else {
        request.deny();
      }
    };
    permissionLauncher.launch(needed);
  }

  @Override
  public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
    // parseResult turns the picker's result code and data into the Uri array, or null when the
    // result is not OK.
    activityResultListener = result ->
        filePathCallback.onReceiveValue(FileChooserParams.parseResult(result.getResultCode(), result.getData()));
    try {
      activityLauncher.launch(params.createIntent());
    } catch (ActivityNotFoundException e) {
      activityResultListener = null;
      filePathCallback.onReceiveValue(null);
    }
    // True is returned even after a failed launch, because the callback has already been answered
    // above.
    return true;
  }
}
