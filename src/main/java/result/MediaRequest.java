/*
 * Small holder for the media type a picker should show, filled in through a Builder.
 */
package result;

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VisualMediaType;

public class MediaRequest {
  public VisualMediaType mediaType;

  public static class Builder {
    /**
     * build returns this same instance each time, so two builds from one Builder share one
     * MediaRequest.
     */
    public final MediaRequest request = new MediaRequest();

    public Builder setMediaType(VisualMediaType mediaType) {
      request.mediaType = mediaType;
      return this;
    }

    public MediaRequest build() {
      return request;
    }
  }
}
