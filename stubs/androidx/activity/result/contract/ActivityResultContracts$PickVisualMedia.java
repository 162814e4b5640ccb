// 替身：AndroidX Activity 库的图片选择协议（本仓库可用的仓库不提供该库），只含被调用的成员。
package androidx.activity.result.contract;

import result.MediaRequest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ActivityResultContracts$PickVisualMedia {

  /** 媒体类型，a 只选图片 */
  public static final class c_2 {
    public static final c_2 a = new c_2("image/*");
    public final String mimeType;

    c_2(String mimeType) {
      this.mimeType = mimeType;
    }
  }

  public Intent createIntent(Context context, MediaRequest request) {
    return new Intent(Intent.ACTION_GET_CONTENT).setType(request.mediaType.mimeType);
  }

  public Uri parseResult(int resultCode, Intent intent) {
    return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
  }
}
