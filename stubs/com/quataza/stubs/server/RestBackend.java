/*
 * Stand-in for the app's REST backend, part of the local server (LocalServer). Every call goes to
 * one URL with a JSON body (GET and DELETE included); the method and the body's top-level keys
 * select the operation: accounts, person by e-mail, teammates, videos (timeline pages, deleted
 * ids, by guId, create after upload, retag, delete), activities (comments, plays, downloads) and
 * invites. Accounts, tokens, teammates, videos and activities are kept in memory; each answer is
 * computed from the request and that data.
 */
package com.quataza.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class RestBackend {

    /** Enum ordinals the app reads as ints. */
    private static final int VIDEO_TYPE_UGC = 1;
    private static final int VIDEO_TYPE_REVIEW = 2;
    private static final int SOURCE_SELF_RECORDED = 0;
    private static final int SOURCE_SHARED = 1;
    private static final int PRIVACY_PRIVATE = 0;
    private static final int PRIVACY_PUBLIC = 1;

    public static class Account {
        public final String id;
        public String name;
        public String email;
        public String type = "Athlete";
        public String picture;
        public String sports;
        public String googlePlusUserId;
        public boolean guest;
        public final Date joined = new Date();

        Account(String id) {
            this.id = id;
        }
    }

    public static class Teammate {
        public String guId;
        public String accountId;
        public String name;
        public String email;
        public Date updated = new Date();
        public boolean deleted;
    }

    public static class Activity {
        public String guId;
        public String type;
        public String ownerGuId;
        public String comment;
        public String videoGuId;
        public Date performed;
    }

    /** One account's view of a video: how it came to see it and when that view last changed. */
    public static class Viewer {
        public int sourceType;
        public Date updated = new Date();
        public boolean removed;
    }

    public static class VideoRecord {
        public String guId;
        public String ownerId;
        public String bucket;
        public String filename;
        public String name;
        public String sport;
        public String playerGuId;
        public String playerName;
        public String playerEmail;
        public Date recorded;
        public boolean telestration;
        public boolean isPublic = true;
        public boolean archived;
        public String cloudRoot;
        public final Map<String, Activity> activities = new LinkedHashMap<>();
        public final List<String> deletedComments = new ArrayList<>();
        public final Map<String, Viewer> viewers = new LinkedHashMap<>();

        /** Every account that sees this video sees it changed now. */
        void touch() {
            Date now = new Date();
            for (Viewer viewer : viewers.values()) {
                if (!viewer.removed) {
                    viewer.updated = now;
                }
            }
        }
    }

    /** Failure of one request: HTTP status and message. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final ObjectStore objects;
    private final AtomicLong nextAccountId = new AtomicLong(1001);
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<String, Teammate>> teammates = new HashMap<>();
    private final Map<String, VideoRecord> videos = new LinkedHashMap<>();
    /** e-mail (lower case) of someone with no account yet -> guIds of videos shared with them */
    private final Map<String, Set<String>> pendingInvites = new HashMap<>();
    private final List<JsonObject> invites = new ArrayList<>();

    RestBackend(ObjectStore objects) {
        this.objects = objects;
    }

    // ---- accounts and tokens (also used by the sign-in page) ----

    /** The account with this e-mail, made when there is none; pending shares are handed over. */
    public synchronized Account findOrCreateAccount(String name, String email, boolean guest) {
        Account account = email == null ? null : findAccountByEmail(email);
        if (account == null) {
            account = newAccount();
            account.name = name == null || name.trim().isEmpty() ? defaultName(email) : name.trim();
            account.email = email;
            account.guest = guest;
            claimPendingInvites(account);
        }
        return account;
    }

    public synchronized boolean hasAccountWithEmail(String email) {
        return findAccountByEmail(email) != null;
    }

    public synchronized String issueToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.id);
        return token;
    }

    public synchronized Account getAccount(String accountId) {
        return accounts.get(accountId);
    }

    public synchronized VideoRecord getVideo(String guId) {
        return videos.get(guId);
    }

    public synchronized List<JsonObject> getInvites() {
        return new ArrayList<>(invites);
    }

    private Account newAccount() {
        Account account = new Account(String.valueOf(nextAccountId.getAndIncrement()));
        accounts.put(account.id, account);
        return account;
    }

    private Account findAccountByEmail(String email) {
        if (email == null || email.isEmpty()) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (email.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    /** Videos shared with an e-mail before it had an account become visible to the account. */
    private void claimPendingInvites(Account account) {
        if (account.email == null) {
            return;
        }
        Set<String> shared = pendingInvites.remove(account.email.toLowerCase(Locale.US));
        if (shared == null) {
            return;
        }
        for (String guId : shared) {
            VideoRecord video = videos.get(guId);
            if (video != null) {
                grantView(video, account.id, SOURCE_SHARED);
            }
        }
    }

    private static String defaultName(String email) {
        if (email == null || email.isEmpty()) {
            return "Guest";
        }
        return email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
    }

    // ---- HTTP ----

    void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        int status = 200;
        try {
            JsonElement parsed = LocalServer.parseJson(LocalServer.decodeText(LocalServer.readBody(exchange)));
            if (parsed == null || !parsed.isJsonObject()) {
                throw new Refusal(400, "The body must be a JSON object");
            }
            JsonObject body = parsed.getAsJsonObject();
            synchronized (this) {
                answer = dispatch(exchange.getRequestMethod(), body,
                        exchange.getRequestHeaders().getFirst("quataza-authtoken"), LocalServer.rootUrl(exchange));
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = new JsonObject();
            answer.addProperty("status", "error");
            answer.addProperty("message", refusal.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = new JsonObject();
            answer.addProperty("status", "error");
            answer.addProperty("message", String.valueOf(e));
        }
        LocalServer.sendText(exchange, status, "application/json; charset=utf-8", answer.toString());
    }

    private JsonObject dispatch(String method, JsonObject body, String token, String root) throws Refusal {
        switch (method) {
            case "GET":
                if (body.has("accounts")) {
                    return getAccounts(body);
                }
                if (body.has("person")) {
                    return getPeopleByEmail(actor(body, token), body);
                }
                if (body.has("teammates")) {
                    return getTeammates(actor(body, token), body);
                }
                if (body.has("videos")) {
                    JsonElement videosKey = body.get("videos");
                    if (videosKey.isJsonArray()) {
                        return getVideosByGuId(actor(body, token), videosKey.getAsJsonArray());
                    }
                    if ("true".equalsIgnoreCase(string(body, "deleted"))) {
                        return getDeletedVideos(actor(body, token), body);
                    }
                    return getTimeline(actor(body, token), body);
                }
                break;
            case "POST":
                if (body.has("accounts")) {
                    return postAccounts(array(body, "accounts"));
                }
                if (body.has("activities")) {
                    return postActivities(actor(body, token), array(body, "activities"));
                }
                if (body.has("teammates")) {
                    return postTeammates(actor(body, token), array(body, "teammates"));
                }
                if (body.has("videos")) {
                    return createVideos(actor(body, token), array(body, "videos"), root);
                }
                if (body.has("invites")) {
                    return postInvites(actor(body, token), array(body, "invites"));
                }
                break;
            case "PUT":
                if (body.has("videos")) {
                    return retagVideos(actor(body, token), array(body, "videos"));
                }
                break;
            case "DELETE":
                if (body.has("activities")) {
                    return deleteActivities(actor(body, token), array(body, "activities"));
                }
                if (body.has("teammates")) {
                    return deleteTeammates(actor(body, token), array(body, "teammates"));
                }
                if (body.has("videos")) {
                    return deleteVideos(actor(body, token), array(body, "videos"));
                }
                break;
            default:
                break;
        }
        throw new Refusal(400, "No operation for " + method + " with keys " + body.keySet());
    }

    /** The acting account: the one the auth token names, else the body's account_id. */
    private Account actor(JsonObject body, String token) throws Refusal {
        if (token != null && tokens.containsKey(token)) {
            return accounts.get(tokens.get(token));
        }
        String accountId = string(body, "account_id");
        Account account = accountId == null ? null : accounts.get(accountId);
        if (account == null) {
            throw new Refusal(401, token != null ? "Unknown auth token" : "Not signed in");
        }
        return account;
    }

    // ---- accounts ----

    private JsonObject getAccounts(JsonObject body) throws Refusal {
        boolean detail = "detail".equals(string(body, "template"));
        JsonArray found = new JsonArray();
        for (JsonElement element : array(body, "accounts")) {
            String id = element.isJsonObject() ? string(element.getAsJsonObject(), "guId") : null;
            Account account = id == null ? null : accounts.get(id);
            if (account != null) {
                found.add(personJson(account, detail));
            }
        }
        if (found.size() == 0) {
            throw new Refusal(404, "No such account");
        }
        JsonObject answer = ok();
        answer.add("accounts", found);
        return answer;
    }

    /** Creates or updates accounts from the app's Person JSON. */
    private JsonObject postAccounts(JsonArray people) {
        JsonArray saved = new JsonArray();
        for (JsonElement element : people) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject person = element.getAsJsonObject();
            Account account = null;
            String accountId = string(person, "accountId");
            String guId = string(person, "guId");
            String email = string(person, "emailId");
            if (accountId != null) {
                account = accounts.get(accountId);
            }
            if (account == null && guId != null) {
                account = accounts.get(guId);
            }
            if (account == null) {
                account = findAccountByEmail(email);
            }
            if (account == null) {
                account = newAccount();
            }
            String first = string(person, "firstName");
            String last = string(person, "lastName");
            String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
            if (!name.isEmpty()) {
                account.name = name;
            } else if (account.name == null) {
                account.name = defaultName(email);
            }
            if (email != null) {
                account.email = email;
            }
            String type = string(person, "type");
            if (type != null) {
                account.type = type.equalsIgnoreCase("coach") ? "Coach" : "Athlete";
            }
            if (string(person, "picture") != null) {
                account.picture = string(person, "picture");
            }
            if (string(person, "sports") != null) {
                account.sports = string(person, "sports");
            }
            if (string(person, "googlePlusUserId") != null) {
                account.googlePlusUserId = string(person, "googlePlusUserId");
            }
            claimPendingInvites(account);
            JsonObject entry = new JsonObject();
            entry.addProperty("guId", account.id);
            entry.addProperty("accountId", account.id);
            entry.add("errors", new JsonArray());
            saved.add(entry);
        }
        JsonObject answer = ok();
        answer.add("accounts", saved);
        return answer;
    }

    private JsonObject getPeopleByEmail(Account actor, JsonObject body) throws Refusal {
        JsonArray people = new JsonArray();
        for (JsonElement element : array(body, "person")) {
            String email = element.isJsonObject() ? string(element.getAsJsonObject(), "email") : null;
            Account account = findAccountByEmail(email);
            if (account != null) {
                JsonObject entry = new JsonObject();
                entry.addProperty("account_id", account.id);
                entry.addProperty("guId", account.id);
                entry.addProperty("name", account.name);
                entry.addProperty("email", account.email);
                people.add(entry);
            }
        }
        JsonObject answer = ok();
        answer.add("people", people);
        return answer;
    }

    private JsonObject personJson(Account account, boolean detail) {
        JsonObject person = new JsonObject();
        person.addProperty("name", account.name);
        person.addProperty("accountId", account.id);
        person.addProperty("guId", account.id);
        person.addProperty("type", account.type);
        person.addProperty("emailId", account.email);
        if (account.picture != null && !account.picture.isEmpty()) {
            person.addProperty("picture", account.picture);
        }
        person.addProperty("elite", false);
        person.addProperty("featured", false);
        if (detail) {
            person.addProperty("joiningDate", format(account.joined));
            if (account.sports != null) {
                person.addProperty("sports", account.sports);
            }
            if (account.googlePlusUserId != null) {
                person.addProperty("googlePlusUserId", account.googlePlusUserId);
            }
            JsonObject contact = new JsonObject();
            contact.addProperty("emailId", account.email);
            person.add("contactInfo", contact);
        }
        return person;
    }

    /** A person the app only knows by guId (an athlete without an account, an unknown owner). */
    private JsonObject personJson(String guId, String name, String email) {
        Account account = guId == null ? null : accounts.get(guId);
        if (account != null) {
            return personJson(account, false);
        }
        JsonObject person = new JsonObject();
        person.addProperty("name", name == null || name.isEmpty() ? "Unknown" : name);
        person.addProperty("guId", guId);
        if (email != null && !email.isEmpty()) {
            person.addProperty("emailId", email);
        }
        person.addProperty("type", "Athlete");
        return person;
    }

    // ---- teammates ----

    private Map<String, Teammate> teamOf(Account account) {
        Map<String, Teammate> team = teammates.get(account.id);
        if (team == null) {
            team = new LinkedHashMap<>();
            teammates.put(account.id, team);
        }
        return team;
    }

    private JsonObject getTeammates(Account actor, JsonObject body) {
        Date after = parseDate(string(body, "updated_after"), new Date(0));
        Date before = parseDate(string(body, "updated_before"), new Date());
        JsonArray list = new JsonArray();
        for (Teammate teammate : teamOf(actor).values()) {
            if (teammate.deleted || !inWindow(teammate.updated, after, before)) {
                continue;
            }
            JsonObject entry = new JsonObject();
            if (teammate.accountId != null) {
                entry.addProperty("accountId", teammate.accountId);
            } else {
                entry.add("accountId", JsonNull.INSTANCE);
            }
            entry.addProperty("guId", teammate.guId);
            entry.addProperty("name", teammate.name);
            JsonObject contact = new JsonObject();
            contact.addProperty("emailId", teammate.email == null ? "" : teammate.email);
            entry.add("contactInfo", contact);
            list.add(entry);
        }
        JsonObject answer = ok();
        answer.add("teammates", list);
        return answer;
    }

    private JsonObject postTeammates(Account actor, JsonArray entries) {
        Map<String, Teammate> team = teamOf(actor);
        JsonArray saved = new JsonArray();
        for (JsonElement element : entries) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            String guId = string(entry, "guId");
            String name = string(entry, "name");
            JsonObject contact = entry.has("contactInfo") && entry.get("contactInfo").isJsonObject()
                    ? entry.getAsJsonObject("contactInfo") : new JsonObject();
            String email = string(contact, "email");
            if (email == null) {
                email = string(contact, "emailId");
            }
            JsonObject result = new JsonObject();
            if (guId == null || guId.isEmpty()) {
                result.addProperty("guId", "");
                result.add("errors", strings("guId is required"));
                saved.add(result);
                continue;
            }
            Account linked = accounts.get(guId);
            if (linked == null) {
                linked = findAccountByEmail(email);
            }
            Teammate teammate = team.get(guId);
            boolean changed = teammate == null || teammate.deleted;
            if (teammate == null) {
                teammate = new Teammate();
                teammate.guId = guId;
                team.put(guId, teammate);
            }
            String accountId = linked == null ? null : linked.id;
            if ((email == null || email.isEmpty()) && linked != null) {
                email = linked.email;
            }
            String newName = name == null || name.isEmpty() ? (linked != null ? linked.name : defaultName(email)) : name;
            changed |= !same(teammate.name, newName) || !same(teammate.email, email)
                    || !same(teammate.accountId, accountId);
            teammate.name = newName;
            teammate.email = email;
            teammate.accountId = accountId;
            teammate.deleted = false;
            if (changed) {
                teammate.updated = new Date();
            }
            result.addProperty("guId", guId);
            if (accountId != null) {
                result.addProperty("accountId", accountId);
            }
            result.add("errors", new JsonArray());
            saved.add(result);
        }
        JsonObject answer = ok();
        answer.add("teammates", saved);
        return answer;
    }

    private JsonObject deleteTeammates(Account actor, JsonArray entries) {
        Map<String, Teammate> team = teamOf(actor);
        JsonArray removed = new JsonArray();
        for (JsonElement element : entries) {
            String guId = element.isJsonObject() ? string(element.getAsJsonObject(), "guId") : null;
            Teammate teammate = guId == null ? null : team.get(guId);
            JsonObject result = new JsonObject();
            result.addProperty("guId", guId);
            if (teammate == null || teammate.deleted) {
                result.add("errors", strings("No such teammate"));
            } else {
                teammate.deleted = true;
                teammate.updated = new Date();
                result.add("errors", new JsonArray());
            }
            removed.add(result);
        }
        JsonObject answer = ok();
        answer.add("teammates", removed);
        return answer;
    }

    // ---- videos ----

    private JsonObject getTimeline(Account actor, JsonObject body) {
        Date after = parseDate(string(body, "updated_after"), new Date(0));
        Date before = parseDate(string(body, "updated_before"), new Date());
        List<VideoRecord> matching = new ArrayList<>();
        for (VideoRecord video : videos.values()) {
            Viewer viewer = video.viewers.get(actor.id);
            if (viewer != null && !viewer.removed && inWindow(viewer.updated, after, before)) {
                matching.add(video);
            }
        }
        matching.sort((a, b) -> a.viewers.get(actor.id).updated.compareTo(b.viewers.get(actor.id).updated));
        return page(matching, body, video -> videoJson(video, actor));
    }

    private JsonObject getDeletedVideos(Account actor, JsonObject body) {
        Date after = parseDate(string(body, "updated_after"), new Date(0));
        Date before = parseDate(string(body, "updated_before"), new Date());
        List<VideoRecord> matching = new ArrayList<>();
        for (VideoRecord video : videos.values()) {
            Viewer viewer = video.viewers.get(actor.id);
            if (viewer != null && viewer.removed && inWindow(viewer.updated, after, before)) {
                matching.add(video);
            }
        }
        matching.sort((a, b) -> a.viewers.get(actor.id).updated.compareTo(b.viewers.get(actor.id).updated));
        return page(matching, body, video -> {
            JsonObject id = new JsonObject();
            id.addProperty("guId", video.guId);
            return id;
        });
    }

    private interface VideoWriter {
        JsonObject write(VideoRecord video);
    }

    /** 0-based page of "limit" entries; next_page is the next page number or null. */
    private JsonObject page(List<VideoRecord> matching, JsonObject body, VideoWriter writer) {
        int limit = Math.max(1, intValue(body.get("limit"), 20));
        int page = Math.max(0, intValue(body.get("page"), 0));
        JsonArray list = new JsonArray();
        int from = page * limit;
        for (int i = from; i < Math.min(matching.size(), from + limit); i++) {
            list.add(writer.write(matching.get(i)));
        }
        JsonObject answer = ok();
        if (from + limit < matching.size()) {
            answer.addProperty("next_page", page + 1);
        } else {
            answer.add("next_page", JsonNull.INSTANCE);
        }
        answer.addProperty("total", matching.size());
        answer.add("videos", list);
        return answer;
    }

    private JsonObject getVideosByGuId(Account actor, JsonArray ids) {
        JsonArray list = new JsonArray();
        for (JsonElement element : ids) {
            String guId = element.isJsonObject() ? string(element.getAsJsonObject(), "guId") : null;
            VideoRecord video = guId == null ? null : videos.get(guId);
            if (video == null) {
                continue;
            }
            // Shown to those it was shared with, and to anyone while it is public and not deleted.
            Viewer viewer = video.viewers.get(actor.id);
            boolean visible = viewer != null ? !viewer.removed
                    : video.isPublic && !video.viewers.get(video.ownerId).removed;
            if (visible) {
                list.add(videoJson(video, actor));
            }
        }
        JsonObject answer = ok();
        answer.add("next_page", JsonNull.INSTANCE);
        answer.add("videos", list);
        return answer;
    }

    private JsonObject videoJson(VideoRecord video, Account viewerAccount) {
        Viewer viewer = video.viewers.get(viewerAccount.id);
        JsonObject json = new JsonObject();
        json.addProperty("guId", video.guId);
        json.addProperty("recordingDate", format(video.recorded));
        json.addProperty("updateTime", format(viewer != null ? viewer.updated : new Date()));
        Account owner = accounts.get(video.ownerId);
        json.add("owner", owner == null ? JsonNull.INSTANCE : personJson(owner, false));
        if (video.playerGuId != null && !video.playerGuId.isEmpty()) {
            json.add("athlete", personJson(video.playerGuId, video.playerName, video.playerEmail));
        } else {
            json.add("athlete", JsonNull.INSTANCE);
        }
        if (video.name != null && !video.name.isEmpty()) {
            JsonObject technique = new JsonObject();
            technique.addProperty("name", video.name);
            technique.addProperty("sport", video.sport == null ? "" : video.sport);
            json.add("technique", technique);
        }
        json.add("videoCloudInfo", cloudInfo(video));
        json.addProperty("telestration", video.telestration);
        json.addProperty("videoType", video.telestration ? VIDEO_TYPE_REVIEW : VIDEO_TYPE_UGC);
        json.addProperty("sourceType", viewer != null ? viewer.sourceType
                : video.ownerId.equals(viewerAccount.id) ? SOURCE_SELF_RECORDED : SOURCE_SHARED);
        int plays = 0;
        JsonArray comments = new JsonArray();
        for (Activity activity : video.activities.values()) {
            if ("VideoPlay".equals(activity.type)) {
                plays++;
            } else if ("Comment".equals(activity.type)) {
                comments.add(activityJson(activity));
            }
        }
        json.addProperty("likeCount", 0);
        json.addProperty("viewCount", plays);
        json.add("tags", new JsonArray());
        json.add("comments", comments);
        JsonArray deleted = new JsonArray();
        for (String guId : video.deletedComments) {
            deleted.add(guId);
        }
        json.add("deleted_comments", deleted);
        return json;
    }

    private JsonObject activityJson(Activity activity) {
        JsonObject json = new JsonObject();
        json.addProperty("guId", activity.guId);
        json.addProperty("activityType", activity.type);
        json.addProperty("performedTime", format(activity.performed));
        json.add("owner", personJson(activity.ownerGuId, null, null));
        json.addProperty("parentObject", activity.videoGuId);
        json.addProperty("parentObjectType", "UBVideo");
        if (activity.comment != null) {
            json.addProperty("comment", activity.comment);
        }
        return json;
    }

    private JsonObject cloudInfo(VideoRecord video) {
        String base = video.filename.endsWith(".mp4")
                ? video.filename.substring(0, video.filename.length() - 4) : video.filename;
        String objectRoot = video.cloudRoot + "/" + video.bucket + "/";
        JsonObject info = new JsonObject();
        info.addProperty("videoUrl", objectRoot + video.filename);
        if (objects.get(video.bucket, base + ".jpg") != null) {
            info.addProperty("thumbnailUrl", objectRoot + base + ".jpg");
        }
        info.addProperty("previewVideoUrl", objectRoot + video.filename);
        info.addProperty("shareUrl", video.cloudRoot + "/share/" + video.guId);
        info.addProperty("privacyType", video.isPublic ? PRIVACY_PUBLIC : PRIVACY_PRIVATE);
        info.addProperty("isArchived", video.archived);
        return info;
    }

    /** Registers uploaded videos (their objects must be in the store) and answers their cloud URLs. */
    private JsonObject createVideos(Account actor, JsonArray entries, String root) {
        JsonArray created = new JsonArray();
        for (JsonElement element : entries) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            String guId = string(entry, "guId");
            String bucket = string(entry, "bucket");
            String filename = string(entry, "filename");
            JsonObject result = new JsonObject();
            result.addProperty("guId", guId);
            List<String> errors = new ArrayList<>();
            if (guId == null || guId.isEmpty()) {
                errors.add("guId is required");
            }
            if (bucket == null || filename == null) {
                errors.add("bucket and filename are required");
            } else if (objects.get(bucket, filename) == null) {
                errors.add("No uploaded file " + bucket + "/" + filename);
            }
            VideoRecord video = guId == null ? null : videos.get(guId);
            if (video != null && !video.ownerId.equals(actor.id)) {
                errors.add("Video " + guId + " belongs to another account");
            }
            if (!errors.isEmpty()) {
                result.add("errors", strings(errors.toArray(new String[0])));
                created.add(result);
                continue;
            }
            if (video == null) {
                video = new VideoRecord();
                video.guId = guId;
                video.ownerId = actor.id;
                videos.put(guId, video);
            }
            video.bucket = bucket;
            video.filename = filename;
            video.cloudRoot = root;
            video.name = string(entry, "video_name");
            video.sport = string(entry, "sport");
            video.playerGuId = string(entry, "player_guId");
            video.playerName = string(entry, "player_name");
            video.playerEmail = string(entry, "player_email_id");
            video.recorded = parseDate(string(entry, "video_created_time"), new Date());
            video.telestration = bool(entry, "telestration", false);
            video.isPublic = bool(entry, "is_public", true);
            video.archived = bool(entry, "archived", false);
            if (entry.has("activities") && entry.get("activities").isJsonArray()) {
                for (JsonElement activity : entry.getAsJsonArray("activities")) {
                    if (activity.isJsonObject()) {
                        addActivity(actor, activity.getAsJsonObject(), video);
                    }
                }
            }
            grantView(video, actor.id, SOURCE_SELF_RECORDED);
            video.touch();
            result.add("errors", new JsonArray());
            result.add("response_extras", cloudInfo(video));
            created.add(result);
        }
        JsonObject answer = ok();
        answer.add("videos", created);
        return answer;
    }

    private void grantView(VideoRecord video, String accountId, int sourceType) {
        Viewer viewer = video.viewers.get(accountId);
        if (viewer == null) {
            viewer = new Viewer();
            viewer.sourceType = sourceType;
            video.viewers.put(accountId, viewer);
        }
        viewer.removed = false;
        viewer.updated = new Date();
    }

    private JsonObject retagVideos(Account actor, JsonArray entries) {
        JsonArray updated = new JsonArray();
        for (JsonElement element : entries) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            String guId = string(entry, "guId");
            VideoRecord video = guId == null ? null : videos.get(guId);
            JsonObject result = new JsonObject();
            result.addProperty("guId", guId);
            if (video == null) {
                result.add("errors", strings("No such video"));
            } else if (!video.ownerId.equals(actor.id)) {
                result.add("errors", strings("Only the owner can retag a video"));
            } else {
                if (entry.has("video_name")) {
                    video.name = string(entry, "video_name");
                }
                if (entry.has("sport")) {
                    video.sport = string(entry, "sport");
                }
                if (entry.has("player_guId")) {
                    video.playerGuId = string(entry, "player_guId");
                }
                if (entry.has("player_name")) {
                    video.playerName = string(entry, "player_name");
                }
                if (entry.has("player_email_id")) {
                    video.playerEmail = string(entry, "player_email_id");
                }
                video.touch();
                result.add("errors", new JsonArray());
            }
            updated.add(result);
        }
        JsonObject answer = ok();
        answer.add("videos", updated);
        return answer;
    }

    /** The owner's delete removes the video for everyone; anyone else's only from their timeline. */
    private JsonObject deleteVideos(Account actor, JsonArray entries) {
        JsonArray removed = new JsonArray();
        for (JsonElement element : entries) {
            String guId = element.isJsonObject() ? string(element.getAsJsonObject(), "guId") : null;
            VideoRecord video = guId == null ? null : videos.get(guId);
            JsonObject result = new JsonObject();
            result.addProperty("guId", guId);
            Viewer own = video == null ? null : video.viewers.get(actor.id);
            if (own == null || own.removed) {
                result.add("errors", strings("No such video"));
            } else {
                Date now = new Date();
                for (Map.Entry<String, Viewer> viewer : video.viewers.entrySet()) {
                    if (video.ownerId.equals(actor.id) || viewer.getKey().equals(actor.id)) {
                        viewer.getValue().removed = true;
                        viewer.getValue().updated = now;
                    }
                }
                result.add("errors", new JsonArray());
            }
            removed.add(result);
        }
        JsonObject answer = ok();
        answer.add("videos", removed);
        return answer;
    }

    // ---- activities ----

    private JsonObject postActivities(Account actor, JsonArray entries) {
        JsonArray saved = new JsonArray();
        for (JsonElement element : entries) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            String videoGuId = string(entry, "parentObject");
            VideoRecord video = videoGuId == null ? null : videos.get(videoGuId);
            JsonObject result = new JsonObject();
            result.addProperty("guId", string(entry, "guId"));
            if (video == null) {
                result.add("errors", strings("No such video " + videoGuId));
            } else if (string(entry, "guId") == null || string(entry, "activityType") == null) {
                result.add("errors", strings("guId and activityType are required"));
            } else {
                addActivity(actor, entry, video);
                result.add("errors", new JsonArray());
            }
            saved.add(result);
        }
        JsonObject answer = ok();
        answer.add("activities", saved);
        return answer;
    }

    /** Stores one activity under the video (once per guId); a new comment shows the video changed. */
    private void addActivity(Account actor, JsonObject entry, VideoRecord video) {
        String guId = string(entry, "guId");
        String type = string(entry, "activityType");
        if (guId == null || type == null || video.activities.containsKey(guId)) {
            return;
        }
        Activity activity = new Activity();
        activity.guId = guId;
        activity.type = type;
        activity.videoGuId = video.guId;
        activity.comment = string(entry, "comment");
        activity.performed = parseDate(string(entry, "performedTime"), new Date());
        JsonElement owner = entry.get("owner");
        String ownerGuId = null;
        if (owner != null && owner.isJsonPrimitive()) {
            ownerGuId = owner.getAsString();
        } else if (owner != null && owner.isJsonObject()) {
            ownerGuId = string(owner.getAsJsonObject(), "guId");
        }
        activity.ownerGuId = ownerGuId == null || ownerGuId.isEmpty() ? actor.id : ownerGuId;
        video.activities.put(guId, activity);
        video.deletedComments.remove(guId);
        if ("Comment".equals(type)) {
            video.touch();
        }
    }

    private JsonObject deleteActivities(Account actor, JsonArray entries) {
        JsonArray removed = new JsonArray();
        for (JsonElement element : entries) {
            String guId = element.isJsonObject() ? string(element.getAsJsonObject(), "guId") : null;
            VideoRecord video = null;
            for (VideoRecord candidate : videos.values()) {
                if (guId != null && candidate.activities.containsKey(guId)) {
                    video = candidate;
                    break;
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("guId", guId);
            if (video == null) {
                result.add("errors", strings("No such activity"));
            } else {
                Activity activity = video.activities.get(guId);
                if (!actor.id.equals(activity.ownerGuId) && !actor.id.equals(video.ownerId)) {
                    result.add("errors", strings("Only the author or the video's owner can delete it"));
                } else {
                    video.activities.remove(guId);
                    if ("Comment".equals(activity.type)) {
                        video.deletedComments.add(guId);
                        video.touch();
                    }
                    result.add("errors", new JsonArray());
                }
            }
            removed.add(result);
        }
        JsonObject answer = ok();
        answer.add("activities", removed);
        return answer;
    }

    // ---- invites ----

    private JsonObject postInvites(Account actor, JsonArray entries) {
        JsonArray sent = new JsonArray();
        for (JsonElement element : entries) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject invite = element.getAsJsonObject();
            String videoGuId = string(invite, "video_id");
            VideoRecord video = videoGuId == null ? null : videos.get(videoGuId);
            JsonObject result = new JsonObject();
            result.addProperty("video_id", videoGuId);
            List<String> errors = new ArrayList<>();
            JsonArray recipients = invite.has("recipients") && invite.get("recipients").isJsonArray()
                    ? invite.getAsJsonArray("recipients") : new JsonArray();
            Viewer own = video == null ? null : video.viewers.get(actor.id);
            if (own == null || own.removed) {
                errors.add("No such video " + videoGuId);
            } else if (recipients.size() == 0) {
                errors.add("No recipients");
            }
            int reached = 0;
            if (errors.isEmpty()) {
                for (JsonElement recipientElement : recipients) {
                    if (!recipientElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject recipient = recipientElement.getAsJsonObject();
                    String accountId = string(recipient, "account_id");
                    String email = string(recipient, "email");
                    Account account = accountId != null ? accounts.get(accountId) : findAccountByEmail(email);
                    if (account != null) {
                        if (!account.id.equals(actor.id)) {
                            grantView(video, account.id, SOURCE_SHARED);
                        }
                        reached++;
                    } else if (email != null && email.contains("@")) {
                        Set<String> shared = pendingInvites.get(email.toLowerCase(Locale.US));
                        if (shared == null) {
                            shared = new LinkedHashSet<>();
                            pendingInvites.put(email.toLowerCase(Locale.US), shared);
                        }
                        shared.add(video.guId);
                        reached++;
                    } else {
                        errors.add("Unknown recipient " + recipient);
                    }
                }
                JsonObject stored = invite.deepCopy();
                stored.addProperty("from_account_id", actor.id);
                invites.add(stored);
            }
            result.addProperty("recipients", reached);
            result.add("errors", strings(errors.toArray(new String[0])));
            sent.add(result);
        }
        JsonObject answer = ok();
        answer.add("invites", sent);
        return answer;
    }

    // ---- share page ----

    void handleSharePage(HttpExchange exchange) throws IOException {
        String guId = exchange.getRequestURI().getPath().substring("/share/".length());
        VideoRecord video;
        String html;
        synchronized (this) {
            video = videos.get(guId);
            if (video == null || video.viewers.get(video.ownerId).removed) {
                LocalServer.sendText(exchange, 404, "text/html; charset=utf-8",
                        "<html><body><p>No such video.</p></body></html>");
                return;
            }
            JsonObject info = cloudInfo(video);
            Account owner = accounts.get(video.ownerId);
            html = "<html><head><title>" + AwsStandIns.xml(video.name) + "</title></head><body>"
                    + "<h1>" + AwsStandIns.xml(video.name == null ? "Video" : video.name) + "</h1>"
                    + "<p>Shared by " + AwsStandIns.xml(owner == null ? "" : owner.name) + "</p>"
                    + "<video controls poster=\"" + AwsStandIns.xml(info.has("thumbnailUrl") ? info.get("thumbnailUrl").getAsString() : "")
                    + "\" src=\"" + AwsStandIns.xml(info.get("videoUrl").getAsString()) + "\"></video>"
                    + "</body></html>";
        }
        LocalServer.sendText(exchange, 200, "text/html; charset=utf-8", html);
    }

    // ---- helpers ----

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        return answer;
    }

    private static JsonArray strings(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    private static JsonArray array(JsonObject body, String key) throws Refusal {
        JsonElement element = body.get(key);
        if (element == null || !element.isJsonArray()) {
            throw new Refusal(400, "\"" + key + "\" must be an array");
        }
        return element.getAsJsonArray();
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        return primitive.isBoolean() ? primitive.getAsBoolean() : Boolean.parseBoolean(primitive.getAsString());
    }

    private static int intValue(JsonElement element, int fallback) {
        try {
            return element == null || element.isJsonNull() ? fallback : Integer.parseInt(element.getAsString().trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Both bounds are whole seconds; a change inside the second of either bound is included. */
    private static boolean inWindow(Date time, Date after, Date before) {
        long second = time.getTime() / 1000 * 1000;
        return second >= after.getTime() && second <= before.getTime();
    }

    /** Dates the app sends: "yyyy-MM-dd HH:mm:ss +0000", ISO 8601, Gson's default text, millis. */
    static Date parseDate(String text, Date fallback) {
        if (text == null || text.trim().isEmpty()) {
            return fallback;
        }
        String value = text.trim();
        if (value.matches("\\d{9,}")) {
            return new Date(Long.parseLong(value));
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd HH:mm:ss z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd HH:mm:ss", "MMM d, yyyy h:mm:ss a", "MMM d, yyyy HH:mm:ss"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return fallback;
    }

    /** The form the app parses ("yyyy-MM-dd HH:mm:ss z"). */
    static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date == null ? new Date() : date);
    }
}
