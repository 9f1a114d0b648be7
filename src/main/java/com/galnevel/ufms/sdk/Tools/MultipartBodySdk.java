/*
 * Builds an okhttp request body that writes several part bodies back to back, with no separators
 * or headers between them. Builder collects the parts, which are then frozen into an immutable
 * list. One private routine serves both writeTo and contentLength, so the counted size matches
 * what is written.
 */
package com.galnevel.ufms.sdk.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;

/**
 * 将多个请求体依次拼接写出的请求体，内容类型为 application/octet-stream。
 */
public class MultipartBodySdk extends RequestBody {
    private final List<Part> parts;
    /**
     * Cached total length. The value -1 means not yet computed, and it also stays -1 when a part's
     * length is unknown, so that case is recomputed on each call.
     */
    private long contentLength = -1L;

    MultipartBodySdk(List<Part> parts) {
        this.parts = Util.immutableList(parts);
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public long contentLength() throws IOException {
        long result = contentLength;
        if (result != -1L) return result;
        // Computed on the first call and then cached; for example, parts of 10 and 20 bytes give
        // 30.
        return contentLength = writeOrCountBytes(null, true);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        writeOrCountBytes(sink, false);
    }

    /**
     * Either writes this request to {@code sink} or measures its content length. One method does
     * both so that the counting and the content stay consistent.
     */
    private long writeOrCountBytes(BufferedSink sink, boolean countBytes) throws IOException {
        long byteCount = 0L;

        Buffer byteCountBuffer = null;
        if (countBytes) {
            // When counting, a scratch buffer stands in for the sink so that no part is written
            // out.
            sink = byteCountBuffer = new Buffer();
        }

        for (int p = 0, partCount = parts.size(); p < partCount; p++) {
            Part part = parts.get(p);
            RequestBody body = part.body;

            long partSize = body.contentLength();
            // One part of unknown length makes the whole length unknown, since the total is only
            // the sum of the parts.
            if (partSize == -1 && countBytes) {
                // If we couldn't determine the delegate's content length, return -1 to
                // indicate 'unknown'.
                byteCountBuffer.clear();
                return -1L;
            }

            if (countBytes) {
                byteCount += partSize;
            } else {
                body.writeTo(sink);
            }
        }

        if (countBytes) {
            // Adds whatever landed in the scratch buffer, then empties it.
            byteCount += byteCountBuffer.size();
            byteCountBuffer.clear();
        }

        return byteCount;
    }

    public static final class Builder {
        private final List<Part> parts = new ArrayList<>();

        public Builder() {
        }

        public Builder addPart(RequestBody body) {
            return addPart(Part.create(body));
        }

        public Builder addPart(Part part) {
            if (part == null) throw new NullPointerException("part == null");
            parts.add(part);
            return this;
        }

        public MultipartBodySdk build() {
            // An empty body is rejected here because, from outside the package, the constructor is
            // reachable only through this builder.
            if (parts.isEmpty()) {
                throw new IllegalStateException("Multipart body must have at least one part.");
            }
            return new MultipartBodySdk(parts);
        }
    }

    public static final class Part {
        public static Part create(RequestBody body) {
            if (body == null) throw new NullPointerException("body == null");
            return new Part(body);
        }

        final RequestBody body;

        private Part(RequestBody body) {
            this.body = body;
        }

        public RequestBody body() {
            return body;
        }
    }
}
