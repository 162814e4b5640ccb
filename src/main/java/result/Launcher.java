/*
 * Holds one registered media picker: its activity, request code, contract and callback. launch
 * builds the AndroidX request from a MediaRequest and starts the contract's intent under the
 * stored request code.
 */
package result;

import android.app.Activity;
import android.net.Uri;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

/** 以 requestCode 启动选择器，结果由 BaseActivity.onActivityResult 交给 callback */
public class Launcher {
  public final Activity activity;
  public final int requestCode;
  public final ActivityResultContracts.PickVisualMedia contract;
  public final ActivityCallback<Uri> callback;

  public Launcher(
      Activity activity,
      int requestCode,
      ActivityResultContracts.PickVisualMedia contract,
      ActivityCallback<Uri> callback) {
    this.activity = activity;
    this.requestCode = requestCode;
    this.contract = contract;
    this.callback = callback;
  }

  public void launch(MediaRequest request) {
    // Only mediaType is carried over into the AndroidX request.
    PickVisualMediaRequest input =
        new PickVisualMediaRequest.Builder().setMediaType(request.mediaType).build();
    // startActivityForResult is called directly, so the result returns through the activity's
    // onActivityResult, where BaseActivity matches it by request code.
    activity.startActivityForResult(contract.createIntent(activity, input), requestCode);
  }
}
