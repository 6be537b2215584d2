package de.callalor.securelistener;

import java.net.URLConnection;

/**
 * Content type of a file by its name, from the JDK's file name map.
 */
public final class MimeTypeMapper {

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private MimeTypeMapper() {
    }

    public static String getMimeType(final String fileName) {
        String mimeType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        return mimeType == null ? DEFAULT_MIME_TYPE : mimeType;
    }
}
