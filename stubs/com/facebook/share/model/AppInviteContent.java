// Stand-in for the Facebook SDK's com.facebook.share.model.AppInviteContent (the sharing service is not served
// here): an app invite with its link and preview image.
package com.facebook.share.model;

public final class AppInviteContent {

    private AppInviteContent() {
    }

    public static final class Builder {

        public Builder setApplinkUrl(String applinkUrl) {
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent();
        }
    }
}
