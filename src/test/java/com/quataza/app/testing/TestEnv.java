package com.quataza.app.testing;

import com.quataza.app.models.Person;
import com.quataza.app.network.BaseRestClient;
import com.quataza.app.network.PersonSync;
import com.quataza.app.utils.LoginUtils;
import com.quataza.stubs.server.LocalServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared test support: the local server from stubs/, a logged-in test user and small real videos.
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

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
