package result;

import androidx.activity.result.contract.ActivityResultContracts$PickVisualMedia;

public class MediaRequest {
  public ActivityResultContracts$PickVisualMedia.c_2 mediaType;

  public static class Builder {
    public final MediaRequest request = new MediaRequest();

    public Builder setMediaType(ActivityResultContracts$PickVisualMedia.c_2 mediaType) {
      request.mediaType = mediaType;
      return this;
    }

    public MediaRequest build() {
      return request;
    }
  }
}
