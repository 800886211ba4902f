// Stand-in for the Facebook SDK's com.facebook.share.model.ShareLinkContent (the sharing service is not served
// here): a link to share, with its title, description and image.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {

    private ShareLinkContent() {
    }

    public static final class Builder {

        public Builder setContentDescription(String contentDescription) {
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
