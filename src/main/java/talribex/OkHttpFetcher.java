/*
 * Adapts an OkHttp call to Glide's DataFetcher so an image URL can be loaded as an InputStream.
 * loadData builds a request from the URL and its headers, keeps Glide's callback and enqueues the
 * call with this object as the OkHttp Callback. onResponse or onFailure then reports to that
 * callback from OkHttp's thread. cancel stops the in-flight call, and cleanup closes the stream
 * and body.
 */
package talribex;

import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.util.ContentLengthInputStream;
import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.HttpException;

import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.bumptech.glide.load.model.GlideUrl;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpFetcher implements DataFetcher<InputStream>, Callback {
    private final Call.Factory callFactory;
    private final GlideUrl glideUrl;

    private InputStream stream;
    private ResponseBody responseBody;
    private DataCallback<? super InputStream> callback;

    /**
     * Volatile because loadData writes it and cancel reads it, possibly on different threads.
     */
    private volatile Call call;

    public OkHttpFetcher(Call.Factory client, GlideUrl url) {
        this.callFactory = client;
        this.glideUrl = url;
    }

    @Override
    public void loadData(@NonNull Priority priority,
                         @NonNull final DataCallback<? super InputStream> callback) {
        Request.Builder builder = new Request.Builder().url(glideUrl.toStringUrl());
        // Each header is added with addHeader, so repeated names are all sent.
        for (Map.Entry<String, String> headerEntry : glideUrl.getHeaders().entrySet()) {
            builder.addHeader(headerEntry.getKey(), headerEntry.getValue());
        }
        Request request = builder.build();
        this.callback = callback;

        call = callFactory.newCall(request);
        call.enqueue(this);
    }

    @Override
    public void cleanup() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // Ignored
        }
        if (responseBody != null) {
            responseBody.close();
        }
        callback = null;
    }

    @Override
    public void cancel() {
        // Copied once so that the null check and cancel act on the same Call.
        Call local = call;
        if (local != null) {
            local.cancel();
        }
    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        if (Log.isLoggable("OkHttpFetcher", Log.DEBUG)) {
            Log.d("OkHttpFetcher", "OkHttp failed to obtain result", e);
        }

        callback.onLoadFailed(e);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        // Kept even for an error response so that cleanup can close it.
        responseBody = response.body();
        if (response.isSuccessful()) {
            long contentLength = Preconditions.checkNotNull(responseBody).contentLength();
            // Wrapping with the declared length lets the stream raise an error if fewer bytes
            // arrive than the response declared.
            stream = ContentLengthInputStream.obtain(responseBody.byteStream(), contentLength);
            callback.onDataReady(stream);
        } else {
            // Responses outside 2xx fail with the HTTP status code and message instead of
            // delivering a body.
            callback.onLoadFailed(new HttpException(response.message(), response.code()));
        }
    }
}
