/*
 * Base Activity that sends activity results and back presses through plain lists kept on the
 * activity itself. registerForActivityResult stores Launcher objects, and
 * getOnBackPressedDispatcher with addCallback stores BackCallback objects. onActivityResult and
 * onBackPressed then walk these lists. The activity also offers a generic file chooser with its
 * own request code and two hooks that subclasses override.
 */
package base;

import navigation.BackCallback;

import result.ActivityCallback;
import result.Launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {
  /**
   * Request code for openFileChooser. Launcher codes start at 20200, so they are kept apart from
   * it.
   */
  public static final int REQUEST_FILE_CHOOSER = 20100;

  public final List<BackCallback> backCallbacks = new ArrayList<>();
  public final List<Launcher> launchers = new ArrayList<>();

  public Activity getActivity() {
    return this;
  }

  public Context getContext() {
    return this;
  }

  /** 当前 Intent 的字符串参数 */
  public String getParam(String name) {
    Intent intent = getIntent();
    // getIntent can return null, and then the parameter is reported as absent.
    return intent == null ? null : intent.getStringExtra(name);
  }

  public void showToast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // 保留最新的 Intent
    setIntent(intent);
  }

  public void openFileChooser() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    // A null chooser title gives the system's default chooser. The pick comes back in
    // onActivityResult under REQUEST_FILE_CHOOSER.
    startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_CHOOSER);
  }

  public void onFileChosen(Uri uri) {}

  public void onFileChooseCancelled() {}

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_FILE_CHOOSER) {
      // A missing Intent or a missing URI is treated as a cancellation, so exactly one of the two
      // hooks runs for each chooser result.
      if (resultCode == RESULT_OK && data != null && data.getData() != null) {
        onFileChosen(data.getData());
      } else {
        onFileChooseCancelled();
      }
    }
    // Every launcher whose code matches is notified, after the chooser check. The PickVisualMedia
    // contract turns the raw result code and Intent into a Uri, which is null when nothing was
    // picked.
    for (Launcher launcher : launchers) {
      if (launcher.requestCode == requestCode) {
        launcher.callback.onActivityResult(launcher.contract.parseResult(resultCode, data));
      }
    }
  }

  public Launcher registerForActivityResult(
      ActivityResultContracts.PickVisualMedia contract, ActivityCallback<Uri> callback) {
    // Codes follow registration order: the first launcher gets 20200, the second 20201, and so on.
    Launcher launcher = new Launcher(this, 20200 + launchers.size(), contract, callback);
    launchers.add(launcher);
    return launcher;
  }

  /**
   * Returns the activity itself so that getOnBackPressedDispatcher().addCallback(...) resolves to
   * addCallback below.
   */
  public BaseActivity getOnBackPressedDispatcher() {
    return this;
  }

  /**
   * The owner argument is ignored. Callbacks are never removed; they can only be turned off
   * through their enabled flag.
   */
  public void addCallback(Activity owner, BackCallback callback) {
    backCallbacks.add(callback);
  }

  /** 交给最后添加且启用的回调，没有时按系统默认处理 */
  @Override
  public void onBackPressed() {
    // The list is walked from the end. With callbacks [A enabled, B disabled], B is skipped and A
    // handles the press.
    for (int i = backCallbacks.size() - 1; i >= 0; i--) {
      if (backCallbacks.get(i).enabled) {
        backCallbacks.get(i).handleOnBackPressed();
        return;
      }
    }
    super.onBackPressed();
  }
}
