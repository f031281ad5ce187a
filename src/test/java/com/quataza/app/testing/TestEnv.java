package com.quataza.app.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quataza.app.activities.CentralActivity;
import com.quataza.app.activities.QuatazaActivity;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.database.DBAdapter;
import com.quataza.app.models.Person;
import com.quataza.app.models.Video;
import com.quataza.app.network.BaseRestClient;
import com.quataza.app.network.PersonSync;
import com.quataza.app.utils.LoginUtils;
import com.quataza.stubs.server.LocalServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared test support: the local server from stubs/, a logged-in test user, small real videos, the
 * app started and driven (looper, started activities, touches) and calls to the server.
 */
public final class TestEnv {

    private static final String SETTINGS = "src/main/assets/server.properties";
    /** JVM-wide mark (System properties outlive Robolectric's sandbox class loaders). */
    private static final String RUNNING_MARK = "quataza.localserver.running";
    /** The running LocalServer object itself, JVM-wide (read through reflection: see serverActivities). */
    private static final String SERVER_INSTANCE = "quataza.localserver.instance";
    private static final String FFMPEG_PATH = "quataza.ffmpeg.path";
    private static final AtomicInteger USER_COUNT = new AtomicInteger();

    private TestEnv() {
    }

    /** The app's settings file (server.properties). */
    public static Properties settings() {
        Properties properties = new Properties();
        File file = new File(SETTINGS);
        try (InputStream in = file.exists() ? new FileInputStream(file)
                : RuntimeEnvironment.getApplication().getAssets().open("server.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("server.properties not readable", e);
        }
        return properties;
    }

    /** The REST URL, as BaseRestClient gets it (base_url). */
    public static String baseUrl() {
        return settings().getProperty("base_url");
    }

    /** http://127.0.0.1:PORT, the server's root (sign-in page, object store). */
    public static String serverRoot() {
        URI uri = URI.create(baseUrl());
        return uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
    }

    /**
     * Starts the local server once per JVM; later calls (from any test class or sandbox) do
     * nothing. Waits up to five minutes while another JVM holds the port.
     */
    public static synchronized void startServer() {
        if (System.getProperty(RUNNING_MARK) != null) {
            return;
        }
        URI uri = URI.create(baseUrl());
        IOException last = null;
        for (int attempt = 0; attempt < 300; attempt++) {
            try {
                System.getProperties().put(SERVER_INSTANCE, LocalServer.start(uri.getPort(), uri.getPath()));
                System.setProperty(RUNNING_MARK, "true");
                return;
            } catch (java.net.BindException e) {
                last = e;
                sleep(1000);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("port " + uri.getPort() + " stays busy", last);
    }

    /**
     * Signs up on the local server's sign-in page (a POST, as the web page sends it) and answers
     * the accountData cookie it sets: accountType, accountLoginType, accountId, auth_token.
     */
    public static JSONObject signIn(String name, String email) {
        startServer();
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(serverRoot() + "/login").openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String form = "user_type=Athlete&name=" + URLEncoder.encode(name, "UTF-8")
                    + "&email=" + URLEncoder.encode(email, "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status != 302 || location == null || !location.contains("app_login")) {
                throw new IllegalStateException("sign-in answered " + status + " " + location);
            }
            // getHeaderField matches names in any case (the JDK server sends "Set-cookie")
            for (String cookie : java.util.Collections.singletonList(connection.getHeaderField("Set-Cookie"))) {
                if (cookie.startsWith("accountData=")) {
                    String value = cookie.substring("accountData=".length()).split(";")[0];
                    return new JSONObject(URLDecoder.decode(value, "UTF-8"));
                }
            }
            throw new IllegalStateException("no accountData cookie");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh account logged in: see {@link #loginTestUser(String, String)}. */
    public static Person loginTestUser() {
        int n = USER_COUNT.incrementAndGet();
        return loginTestUser("Test User" + n, "tester" + n + "_" + System.nanoTime() + "@example.com");
    }

    /**
     * Makes the account through the server's sign-in, fetches the person from the server with
     * the token (PersonSync, as WebLoginActivity does) and stores it as the logged-in person
     * (LoginUtils.saveAsCurrentlyLoggedIn). Needs the app's base URL set (QuatazaApplication).
     */
    public static Person loginTestUser(String name, String email) {
        JSONObject cookie = signIn(name, email);
        final String accountId = cookie.optString("accountId");
        final String token = cookie.optString("auth_token");
        BaseRestClient.setAuthToken(token);
        final AtomicReference<Person> fetched = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        // A thread without a Looper gets loopj's synchronous client: the callback runs there.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PersonSync.getPersonForAccountId(accountId, true, new PersonSync.PersonResponseHandler() {
                    @Override
                    public void callEnded(boolean isSuccess, Person person) {
                        fetched.set(person);
                        done.countDown();
                    }

                    @Override
                    public void onFailure(int statusCode, JSONObject responseString) {
                        done.countDown();
                    }
                });
            }
        });
        thread.start();
        try {
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Person person = fetched.get();
        if (person == null) {
            throw new IllegalStateException("person " + accountId + " not fetched from the local server");
        }
        LoginUtils.saveAsCurrentlyLoggedIn(person, token);
        return LoginUtils.getLoggedInPerson();
    }

    /**
     * Writes a small real H.264 mp4 (a test pattern) with the ffmpeg program that the bytedeco
     * ffmpeg jar ships.
     */
    public static File makeVideo(File out, int frames, int fps, int w, int h) {
        File parent = out.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        List<String> command = new ArrayList<>();
        command.add(ffmpeg());
        command.add("-y");
        command.add("-loglevel");
        command.add("error");
        command.add("-f");
        command.add("lavfi");
        command.add("-i");
        command.add("testsrc=size=" + w + "x" + h + ":rate=" + fps);
        command.add("-frames:v");
        command.add(String.valueOf(frames));
        command.add("-c:v");
        command.add("libx264");
        command.add("-pix_fmt");
        command.add("yuv420p");
        command.add(out.getAbsolutePath());
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
            if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0 || !out.isFile()) {
                throw new IllegalStateException("ffmpeg failed: " + output);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Path of the ffmpeg program; extracted once per JVM (natives load in one class loader only). */
    public static synchronized String ffmpeg() {
        String path = System.getProperty(FFMPEG_PATH);
        if (path == null) {
            path = org.bytedeco.javacpp.Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
            System.setProperty(FFMPEG_PATH, path);
        }
        return path;
    }

    /**
     * Types of the activities the local server holds for a video ("Comment", "VideoPlay",
     * "VideoDownload", ...); empty when it holds no such video. Read through reflection, since the
     * server may have been started by another Robolectric sandbox's class loader.
     */
    public static List<String> serverActivities(String videoGuId) {
        startServer();
        Object server = System.getProperties().get(SERVER_INSTANCE);
        List<String> types = new ArrayList<>();
        try {
            Object rest = server.getClass().getMethod("getRest").invoke(server);
            Object video = rest.getClass().getMethod("getVideo", String.class).invoke(rest, videoGuId);
            if (video == null) {
                return types;
            }
            synchronized (rest) {
                Map<?, ?> activities = (Map<?, ?>) video.getClass().getField("activities").get(video);
                for (Object activity : activities.values()) {
                    types.add((String) activity.getClass().getField("type").get(activity));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return types;
    }

    // ---- the app under test ----

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static ContentResolver resolver() {
        return context().getContentResolver();
    }

    /** The launcher intent the manifest declares. */
    public static Intent launcherIntent() {
        Context context = context();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            throw new AssertionError("no launcher activity in the manifest");
        }
        return intent;
    }

    /** The static app-state flags that one activity leaves for the next, as a new process has them. */
    public static void freshProcessFlags() {
        QuatazaActivity.isLaunched = false;
        QuatazaActivity.isAppBackGrounded = false;
        QuatazaActivity.isWindowFocused = false;
        QuatazaActivity.isBackPressed = false;
    }

    /** CentralActivity started from the launcher as on a fresh process (see {@link #freshProcessFlags()}). */
    public static ActivityController<CentralActivity> launch() {
        freshProcessFlags();
        ActivityController<CentralActivity> controller =
                Robolectric.buildActivity(CentralActivity.class, launcherIntent());
        controller.setup();
        idle();
        return controller;
    }

    /**
     * The next activity started for the given class; intents started before it (such as the
     * permission request CentralActivity makes) are passed over.
     */
    public static Intent nextStarted(Activity activity, Class<?> activityClass) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(activityClass.getName())) {
                return intent;
            }
        }
        throw new AssertionError(activityClass.getSimpleName() + " was not started");
    }

    /** Forgets the activities started so far. */
    public static void clearStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // passed over
        }
    }

    /** Free space for recordings and downloads (the device's part; 4 KB blocks). */
    public static void freeSpaceMb(int megabytes) {
        int blocks = megabytes * 256;
        ShadowStatFs.registerStats(context().getFilesDir(), blocks * 2, blocks, blocks);
    }

    /** The first column of the query's first row on the app's database (a COUNT). */
    public static int count(String sql, String... args) {
        try (Cursor cursor = DBAdapter.getInstance().db.rawQuery(sql, args)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** The video's row as the logged-in person has it (null once deleted). */
    public static Video reload(Video video) {
        return VideoDAO.findMyVideoByDBId(resolver(), video.getDatabaseId(), LoginUtils.getLoggedInPersonDBId());
    }

    public static Video.VideoStatus statusOf(Video video) {
        return VideoDAO.findVideoByDBId(resolver(), video.getDatabaseId(), false, false).getVideoStatus();
    }

    /** A small real JPEG, as the app's thumbnails are. */
    public static byte[] jpeg() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 24,
                    java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** {@link #jpeg()} as the video's thumb.jpg. */
    public static void thumbnail(Video video) {
        try {
            java.nio.file.Files.write(video.getThumbnailFile().toPath(), jpeg());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the main looper ----

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** {@link #idleUntil(String, long, Callable)} for up to 30 seconds. */
    public static void idleUntil(String what, Callable<Boolean> condition) {
        idleUntil(what, 30000, condition);
    }

    /** Runs the main looper until the condition holds (other threads post their results to it). */
    public static void idleUntil(String what, long timeoutMs, Callable<Boolean> condition) {
        idleUntil(what, timeoutMs, () -> {
            idle();
            sleep(20);
        }, condition);
    }

    /**
     * Takes the step (the main looper's work and a pause for the app's other threads) until the
     * condition holds; fails when it still does not after timeoutMs.
     */
    public static void idleUntil(String what, long timeoutMs, Runnable step, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                step.run();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- views ----

    /** The first view of the type in the tree (depth first), or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texture view's surface appears, as the window makes it when it first draws. */
    public static void provideSurface(TextureView textureView) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        textureView.setSurfaceTexture(surfaceTexture);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture,
                textureView.getWidth(), textureView.getHeight());
    }

    /** Two fingers on a horizontal line through (cx, cy), moving from one distance apart to another. */
    public static void pinch(View view, float cx, float cy, float fromSpan, float toSpan) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - fromSpan / 2, cy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second,
                2, properties, coords(cx, cy, fromSpan), 0, 0, 1, 1, 0, 0, 0, 0));
        for (int step = 1; step <= 10; step++) {
            float span = fromSpan + (toSpan - fromSpan) * step / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + 10 * step, MotionEvent.ACTION_MOVE,
                    2, properties, coords(cx, cy, span), 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_POINTER_UP | second,
                2, properties, coords(cx, cy, toSpan), 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, cx - toSpan / 2, cy, 0));
        idle();
    }

    private static MotionEvent.PointerCoords[] coords(float cx, float cy, float span) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return coords;
    }

    // ---- the local server, as the app's uploads and other devices leave it ----

    /** One call to the REST URL with a JSON body and the logged-in person's token, as the app sends it. */
    public static JsonObject rest(String method, String body) {
        return rest(method, BaseRestClient.getAuthToken(), body);
    }

    /** One call to the REST URL with a JSON body and the given token; the server answers 200. */
    public static JsonObject rest(String method, String token, String body) {
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(baseUrl()))
                    .header("Content-Type", "application/json")
                    .header("quataza-authtoken", token)
                    .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(response.body(), 200, response.statusCode());
            return JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The video as the server shows it to the logged-in person (null when it doesn't). */
    public static JsonObject serverVideo(String guId) {
        JsonObject answer = rest("GET", "{\"videos\":[{\"guId\":\"" + guId + "\"}]}");
        return answer.getAsJsonArray("videos").size() == 0 ? null
                : answer.getAsJsonArray("videos").get(0).getAsJsonObject();
    }

    /** An object in the server's store, as an S3 upload leaves it. */
    public static void putObject(String bucket, String key, byte[] bytes) {
        try {
            HttpResponse<String> stored = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create(serverRoot() + "/" + bucket + "/" + key))
                    .PUT(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, stored.statusCode());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A movie as the logged-in person's upload leaves it: GUID.mp4 in the bucket, the video record made. */
    public static void putOnServer(String bucket, String guId, byte[] movie) {
        putObject(bucket, guId + ".mp4", movie);
        JsonObject created = rest("POST", "{\"videos\":[{\"guId\":\"" + guId
                + "\",\"bucket\":\"" + bucket + "\",\"filename\":\"" + guId + ".mp4\"}]}");
        assertEquals(0, created.getAsJsonArray("videos").get(0).getAsJsonObject().getAsJsonArray("errors").size());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
