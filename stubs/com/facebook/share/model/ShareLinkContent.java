// Stand-in for the Facebook SDK (com.facebook.share.model.ShareLinkContent): the sign-in/share
// service can't be reached here. The link and title to share.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final String contentTitle;
    private final Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        this.contentTitle = builder.contentTitle;
        this.contentUrl = builder.contentUrl;
    }

    public static final class Builder {
        private String contentTitle;
        private Uri contentUrl;

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
