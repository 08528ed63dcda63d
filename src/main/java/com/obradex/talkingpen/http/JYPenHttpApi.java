package com.obradex.talkingpen.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obradex.talkingpen.Config;
import com.obradex.talkingpen.obj.AppAdsIndex;
import com.obradex.talkingpen.obj.BookIndex;
import com.obradex.talkingpen.obj.CategoryList;
import com.obradex.talkingpen.obj.DeviceUsed;
import com.obradex.talkingpen.obj.DeviceVersion;
import com.obradex.talkingpen.obj.DirectoryList;
import com.obradex.talkingpen.obj.DownloadIndex;
import com.obradex.talkingpen.obj.FileList;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.obj.LearnBookDetail;
import com.obradex.talkingpen.obj.LearnIndex;
import com.obradex.talkingpen.obj.MediaInfo;
import com.obradex.talkingpen.util.FileUtil;
import com.obradex.talkingpen.util.LogUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's client of the vendor's HTTP API (singleton).
 * <p>
 * Every request is {@code POST {Config.getHttpService()}<path>} with a JSON object body (null
 * fields left out), header {@code Content-Type: application/json} and, once signed in, header
 * {@code DY-Sign: <access token>} (the same value the notify socket sends as {@code ?DY-Sign=}).
 * The base address is read at each request, so the network switch takes effect at once.
 * The server always answers HTTP 200 with a flat JSON object {@code {"errNo":0,"errMsg":"",...}}:
 * errNo 0 is success, otherwise errMsg is shown to the user; the other fields are those of the
 * response class (parsed with Gson), at top level. The field {@code time} is the client's receive
 * time and is never sent. Any other status, an I/O error or an unparsable body is a failure.
 * <p>
 * Requests run on a worker pool; the callback runs on the main thread, exactly once, with the
 * parsed response, or on failure with the Exception (which fails the callers' instanceof checks).
 * <p>
 * Tokens ({@code user/login}, {@code user/freshToken}): {@code token} (access token),
 * {@code freshToken} (refresh token), {@code expireTime} and {@code freshExpireTime}: how many
 * seconds from now each one stays valid. They are stored through AccessTokenManager.
 * <pre>
 * path               request fields                                  response
 * user/login         email, password (absent: Facebook), facebookId  JSONObject: token fields
 *                    (0: email login)
 * user/freshToken    freshToken                                      TokenInfo + token fields
 * user/logout        -                                               BaseResponse
 * user/sendVerify    email                                           BaseResponse
 * user/check         email (errNo != 0 when already registered)      BaseResponse
 * user/signup        email, password, verifyCode                     BaseResponse
 * user/forgot        email, password, verifyCode                     BaseResponse
 * user/info          -                                               UserInfo
 * user/updateInfo    userName, birthday, sex, photo (data URI;       BaseResponse
 *                    absent: keep the current one)
 * log/upload         log (text of the app's log file)                BaseResponse
 * device/info        -                                               DeviceInfo
 * device/version     -                                               obj.DeviceVersion
 * device/sd          -                                               obj.DeviceUsed
 * device/unbind      -                                               BaseResponse
 * device/ota         -                                               BaseResponse
 * device/media       -                                               obj.MediaInfo
 * disk/index         -                                               obj.DirectoryList
 * disk/files         directory                                       obj.FileList
 * disk/delete        directory, trackIds [int]                       BaseResponse
 * book/category      -                                               obj.CategoryList
 * book/index         title (absent: all), categoryId, page, pageSize obj.BookIndex
 * book/delete        bookId                                          BaseResponse
 * app/book           title (absent: all), page, pageSize             obj.BookIndex
 * app/ads            type                                            obj.AppAdsIndex
 * download/create    bookId                                          BaseResponse
 * download/index     -                                               obj.DownloadIndex
 * download/delete    ids [long]                                      BaseResponse
 * download/deleteAll -                                               BaseResponse
 * download/pause     id                                              BaseResponse
 * download/resume    id                                              BaseResponse
 * study/index        -                                               obj.LearnIndex
 * study/book         page, pageSize                                  obj.LearnIndex
 * study/bookDetail   id                                              obj.LearnBookDetail
 * </pre>
 */
public class JYPenHttpApi {
    private static final String TAG = "JYPenHttpApi";
    /**
     * Milliseconds: 10 s to connect and 20 s for each wait on data. The read limit applies per
     * read, not to the whole request.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;

    private static JYPenHttpApi instance = null;

    /**
     * At most four requests run at once and the rest queue, so replies of separate requests may
     * arrive in any order. Daemon threads never keep the process from exiting.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "JYPenHttpApi");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Every callback is posted here, so UI code may use it directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    /**
     * The application context, held for the life of the singleton.
     */
    private Context context = null;
    private AccessTokenManager accessTokenManager = null;
    // Wi-Fi name and password carried from add-device step 2 to step 3.
    private String s_sid = null;
    /**
     * Plain fields that are never saved, so they are lost if the process ends between the steps.
     */
    private String password = null;

    /** Turns a response body into the object handed to the callback (runs on the worker). */
    private interface Reply {
        /**
         * May throw. request then hands the exception itself to the callback as the result.
         */
        Object parse(String body) throws Exception;
    }

    /**
     * Token replies stay a raw JSONObject, so storeToken can read the numeric lifetimes.
     * freshToken converts to TokenInfo afterwards.
     */
    private static final Reply JSON_REPLY = new Reply() {
        @Override
        public Object parse(String body) throws Exception {
            // An empty or non-JSON body throws JSONException, which reaches the callback.
            return new JSONObject(body);
        }
    };

    /**
     * Synchronized so two threads cannot create two instances.
     */
    public static synchronized JYPenHttpApi getInstance() {
        if (instance == null) {
            instance = new JYPenHttpApi();
        }
        return instance;
    }

    /**
     * Called on every MainActivity start: binds the token store to the application context and
     * loads the stored tokens, so a cold start sees the saved refresh token.
     */
    public synchronized void init(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new store is made only for a new application context. Otherwise the same one is kept
        // and just reloaded below.
        if (accessTokenManager == null || this.context != app) {
            this.context = app;
            accessTokenManager = new AccessTokenManager(app);
        }
        // Runs on every call, also when the store was kept.
        accessTokenManager.initToken();
    }

    public AccessTokenManager getAccessTokenManager() {
        return accessTokenManager;
    }

    public boolean isFreshTokenValid() {
        return accessTokenManager != null && accessTokenManager.isFreshTokenValid();
    }

    public boolean isLogin() {
        return accessTokenManager != null && accessTokenManager.isSessionValid();
    }

    public UserInfo getUserInfo() {
        return JYPenApi.getInstance().getUserInfo();
    }

    public DeviceInfo getDeviceInfo() {
        return JYPenApi.getInstance().getDeviceInfo();
    }

    public String getS_sid() {
        return s_sid;
    }

    public void setS_sid(String s_sid) {
        this.s_sid = s_sid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    // ---- session and account ----

    /**
     * Signs in by email and password, or by Facebook id (password null). The callback gets the
     * raw JSONObject reply; on errNo 0 the tokens are stored first.
     */
    public void login(String email, String password, long facebookId, final DirectApCallBack cb) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        // A null password becomes JSON null, which Gson leaves out of the body. That is how a
        // Facebook login is sent.
        body.addProperty("password", password);
        // 0 selects email login.
        body.addProperty("facebookId", facebookId);
        request("user/login", body, JSON_REPLY, new DirectApCallBack() {
            @Override
            public void onSuccess(Object result) {
                // The default of -1 keeps a reply without errNo from counting as success.
                if (result instanceof JSONObject && ((JSONObject) result).optInt("errNo", -1) == 0) {
                    // Stored before the callback runs, so the callback can send a request that
                    // already carries the new token.
                    storeToken((JSONObject) result);
                }
                // An Exception result passes through unchanged.
                deliver(cb, result);
            }
        });
    }

    /** Trades the stored refresh token for new tokens; the callback gets a TokenInfo. */
    public void freshToken(final DirectApCallBack cb) {
        JsonObject body = new JsonObject();
        // Before init there is no refresh token, and the field is left out of the body.
        body.addProperty("freshToken", accessTokenManager != null ? accessTokenManager.getRefresh_token() : null);
        request("user/freshToken", body, JSON_REPLY, new DirectApCallBack() {
            @Override
            public void onSuccess(Object result) {
                Object reply = result;
                if (result instanceof JSONObject) {
                    JSONObject json = (JSONObject) result;
                    // Parsed here on the main thread. A parse failure reaches the callback as the
                    // Exception.
                    reply = typed(TokenInfo.class, json.toString());
                    // Tokens are stored only when the reply both parses as TokenInfo and has errNo
                    // 0.
                    if (reply instanceof TokenInfo && json.optInt("errNo", -1) == 0) {
                        storeToken(json);
                    }
                }
                deliver(cb, reply);
            }
        });
    }

    public void logout(DirectApCallBack cb) {
        request("user/logout", null, BaseResponse.class, cb);
    }

    public void send_verify(String email, DirectApCallBack cb) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        request("user/sendVerify", body, BaseResponse.class, cb);
    }

    public void userCheck(String email, DirectApCallBack cb) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        request("user/check", body, BaseResponse.class, cb);
    }

    public void signup_email(String email, String password, String verifyCode, DirectApCallBack cb) {
        request("user/signup", account(email, password, verifyCode), BaseResponse.class, cb);
    }

    public void userForgot(String email, String password, String verifyCode, DirectApCallBack cb) {
        request("user/forgot", account(email, password, verifyCode), BaseResponse.class, cb);
    }

    /** Fetches the signed-in user; on errNo 0 it becomes the user JYPenApi holds. */
    public void getInfo(final DirectApCallBack cb) {
        request("user/info", null, typedReply(UserInfo.class), new DirectApCallBack() {
            @Override
            public void onSuccess(Object result) {
                // Only a successful reply replaces the held user. An error reply keeps the
                // previous one.
                if (result instanceof UserInfo && ((UserInfo) result).getErrNo() == 0) {
                    JYPenApi.getInstance().setUserInfo((UserInfo) result);
                }
                deliver(cb, result);
            }
        });
    }

    /** photo is a data URI ("data:image/jpeg;base64,...") or null to keep the current one. */
    public void updateInfo(String userName, String birthday, int sex, String photo, DirectApCallBack cb) {
        JsonObject body = new JsonObject();
        body.addProperty("userName", userName);
        body.addProperty("birthday", birthday);
        body.addProperty("sex", sex);
        // An empty string is also sent as absent, so it too keeps the current photo.
        body.addProperty("photo", TextUtils.isEmpty(photo) ? null : photo);
        request("user/updateInfo", body, BaseResponse.class, cb);
    }

    /** Uploads the app's log file; nothing waits for the result, which is only logged. */
    public void sendLogToService() {
        // The address and token are read here on the caller's thread, as in request.
        final String path = FileUtil.getLogFilePath();
        final String url = url("log/upload");
        final String sign = accessToken();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing log file is only logged, since there is no callback to tell.
                    if (path == null || !new File(path).isFile()) {
                        LogUtil.e(TAG, "sendLogToService: no log file " + path);
                        return;
                    }
                    JsonObject body = new JsonObject();
                    // The whole file is read into memory and sent as one JSON string.
                    body.addProperty("log", readFile(new File(path)));
                    String reply = post(url, sign, body);
                    LogUtil.e(TAG, "sendLogToService: " + reply);
                } catch (Exception e) {
                    // Every failure ends here, HTTP errors included.
                    LogUtil.e(TAG, "sendLogToService failed: " + e);
                }
            }
        });
    }

    // ---- device (pen) ----

    /** Fetches the bound pen; the reply goes to JYPenApi (an error reply marks the pen offline). */
    public void deviceInfo(final DirectApCallBack cb) {
        request("device/info", null, typedReply(DeviceInfo.class), new DirectApCallBack() {
            @Override
            public void onSuccess(Object result) {
                // Any DeviceInfo is stored, even one with errNo != 0, whose defaults read as
                // offline.
                if (result instanceof DeviceInfo) {
                    JYPenApi.getInstance().setDeviceInfo((DeviceInfo) result);
                }
                deliver(cb, result);
            }
        });
    }

    public void deviceVersion(DirectApCallBack cb) {
        request("device/version", null, DeviceVersion.class, cb);
    }

    public void deviceSd(DirectApCallBack cb) {
        request("device/sd", null, DeviceUsed.class, cb);
    }

    public void deleteUserDevice(DirectApCallBack cb) {
        request("device/unbind", null, BaseResponse.class, cb);
    }

    public void deviceOta(DirectApCallBack cb) {
        request("device/ota", null, BaseResponse.class, cb);
    }

    public void getMediaInfo(DirectApCallBack cb) {
        request("device/media", null, MediaInfo.class, cb);
    }

    public void getDiskIndex(DirectApCallBack cb) {
        request("disk/index", null, DirectoryList.class, cb);
    }

    public void getDiskFiles(String directory, DirectApCallBack cb) {
        JsonObject body = new JsonObject();
        body.addProperty("directory", directory);
        request("disk/files", body, FileList.class, cb);
    }

    public void deleteDiskFile(String directory, List<Integer> trackIds, DirectApCallBack cb) {
        JsonObject body = new JsonObject();
        body.addProperty("directory", directory);
        JsonArray ids = new JsonArray();
        // A null list still sends an empty trackIds array.
        if (trackIds != null) {
            for (Integer id : trackIds) {
                ids.add(id);
            }
        }
        body.add("trackIds", ids);
        request("disk/delete", body, BaseResponse.class, cb);
    }

    // ---- books, downloads on the pen, study, ads ----

    public void getBookCategory(DirectApCallBack cb) {
        request("book/category", null, CategoryList.class, cb);
    }

    public void getBookIndex(String title, int categoryId, int page, int pageSize, DirectApCallBack cb) {
        JsonObject body = paging(page, pageSize);
        // A null title is left out of the body, which the server takes as all books.
        body.addProperty("title", title);
        body.addProperty("categoryId", categoryId);
        request("book/index", body, BookIndex.class, cb);
    }

    public void deleteBook(int bookId, DirectApCallBack cb) {
        JsonObject body = new JsonObject();
        body.addProperty("bookId", bookId);
        request("book/delete", body, BaseResponse.class, cb);
    }

    public void getAppBook(String title, int page, int pageSize, DirectApCallBack cb) {
        JsonObject body = paging(page, pageSize);
        body.addProperty("title", title);
        request("app/book", body, BookIndex.class, cb);
    }

    public void getAppAds(int type, DirectApCallBack cb) {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        request("app/ads", body, AppAdsIndex.class, cb);
    }

    public void createDownload(int bookId, DirectApCallBack cb) {
        JsonObject body = new JsonObject();
        body.addProperty("bookId", bookId);
        request("download/create", body, BaseResponse.class, cb);
    }

    public void getDownloadIndex(DirectApCallBack cb) {
        request("download/index", null, DownloadIndex.class, cb);
    }

    public void deleteDownloadId(long[] ids, DirectApCallBack cb) {
        JsonArray array = new JsonArray();
        // Null ids still send an empty ids array.
        if (ids != null) {
            for (long id : ids) {
                array.add(id);
            }
        }
        JsonObject body = new JsonObject();
        body.add("ids", array);
        request("download/delete", body, BaseResponse.class, cb);
    }

    public void deleteAllDownload(DirectApCallBack cb) {
        request("download/deleteAll", null, BaseResponse.class, cb);
    }

    public void pauseDownload(long id, DirectApCallBack cb) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        request("download/pause", body, BaseResponse.class, cb);
    }

    public void resumeDownload(long id, DirectApCallBack cb) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        request("download/resume", body, BaseResponse.class, cb);
    }

    public void getStudyIndex(DirectApCallBack cb) {
        request("study/index", null, LearnIndex.class, cb);
    }

    public void getStudyBook(int page, int pageSize, DirectApCallBack cb) {
        request("study/book", paging(page, pageSize), LearnIndex.class, cb);
    }

    public void getStudyBookId(int id, DirectApCallBack cb) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        request("study/bookDetail", body, LearnBookDetail.class, cb);
    }

    // ---- plumbing ----

    private static JsonObject account(String email, String password, String verifyCode) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        body.addProperty("verifyCode", verifyCode);
        return body;
    }

    private static JsonObject paging(int page, int pageSize) {
        JsonObject body = new JsonObject();
        body.addProperty("page", page);
        body.addProperty("pageSize", pageSize);
        return body;
    }

    /**
     * The callback gets an instance of type, or the Exception.
     */
    private void request(String path, JsonObject body, Class<?> type, DirectApCallBack cb) {
        request(path, body, typedReply(type), cb);
    }

    /**
     * Sends the request on the worker pool and calls cb on the main thread with the parsed reply,
     * or with the Exception on failure. The base address and the token are read now, on the
     * caller's thread.
     */
    private void request(final String path, final JsonObject body, final Reply reply, final DirectApCallBack cb) {
        // Read before queueing, so a later network switch or token change does not affect a
        // request already made.
        final String url = url(path);
        final String sign = accessToken();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    // post throws on a non-200 status and on I/O errors, and parse throws on bad
                    // bodies. All of them land in the catch.
                    result = reply.parse(post(url, sign, body));
                } catch (Exception e) {
                    LogUtil.e(TAG, path + " failed: " + e);
                    // The Exception itself becomes the result. Callers tell it apart with
                    // instanceof.
                    result = e;
                }
                final Object answer = result;
                // Posted on failure too, so the callback runs exactly once.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(cb, answer);
                    }
                });
            }
        });
    }

    private Reply typedReply(final Class<?> type) {
        return new Reply() {
            @Override
            public Object parse(String body) throws Exception {
                Object result = BaseResponse.getResponseBodyStringToObject(type, body);
                // Gson gives null for an empty body. This counts as a failure, so callbacks never
                // get null.
                if (result == null) {
                    throw new IOException("empty reply");
                }
                return result;
            }
        };
    }

    /** Parses on the calling thread; a parse failure is handed on as the Exception. */
    private Object typed(Class<?> type, String body) {
        try {
            return typedReply(type).parse(body);
        } catch (Exception e) {
            LogUtil.e(TAG, "parse " + type.getSimpleName() + " failed: " + e);
            // Returned instead of thrown, so freshToken can deliver it like any other result.
            return e;
        }
    }

    private static void deliver(DirectApCallBack cb, Object result) {
        // A null callback is allowed. The result is then dropped.
        if (cb != null) {
            cb.onSuccess(result);
        }
    }

    private static String url(String path) {
        String base = Config.getInstance().getHttpService();
        // Adds a slash only when the base lacks one: base "x" and base "x/" both give
        // "x/user/info".
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    private String accessToken() {
        // Null before init, which post turns into no DY-Sign header.
        return accessTokenManager != null ? accessTokenManager.getAccessToken() : null;
    }

    /**
     * Stores the token fields of a login or refresh reply. AccessTokenManager parses each expiry
     * as a "yyyy-MM-dd HH:mm:ss" date in the device's time zone, so a lifetime of N seconds is
     * written as the date N seconds from now in that zone.
     */
    private void storeToken(JSONObject json) {
        // Before init the tokens are dropped, not queued.
        if (accessTokenManager == null) {
            LogUtil.e(TAG, "storeToken before init");
            return;
        }
        Bundle bundle = new Bundle();
        // A missing token field is stored as an empty string, and a missing lifetime as an expiry
        // of now.
        bundle.putString("token", json.optString("token", ""));
        bundle.putString("freshToken", json.optString("freshToken", ""));
        bundle.putString("expireTime", expiry(json.optLong("expireTime", 0L)));
        bundle.putString("freshExpireTime", expiry(json.optLong("freshExpireTime", 0L)));
        accessTokenManager.storeToken(bundle);
    }

    private static String expiry(long seconds) {
        // A new formatter on each call, as SimpleDateFormat is not thread-safe. Locale.US keeps
        // ASCII digits, and the time zone is the device default.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Negative lifetimes count as 0. Example: 3600 gives the date one hour from now.
        return format.format(new Date(System.currentTimeMillis() + Math.max(seconds, 0L) * 1000L));
    }

    private String post(String url, String sign, JsonObject body) throws IOException {
        // A null body is sent as {}.
        byte[] out = gson.toJson(body != null ? body : new JsonObject()).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // With no token, or an empty one, the DY-Sign header is not sent at all.
            if (!TextUtils.isEmpty(sign)) {
                connection.setRequestProperty("DY-Sign", sign);
            }
            // The fixed length sets Content-Length, so the body is neither buffered nor chunked.
            connection.setFixedLengthStreamingMode(out.length);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(out);
            }
            // Sends the request and waits for the status line.
            int code = connection.getResponseCode();
            // Only 200 counts. The server reports errors through errNo, not through the status.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                // Decoded as UTF-8 whatever charset the server names.
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } finally {
            // Releases the connection on every path, errors included.
            connection.disconnect();
        }
    }

    private static String readFile(File file) throws IOException {
        // Reads the whole file as UTF-8 text.
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The whole body is held in memory before it is returned.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
