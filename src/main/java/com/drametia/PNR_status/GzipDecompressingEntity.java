package com.drametia.PNR_status;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * This wrapper class uses the wrapper GZIPInputStream to
 * extract gzip content
 */
class GzipDecompressingEntity extends HttpEntityWrapper {

	public GzipDecompressingEntity(final HttpEntity entity) {
        super(entity);
    }

    @Override
    public InputStream getContent() throws IOException {
        // the wrapped entity's getContent() decides about repeatability
        final InputStream wrappedin = wrappedEntity.getContent();

        // Decompression happens lazily as the caller reads, so each call wraps a fresh stream from
        // the underlying entity.
        return new GZIPInputStream(wrappedin);
    }

    @Override
    public long getContentLength() {
        // length of ungzipped content is not known
        return -1;
    }

}   // GzipDecompressingEntity
