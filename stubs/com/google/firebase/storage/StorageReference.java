// Stand-in for Firebase Storage's StorageReference (library not served here): one object path on
// the replacement storage server. Its download URL is <server>/o/<path>, which serves the file
// with a plain GET; uploads are an HTTP PUT to the same URL. Both run off the main thread and
// complete a Task.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StorageReference {

    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** Slashes are normalised, so "a//b/" and "a/b" name the same object. */
    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(storage, joined);
    }

    /** Fails when the object does not exist. */
    public Task<Uri> getDownloadUrl() {
        return run(() -> {
            HttpURLConnection connection = open("HEAD");
            check(connection);
            return Uri.parse(objectUrl());
        });
    }

    public Task<Void> putFile(Uri file) {
        return run(() -> {
            HttpURLConnection connection = open("PUT");
            connection.setDoOutput(true);
            try (InputStream in = new FileInputStream(file.getPath());
                 OutputStream out = connection.getOutputStream()) {
                in.transferTo(out);
            }
            check(connection);
            return null;
        });
    }

    private String objectUrl() throws IOException {
        StringBuilder url = new StringBuilder(storage.getBaseUrl()).append("/o");
        for (String segment : path.split("/")) {
            url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        return url.toString();
    }

    private HttpURLConnection open(String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(objectUrl()).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    private static void check(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        connection.disconnect();
        if (code / 100 != 2) {
            throw new IOException("Storage server answered HTTP " + code + " for " + connection.getURL());
        }
    }

    private static <T> Task<T> run(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        EXECUTOR.execute(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
