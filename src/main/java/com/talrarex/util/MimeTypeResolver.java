package com.talrarex.util;

import javax.activation.MimetypesFileTypeMap;

/**
 * The MIME types of files by their extension, from the mime.types files of the classpath and the
 * JRE (see {@link MimetypesFileTypeMap}).
 */
public final class MimeTypeResolver {

    /**
     * One shared map. Extensions it does not know give application/octet-stream.
     */
    public static final MimetypesFileTypeMap MIMETYPES_FILE_TYPE_MAP = new MimetypesFileTypeMap();

    private MimeTypeResolver() {
    }
}
