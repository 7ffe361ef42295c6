/* Stand-in for the maker's variant of universal-image-loader's ImageDownloader (the served 1.9.5 jar lacks the
 * STORE and NEW_DISK schemes the project's code uses). It shadows the served interface: same schemes and members
 * as the served one (so the served loader classes keep working) plus store:// (file storage id) and newdisk://
 * (network disk "id,shareLink"); URIs of those two schemes reach BaseImageDownloader.getStreamFromOtherSource. */
package com.nostra13.universalimageloader.core.download;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public interface ImageDownloader {

    InputStream getStream(String imageUri, Object extra) throws IOException;

    enum Scheme {
        HTTP("http"), HTTPS("https"), FILE("file"), CONTENT("content"), ASSETS("assets"), DRAWABLE("drawable"),
        STORE("store"), NEW_DISK("newdisk"), UNKNOWN("");

        private final String scheme;
        private final String uriPrefix;

        Scheme(String scheme) {
            this.scheme = scheme;
            this.uriPrefix = scheme + "://";
        }

        /** The scheme of the URI, UNKNOWN when it has none of these. */
        public static Scheme ofUri(String uri) {
            if (uri != null) {
                for (Scheme s : values()) {
                    if (s != UNKNOWN && s.belongsTo(uri))
                        return s;
                }
            }
            return UNKNOWN;
        }

        private boolean belongsTo(String uri) {
            return uri.toLowerCase(Locale.US).startsWith(uriPrefix);
        }

        /** Puts the scheme in front of a path: "store" + id gives "store://id". */
        public String wrap(String path) {
            return uriPrefix + path;
        }

        /** Removes the scheme from a URI of this scheme; UNKNOWN, which has none, gives a bare id back as it is. */
        public String crop(String uri) {
            if (this == UNKNOWN)
                return uri;
            if (!belongsTo(uri))
                throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, scheme));
            return uri.substring(uriPrefix.length());
        }
    }
}
