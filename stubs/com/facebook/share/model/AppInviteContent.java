// Stand-in for the Facebook SDK (com.facebook.share.model.AppInviteContent): the sign-in/share
// service can't be reached here. The app link an invite carries.
package com.facebook.share.model;

public final class AppInviteContent {
    private final String applinkUrl;

    private AppInviteContent(Builder builder) {
        this.applinkUrl = builder.applinkUrl;
    }

    public static final class Builder {
        private String applinkUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            this.applinkUrl = applinkUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(this);
        }
    }
}
