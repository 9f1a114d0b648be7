/*
 * Wraps an OkHttp request body so that uploads report progress. Content type and length come
 * straight from the wrapped body. writeTo streams the wrapped body through a ForwardingSink that
 * counts bytes and gives the running total to the TransListener after each write.
 */
package com.galnevel.ufms.sdk.Tools;

import com.galnevel.ufms.sdk.Tools.Listener.TransListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 包装上传请求体：内容原样写出，每写出一段就把已写出的总字节数报给 onProgress。
 */
public class ProgressRequestBody extends RequestBody {

    private final RequestBody requestBody;
    private final TransListener transListener;

    public ProgressRequestBody(RequestBody requestBody, TransListener transListener) {
        this.requestBody = requestBody;
        this.transListener = transListener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new counter is made on each writeTo call, so if the body is written again, progress
        // restarts at zero.
        BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
            //已写出字节数
            private long written = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // Bytes are handed on before they are counted, so the reported total covers only
                // data the underlying sink accepted; a throwing write reports nothing.
                super.write(source, byteCount);
                written += byteCount;
                // The value is cumulative, not the chunk size: writes of 8192 and then 4000 bytes
                // report 8192 and then 12192.
                transListener.onProgress(written);
            }
        });
        requestBody.writeTo(progressSink);
        // The Okio buffer holds bytes until it is flushed; without this, the tail of the body
        // could stay unwritten and unreported.
        progressSink.flush();
    }
}
