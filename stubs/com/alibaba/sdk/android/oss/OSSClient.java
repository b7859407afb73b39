// Stand-in for the Aliyun OSS SDK's OSSClient, a working replacement without the cloud:
// asyncPutObject runs on a worker thread, checks bucket and key as the service would, asks the
// credential provider to sign the request (an empty signature is refused with 403
// SignatureDoesNotMatch), then stores the bytes in <root>/<bucket>/<key>, where root is the system
// property "oss.stub.root" or else java.io.tmpdir + "/oss-stub". Progress is reported in a few
// steps, then onSuccess (ETag = upper-case MD5 hex), or onFailure. A cancelled task ends in
// onFailure with a ClientException whose isCanceledException() is true. The endpoint is kept but
// no network is used.
package com.alibaba.sdk.android.oss;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class OSSClient implements OSS {
    private static final String TAG = "OSSClient";
    private static final Pattern BUCKET_NAME = Pattern.compile("^[a-z0-9][a-z0-9\\-]{1,61}[a-z0-9]$");
    private static final int PROGRESS_STEPS = 4;

    private final Context context;
    private final String endpoint;
    private final OSSCredentialProvider credentialProvider;
    private final ClientConfiguration conf;
    private final ThreadPoolExecutor executor;

    public OSSClient(Context context, String endpoint, OSSCredentialProvider credentialProvider,
            ClientConfiguration conf) {
        this.context = context;
        this.endpoint = endpoint;
        this.credentialProvider = credentialProvider;
        this.conf = conf != null ? conf : new ClientConfiguration();
        int threads = Math.max(1, this.conf.getMaxConcurrentRequest());
        executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), r -> {
                    Thread t = new Thread(r, "OSSClient-worker");
                    t.setDaemon(true);
                    return t;
                });
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public OSSAsyncTask<PutObjectResult> asyncPutObject(final PutObjectRequest request,
            final OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
        final OSSAsyncTask<PutObjectResult> task = new OSSAsyncTask<>();
        executor.execute(() -> {
            PutObjectResult result = null;
            ClientException clientException = null;
            ServiceException serviceException = null;
            try {
                result = putObject(request, task);
            } catch (ClientException e) {
                clientException = e;
            } catch (ServiceException e) {
                serviceException = e;
            } catch (RuntimeException e) {
                clientException = new ClientException(String.valueOf(e), e);
            }
            try {
                if (completedCallback != null) {
                    if (result != null) {
                        completedCallback.onSuccess(request, result);
                    } else {
                        completedCallback.onFailure(request, clientException, serviceException);
                    }
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "completion callback failed", e);
            } finally {
                task.markCompleted();
            }
        });
        return task;
    }

    /** The folder objects are stored under: "oss.stub.root" or java.io.tmpdir + "/oss-stub". */
    private static Path storageRoot() {
        String root = System.getProperty("oss.stub.root");
        if (root == null || root.isEmpty()) {
            root = System.getProperty("java.io.tmpdir") + File.separator + "oss-stub";
        }
        return Paths.get(root).toAbsolutePath().normalize();
    }

    private PutObjectResult putObject(PutObjectRequest request, OSSAsyncTask<PutObjectResult> task)
            throws ClientException, ServiceException {
        checkCanceled(task);
        String bucket = request.getBucketName();
        String key = request.getObjectKey();
        if (bucket == null || !BUCKET_NAME.matcher(bucket).matches()) {
            throw new ClientException("The bucket name is invalid. \nA bucket name must: \n"
                    + "1) be comprised of lower-case characters, numbers or dash(-); \n"
                    + "2) start with lower case or numbers; \n3) be between 3-63 characters long. "
                    + "(bucket: " + bucket + ")");
        }
        if (key == null || key.isEmpty() || key.startsWith("/") || key.startsWith("\\")
                || key.getBytes(StandardCharsets.UTF_8).length > 1023) {
            throw new ClientException("The object key is invalid. \nAn object name should be: \n"
                    + "1) between 1 - 1023 bytes long when encoded as UTF-8 \n"
                    + "2) cannot contain LF or CR or unsupported chars in XML1.0, \n"
                    + "3) cannot begin with \"/\" or \"\\\". (key: " + key + ")");
        }
        byte[] data = request.getUploadData();
        if (data == null) {
            throw new ClientException("No data to upload for " + bucket + "/" + key);
        }
        Path bucketDir = storageRoot().resolve(bucket);
        Path target = bucketDir.resolve(key.replace('\\', '/')).normalize();
        if (!target.startsWith(bucketDir) || target.equals(bucketDir)) {
            throw new ClientException("The object key is invalid. (key: " + key + ")");
        }

        byte[] md5 = md5(data);
        ObjectMetadata metadata = request.getMetadata();
        String contentType = metadata != null && metadata.getContentType() != null
                ? metadata.getContentType() : "application/octet-stream";
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = dateFormat.format(new Date());
        String content = "PUT\n" + Base64.encodeToString(md5, Base64.NO_WRAP) + "\n" + contentType + "\n"
                + date + "\n/" + bucket + "/" + key;
        String requestId = UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase(Locale.US);

        String signature;
        // Only a custom-signer provider can sign here. Other providers the SDK accepts, such as a
        // plain key pair or an STS token, end in a ClientException in this stub.
        if (credentialProvider instanceof OSSCustomSignerCredentialProvider) {
            try {
                signature = ((OSSCustomSignerCredentialProvider) credentialProvider).signContent(content);
            } catch (RuntimeException e) {
                throw new ClientException("Signing the request failed: " + e, e);
            }
        } else {
            throw new ClientException("No credential provider to sign the request");
        }
        checkCanceled(task);
        // Any non-empty signature is accepted. The real service recomputes the signature from the
        // secret and answers a wrong one with this same 403, so a signer that returns wrong text
        // still succeeds in this stub.
        if (signature == null || signature.trim().isEmpty()) {
            String hostId = bucket + "." + endpointHost();
            String raw = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n"
                    + "  <Code>SignatureDoesNotMatch</Code>\n"
                    + "  <Message>The request signature we calculated does not match the signature you provided.</Message>\n"
                    + "  <RequestId>" + requestId + "</RequestId>\n  <HostId>" + hostId + "</HostId>\n</Error>";
            throw new ServiceException(403,
                    "The request signature we calculated does not match the signature you provided.",
                    "SignatureDoesNotMatch", requestId, hostId, raw);
        }

        // Retries repeat only the local file write after an IOException, whereas the SDK retries
        // failed network requests. With the default of 2, that means up to three attempts.
        int attempts = Math.max(0, conf.getMaxErrorRetry()) + 1;
        for (int attempt = 1; ; attempt++) {
            try {
                store(request, task, data, target);
                break;
            } catch (IOException e) {
                if (attempt >= attempts) {
                    throw new ClientException("Storing " + bucket + "/" + key + " failed: " + e, e);
                }
                Log.w(TAG, "storing " + bucket + "/" + key + " failed, retrying: " + e);
            }
        }
        return new PutObjectResult(200, requestId, hex(md5));
    }

    /** Writes the bytes in a few steps, reporting progress; replaces the object only when whole. */
    private void store(PutObjectRequest request, OSSAsyncTask<PutObjectResult> task, byte[] data,
            Path target) throws IOException, ClientException {
        Files.createDirectories(target.getParent());
        Path part = target.resolveSibling(target.getFileName() + ".uploading-" + Thread.currentThread().getId());
        OSSProgressCallback<PutObjectRequest> progress = request.getProgressCallback();
        boolean done = false;
        try {
            try (OutputStream out = Files.newOutputStream(part)) {
                // Progress arrives in at most four calls, whereas the SDK reports as the body is
                // sent. For 10 bytes the step is (10+3)/4 = 3, giving 3, 6, 9 and 10. Empty data
                // still gives one call reporting 0 of 0.
                int step = Math.max(1, (data.length + PROGRESS_STEPS - 1) / PROGRESS_STEPS);
                int written = 0;
                do {
                    checkCanceled(task);
                    int n = Math.min(step, data.length - written);
                    out.write(data, written, n);
                    written += n;
                    if (progress != null) {
                        progress.onProgress(request, written, data.length);
                    }
                } while (written < data.length);
            }
            checkCanceled(task);
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            done = true;
        } finally {
            if (!done) {
                Files.deleteIfExists(part);
            }
        }
    }

    private static void checkCanceled(OSSAsyncTask<?> task) throws ClientException {
        if (task.isCanceled()) {
            throw new ClientException("Task is cancelled!", null, true);
        }
    }

    private String endpointHost() {
        try {
            String host = URI.create(endpoint.trim()).getHost();
            return host != null ? host : endpoint;
        } catch (RuntimeException e) {
            return String.valueOf(endpoint);
        }
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }
}
