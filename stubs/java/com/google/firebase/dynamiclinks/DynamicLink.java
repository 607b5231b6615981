// Stand-in for com.google.firebase.dynamiclinks.DynamicLink (firebase-dynamic-links; not served by the registry).
// The builder makes the long dynamic link (domain prefix + ?link=&ibi=&st=&sd=&si=); with no link-shortening
// service here, buildShortDynamicLink answers that long link as the short link (preview link: the same with &d=1).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;
        private SocialMetaTagParameters socialMetaTagParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            this.iosParameters = iosParameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            this.socialMetaTagParameters = socialMetaTagParameters;
            return this;
        }

        /**
         * No request is sent in this stub: the returned task is already complete with the long
         * link, while Firebase calls its shortening service and completes the task later.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (link == null || domainUriPrefix == null) {
                return Tasks.forException(new IllegalArgumentException("Link and domain prefix are required"));
            }
            Uri.Builder uri = Uri.parse(domainUriPrefix).buildUpon().appendQueryParameter("link", link.toString());
            if (iosParameters != null) {
                uri.appendQueryParameter("ibi", iosParameters.bundleId);
            }
            if (socialMetaTagParameters != null) {
                appendIfSet(uri, "st", socialMetaTagParameters.title);
                appendIfSet(uri, "sd", socialMetaTagParameters.description);
                appendIfSet(uri, "si", socialMetaTagParameters.imageUrl == null ? null
                        : socialMetaTagParameters.imageUrl.toString());
            }
            final Uri longLink = uri.build();
            return Tasks.forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return longLink;
                }

                @Override
                public Uri getPreviewLink() {
                    return longLink.buildUpon().appendQueryParameter("d", "1").build();
                }
            });
        }

        private static void appendIfSet(Uri.Builder uri, String key, String value) {
            if (value != null) {
                uri.appendQueryParameter(key, value);
            }
        }
    }

    /** Parameters for opening the link in the Android app (no FirebaseApp here to name its package: apn is left out). */
    public static final class AndroidParameters {
        AndroidParameters() {
        }

        public static final class Builder {
            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }

    /**
     * Only the bundle id is kept in this stub; Firebase's builder also takes the App Store id,
     * fallback URL, custom scheme and other iOS settings.
     */
    public static final class IosParameters {
        final String bundleId;

        IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }

        public static final class Builder {
            private final String bundleId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public IosParameters build() {
                return new IosParameters(bundleId);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final String title;
        final String description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static final class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }
}
