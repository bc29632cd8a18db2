// Stand-in for the Reign cloud service (host side, not a rebuild): a small in-memory HTTP server on
// 127.0.0.1 that answers the endpoints of JaybirdAPIInterface that the app's jobs call. Written from
// the app's callers and objects; JSON keys are the app's field names.
package com.quarinia.reign.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Accounts with OAuth2-style tokens, pods, raw epochs and TorteVan states per pod, and the history
 * computed from them. Start it, point the system property "reign.endpoint" at {@link #start()}'s
 * URL, and stop it after.
 */
public class CloudServer {
    private static final String API = "/v2/";
    private static final int TOKEN_LIFETIME = 14 * 24 * 60 * 60;
    private static final int CHART_INTERVAL = 10 * 60;
    private static final List<String> PROFILE_KEYS = Arrays.asList("timezone", "birthDate", "distanceUnit",
            "gender", "height", "weight", "cyclePerWeek", "runPerWeek", "walkPerWeek", "swimPerWeek",
            "generalPerWeek", "averageExerciseTime", "averageExercisePerWeek", "averageBedtime", "optimalSleep");
    /** Epoch types that count as active time: walk, run, swim, cycle, sport, general activity. */
    private static final Set<Integer> ACTIVE_TYPES = new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6));
    private static final int TYPE_TOTAL = 16;
    private static final String[] TOTALS = {"totalScore", "totalDistance", "totalDemicycles", "totalCalories", "totalActiveTime"};

    private final Gson mGson = new GsonBuilder().serializeNulls().create();
    private HttpServer mServer;

    private int mNextId = 1;
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Account> mAccessTokens = new HashMap<>();
    private final Map<String, Account> mRefreshTokens = new HashMap<>();

    private static class Account {
        int id;
        String email;
        String password;
        String firstName;
        String lastName;
        JsonObject profile;
        /** Pod MAC -> (epoch time in s -> epoch). */
        final Map<String, TreeMap<Long, JsonObject>> pods = new HashMap<>();
        /** Pod MAC -> (yyyy-MM-dd -> TorteVan state). */
        final Map<String, TreeMap<String, JsonObject>> torteVans = new HashMap<>();
        /** Feedback messages, oldest first. */
        final List<String> feedback = new ArrayList<>();
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    /**
     * Binds to a free port of 127.0.0.1 and returns the base URL, e.g. "http://127.0.0.1:40123".
     */
    public synchronized String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(API, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleExchange(exchange);
            }
        });
        mServer.start();
        return getBaseUrl();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /**
     * Lets every access token run out, as the service's do after their lifetime; refresh tokens
     * stay valid.
     */
    public synchronized void expireAccessTokens() {
        mAccessTokens.clear();
    }

    /**
     * The feedback messages the account with this email has sent.
     */
    public synchronized List<String> getFeedback(String email) {
        return mAccounts.get(lower(email)).feedback;
    }

    private void handleExchange(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            synchronized (this) {
                answer = route(exchange);
            }
        } catch (HttpError e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("detail", e.getMessage());
            answer = error;
        } catch (RuntimeException e) {
            status = 400;
            JsonObject error = new JsonObject();
            error.addProperty("detail", String.valueOf(e.getMessage()));
            answer = error;
        }
        byte[] bytes = mGson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JsonElement route(HttpExchange exchange) throws IOException, HttpError {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(API.length());
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String[] p = path.split("/", -1);
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String body = readBody(exchange.getRequestBody());

        if (path.equals("accounts/oauth2/token") && method.equals("POST")) {
            return token(parseForm(body));
        } else if (path.equals("accounts/register") && method.equals("POST")) {
            return register(JsonParser.parseString(body).getAsJsonObject());
        } else if (path.equals("accounts/reset") && method.equals("POST")) {
            return reset(JsonParser.parseString(body).getAsJsonObject());
        }

        Account account = authorize(exchange);
        if (p.length == 3 && p[0].equals("accounts") && p[1].equals("users")) {
            checkUserId(account, p[2]);
            if (method.equals("PATCH")) {
                updateUser(account, JsonParser.parseString(body).getAsJsonObject());
            }
            return userJson(account);
        } else if (p.length == 4 && p[0].equals("accounts") && p[3].equals("pods") && method.equals("POST")) {
            checkUserId(account, p[2]);
            return addPod(account, JsonParser.parseString(body).getAsJsonObject());
        } else if (p.length == 3 && p[0].equals("raw") && p[1].equals("epochs")) {
            if (method.equals("POST")) {
                return uploadEpochs(account, p[2], JsonParser.parseString(body).getAsJsonArray());
            }
            return getEpochs(account, p[2], Long.parseLong(query.get("minTime")), Long.parseLong(query.get("maxTime")));
        } else if (p.length == 4 && p[0].equals("raw") && p[1].equals("tortevan")) {
            if (method.equals("PUT")) {
                return putTorteVan(account, p[2], p[3], JsonParser.parseString(body).getAsJsonObject());
            }
            return getTorteVan(account, p[2], p[3]);
        } else if (p.length == 4 && p[0].equals("history") && p[1].equals("days")) {
            return historyDays(account, LocalDate.parse(p[2]), LocalDate.parse(p[3]), "true".equals(query.get("charts")));
        } else if (p.length == 4 && p[0].equals("history") && p[1].equals("goals")) {
            return goals(account, LocalDate.parse(p[2]), LocalDate.parse(p[3]));
        } else if (p.length == 3 && p[0].equals("history") && p[1].equals("streaks")) {
            return streaks(account, p[2], Integer.parseInt(query.get("n")), query.get("orderby"));
        } else if (path.equals("history/statistics")) {
            return statistics(account);
        } else if (path.equals("history/records")) {
            return records(account, Integer.parseInt(query.get("n")));
        } else if (path.equals("feedback") && method.equals("POST")) {
            account.feedback.add(JsonParser.parseString(body).getAsJsonObject().get("message").getAsString());
            return new JsonObject();
        }
        throw new HttpError(404, "Not found.");
    }

    // Accounts

    private JsonElement token(Map<String, String> form) throws HttpError {
        Account account;
        if ("password".equals(form.get("grant_type"))) {
            account = mAccounts.get(lower(form.get("username")));
            if (account == null || !account.password.equals(form.get("password"))) {
                throw new HttpError(401, "invalid_grant");
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            account = mRefreshTokens.remove(form.get("refresh_token"));
            if (account == null) {
                throw new HttpError(401, "invalid_grant");
            }
        } else {
            throw new HttpError(400, "unsupported_grant_type");
        }
        // Tokens carry no "." (the app cuts old tokens at the first dot).
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        String refreshToken = UUID.randomUUID().toString().replace("-", "");
        mAccessTokens.put(accessToken, account);
        mRefreshTokens.put(refreshToken, account);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", accessToken);
        answer.addProperty("refresh_token", refreshToken);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", TOKEN_LIFETIME);
        return answer;
    }

    private JsonElement register(JsonObject request) throws HttpError {
        String email = lower(getString(request, "email"));
        String password = getString(request, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new HttpError(400, "Email and password are required.");
        }
        if (mAccounts.containsKey(email)) {
            throw new HttpError(409, "A user with that email already exists.");
        }
        Account account = new Account();
        account.id = mNextId++;
        account.email = email;
        account.password = password;
        account.firstName = getString(request, "firstName");
        account.lastName = getString(request, "lastName");
        // The profile stays unset until the user's set-up sends one.
        mAccounts.put(email, account);
        return userJson(account);
    }

    /**
     * Accepts the request when the email belongs to an account whose profile has that birthday.
     * The stand-in sends no mail.
     */
    private JsonElement reset(JsonObject request) throws HttpError {
        Account account = mAccounts.get(lower(getString(request, "email")));
        String birthDate = getString(request, "birthDate");
        if (account == null || account.profile == null || birthDate == null
                || !birthDate.equals(getString(account.profile, "birthDate"))) {
            throw new HttpError(401, "Email and birthday do not match.");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("detail", "Password reset e-mail has been sent.");
        return answer;
    }

    private Account authorize(HttpExchange exchange) throws HttpError {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = null;
        if (header != null && header.startsWith("Bearer ")) {
            account = mAccessTokens.get(header.substring("Bearer ".length()));
        }
        if (account == null) {
            throw new HttpError(401, "Invalid token.");
        }
        return account;
    }

    private void checkUserId(Account account, String userId) throws HttpError {
        if (!userId.equals("self") && !userId.equals(String.valueOf(account.id))) {
            throw new HttpError(404, "Not found.");
        }
    }

    private void updateUser(Account account, JsonObject request) throws HttpError {
        String email = lower(getString(request, "email"));
        if (email != null && !email.equals(account.email)) {
            if (mAccounts.containsKey(email)) {
                throw new HttpError(409, "A user with that email already exists.");
            }
            mAccounts.remove(account.email);
            account.email = email;
            mAccounts.put(email, account);
        }
        if (getString(request, "password") != null) {
            account.password = getString(request, "password");
        }
        if (getString(request, "firstName") != null) {
            account.firstName = getString(request, "firstName");
        }
        if (getString(request, "lastName") != null) {
            account.lastName = getString(request, "lastName");
        }
        if (request.has("profile") && request.get("profile").isJsonObject()) {
            JsonObject profile = request.getAsJsonObject("profile");
            if (account.profile == null) {
                account.profile = new JsonObject();
            }
            for (String key : PROFILE_KEYS) {
                if (profile.has(key)) {
                    account.profile.add(key, profile.get(key));
                }
            }
        }
    }

    private JsonObject userJson(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("email", account.email);
        user.addProperty("firstName", account.firstName);
        user.addProperty("lastName", account.lastName);
        // Sent as an explicit null until set up: the app reads a missing profile as a set-up one.
        user.add("profile", account.profile == null ? JsonNull.INSTANCE : account.profile);
        return user;
    }

    private JsonElement addPod(Account account, JsonObject request) throws HttpError {
        String mac = getString(request, "mac");
        if (mac == null || mac.isEmpty()) {
            throw new HttpError(400, "A pod MAC is required.");
        }
        for (Account other : mAccounts.values()) {
            if (other != account && other.pods.containsKey(mac)) {
                throw new HttpError(409, "The pod belongs to another user.");
            }
        }
        if (!account.pods.containsKey(mac)) {
            account.pods.put(mac, new TreeMap<Long, JsonObject>());
            account.torteVans.put(mac, new TreeMap<String, JsonObject>());
        }
        JsonObject pod = new JsonObject();
        pod.addProperty("mac", mac);
        return pod;
    }

    // Raw data

    private List<String> podsOf(Account account, String mac) throws HttpError {
        if (mac.equals("any")) {
            return new ArrayList<>(account.pods.keySet());
        }
        if (!account.pods.containsKey(mac)) {
            throw new HttpError(404, "Unknown pod.");
        }
        return Collections.singletonList(mac);
    }

    private JsonElement uploadEpochs(Account account, String mac, JsonArray epochs) throws HttpError {
        if (!account.pods.containsKey(mac)) {
            throw new HttpError(404, "Unknown pod.");
        }
        for (JsonElement epoch : epochs) {
            account.pods.get(mac).put(epoch.getAsJsonObject().get("time").getAsLong(), epoch.getAsJsonObject());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", epochs.size());
        return answer;
    }

    private JsonElement getEpochs(Account account, String mac, long minTime, long maxTime) throws HttpError {
        TreeMap<Long, JsonObject> found = new TreeMap<>();
        for (String pod : podsOf(account, mac)) {
            found.putAll(account.pods.get(pod).subMap(minTime, true, maxTime, true));
        }
        JsonArray answer = new JsonArray();
        for (JsonObject epoch : found.values()) {
            answer.add(epoch);
        }
        return answer;
    }

    private JsonElement putTorteVan(Account account, String mac, String userDate, JsonObject state) throws HttpError {
        if (!account.torteVans.containsKey(mac)) {
            throw new HttpError(404, "Unknown pod.");
        }
        LocalDate.parse(userDate);
        state.addProperty("userDate", userDate);
        state.remove("modificationDate");
        account.torteVans.get(mac).put(userDate, state);
        return state;
    }

    /**
     * @param userDate yyyy-MM-dd, or "last" for the latest date stored for those pods
     */
    private JsonElement getTorteVan(Account account, String mac, String userDate) throws HttpError {
        TreeMap<String, JsonObject> states = new TreeMap<>();
        for (String pod : podsOf(account, mac)) {
            states.putAll(account.torteVans.get(pod));
        }
        JsonObject state = userDate.equals("last")
                ? (states.isEmpty() ? null : states.lastEntry().getValue()) : states.get(userDate);
        if (state == null) {
            throw new HttpError(404, "Not found.");
        }
        return state;
    }

    // History

    private ZoneId zoneOf(Account account) {
        String timezone = account.profile == null ? null : getString(account.profile, "timezone");
        try {
            return timezone == null ? ZoneId.systemDefault() : ZoneId.of(timezone);
        } catch (RuntimeException e) {
            return ZoneId.systemDefault();
        }
    }

    /**
     * All epochs of the account, by the user's day (in the profile's time zone).
     */
    private TreeMap<LocalDate, List<JsonObject>> epochsByDay(Account account) {
        ZoneId zone = zoneOf(account);
        TreeMap<LocalDate, List<JsonObject>> days = new TreeMap<>();
        for (TreeMap<Long, JsonObject> epochs : account.pods.values()) {
            for (Map.Entry<Long, JsonObject> epoch : epochs.entrySet()) {
                LocalDate day = Instant.ofEpochSecond(epoch.getKey()).atZone(zone).toLocalDate();
                if (!days.containsKey(day)) {
                    days.put(day, new ArrayList<JsonObject>());
                }
                days.get(day).add(epoch.getValue());
            }
        }
        return days;
    }

    private JsonObject torteVanOf(Account account, LocalDate day) {
        for (TreeMap<String, JsonObject> states : account.torteVans.values()) {
            if (states.containsKey(day.toString())) {
                return states.get(day.toString());
            }
        }
        return null;
    }

    /**
     * Every day that has epochs or a TorteVan state, oldest first. A day is summed up once it is
     * over: the app builds the current day from its own data.
     */
    private List<LocalDate> daysWithData(Account account, TreeMap<LocalDate, List<JsonObject>> epochs) {
        Set<LocalDate> days = new LinkedHashSet<>(epochs.keySet());
        for (TreeMap<String, JsonObject> states : account.torteVans.values()) {
            for (String day : states.keySet()) {
                days.add(LocalDate.parse(day));
            }
        }
        List<LocalDate> sorted = new ArrayList<>();
        for (LocalDate day : days) {
            if (day.isBefore(LocalDate.now(zoneOf(account)))) {
                sorted.add(day);
            }
        }
        Collections.sort(sorted);
        return sorted;
    }

    /**
     * Per activity type sums of the epochs, with type 16 (total) holding the sums of all.
     */
    private JsonObject activities(List<JsonObject> epochs) {
        TreeMap<Integer, JsonObject> byType = new TreeMap<>();
        for (JsonObject epoch : epochs) {
            for (int type : new int[]{epoch.get("type").getAsInt(), TYPE_TOTAL}) {
                JsonObject info = byType.get(type);
                if (info == null) {
                    info = new JsonObject();
                    info.addProperty("type", type);
                    for (String key : new String[]{"duration", "score", "calories", "distance", "demicycles", "intensity"}) {
                        info.addProperty(key, 0.0);
                    }
                    byType.put(type, info);
                }
                for (String key : new String[]{"duration", "score", "calories", "distance", "demicycles", "intensity"}) {
                    info.addProperty(key, info.get(key).getAsDouble() + getDouble(epoch, key));
                }
            }
        }
        JsonObject answer = new JsonObject();
        for (Map.Entry<Integer, JsonObject> entry : byType.entrySet()) {
            answer.add(String.valueOf(entry.getKey()), entry.getValue());
        }
        return answer;
    }

    /**
     * The day's totals: score is the sum of the epochs' points; the goal comes from the day's
     * TorteVan state.
     */
    private JsonObject dayTotals(Account account, LocalDate day, List<JsonObject> epochs) {
        double[] totals = new double[TOTALS.length];
        if (epochs != null) {
            for (JsonObject epoch : epochs) {
                totals[0] += getDouble(epoch, "score");
                totals[1] += getDouble(epoch, "distance");
                totals[2] += getDouble(epoch, "demicycles");
                totals[3] += getDouble(epoch, "calories");
                if (ACTIVE_TYPES.contains(epoch.get("type").getAsInt())) {
                    totals[4] += getDouble(epoch, "duration");
                }
            }
        }
        JsonObject answer = new JsonObject();
        for (int i = 0; i < TOTALS.length; i++) {
            answer.addProperty(TOTALS[i], totals[i]);
        }
        JsonObject state = torteVanOf(account, day);
        answer.addProperty("activityGoal", state == null ? 0 : getDouble(state, "activityGoal"));
        answer.addProperty("goZoneScore", state == null ? 0 : (int) getDouble(state, "goZoneScore"));
        answer.addProperty("userDate", day.toString());
        return answer;
    }

    private JsonElement historyDays(Account account, LocalDate minDate, LocalDate maxDate, boolean charts) {
        ZoneId zone = zoneOf(account);
        TreeMap<LocalDate, List<JsonObject>> epochs = epochsByDay(account);
        JsonArray answer = new JsonArray();
        for (LocalDate day : daysWithData(account, epochs)) {
            if (day.isBefore(minDate) || day.isAfter(maxDate)) {
                continue;
            }
            List<JsonObject> dayEpochs = epochs.containsKey(day) ? epochs.get(day) : new ArrayList<JsonObject>();
            JsonObject totals = dayTotals(account, day, dayEpochs);
            JsonObject summary = new JsonObject();
            summary.addProperty("userDate", day.toString());
            summary.addProperty("goZoneScore", totals.get("goZoneScore").getAsInt());
            summary.addProperty("activityGoal", (int) totals.get("activityGoal").getAsDouble());
            summary.add("sleeps", sleeps(dayEpochs, zone));
            summary.add("activities", activities(dayEpochs));
            if (charts) {
                // One point per ten minutes of the day, stamped with the point's start.
                ZonedDateTime start = day.atStartOfDay(zone);
                List<List<JsonObject>> slots = new ArrayList<>();
                for (int i = 0; i < 24 * 60 * 60 / CHART_INTERVAL; i++) {
                    slots.add(new ArrayList<JsonObject>());
                }
                for (JsonObject epoch : dayEpochs) {
                    long offset = epoch.get("time").getAsLong() - start.toEpochSecond();
                    slots.get((int) Math.min(slots.size() - 1, offset / CHART_INTERVAL)).add(epoch);
                }
                JsonArray points = new JsonArray();
                for (int i = 0; i < slots.size(); i++) {
                    JsonObject point = new JsonObject();
                    point.addProperty("time", start.plusSeconds((long) i * CHART_INTERVAL)
                            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                    point.add("activities", activities(slots.get(i)));
                    points.add(point);
                }
                JsonObject chart = new JsonObject();
                chart.addProperty("pointDuration", CHART_INTERVAL);
                chart.add("dataPoints", points);
                summary.add("chart", chart);
            }
            answer.add(summary);
        }
        return answer;
    }

    /**
     * Runs of back-to-back sleep epochs (type 8): start, end and the time slept as "duration";
     * the longest is the primary sleep.
     */
    private JsonArray sleeps(List<JsonObject> epochs, ZoneId zone) {
        JsonArray sleeps = new JsonArray();
        JsonObject sleep = null;
        long end = 0;
        for (JsonObject epoch : epochs) {
            long time = epoch.get("time").getAsLong();
            if (epoch.get("type").getAsInt() != 8) {
                sleep = null;
                continue;
            }
            if (sleep == null || time > end) {
                sleep = new JsonObject();
                sleep.addProperty("start", Instant.ofEpochSecond(time).atZone(zone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                sleep.addProperty("duration", 0.0);
                sleeps.add(sleep);
            }
            end = time + (long) getDouble(epoch, "duration");
            sleep.addProperty("end", Instant.ofEpochSecond(end).atZone(zone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            sleep.addProperty("duration", getDouble(sleep, "duration") + getDouble(epoch, "duration"));
        }
        JsonObject primary = null;
        for (JsonElement each : sleeps) {
            if (primary == null || getDouble(each.getAsJsonObject(), "duration") > getDouble(primary, "duration")) {
                primary = each.getAsJsonObject();
            }
        }
        if (primary != null) {
            primary.addProperty("primary", true);
        }
        return sleeps;
    }

    private List<JsonObject> allDayTotals(Account account) {
        TreeMap<LocalDate, List<JsonObject>> epochs = epochsByDay(account);
        List<JsonObject> days = new ArrayList<>();
        for (LocalDate day : daysWithData(account, epochs)) {
            days.add(dayTotals(account, day, epochs.get(day)));
        }
        return days;
    }

    private JsonObject goal(JsonObject totals) {
        JsonObject goal = new JsonObject();
        goal.add("totalScore", totals.get("totalScore"));
        goal.add("activityGoal", totals.get("activityGoal"));
        goal.add("userDate", totals.get("userDate"));
        return goal;
    }

    private JsonElement goals(Account account, LocalDate minDate, LocalDate maxDate) {
        JsonArray answer = new JsonArray();
        for (JsonObject totals : allDayTotals(account)) {
            LocalDate day = LocalDate.parse(totals.get("userDate").getAsString());
            if (!day.isBefore(minDate) && !day.isAfter(maxDate)) {
                answer.add(goal(totals));
            }
        }
        return answer;
    }

    /**
     * Runs of consecutive days whose score reached the minimum: the day's goal for "goal" (a goal of
     * 0 is never reached), else the number given. "latest" orders the runs by their last day,
     * "longest" by length; the first n are returned.
     */
    private JsonElement streaks(Account account, String minScore, int n, String orderBy) {
        List<List<JsonObject>> runs = new ArrayList<>();
        List<JsonObject> run = null;
        LocalDate lastDay = null;
        for (JsonObject totals : allDayTotals(account)) {
            LocalDate day = LocalDate.parse(totals.get("userDate").getAsString());
            double score = totals.get("totalScore").getAsDouble();
            double goal = totals.get("activityGoal").getAsDouble();
            boolean reached = minScore.equals("goal") ? goal > 0 && score >= goal : score >= Double.parseDouble(minScore);
            if (!reached) {
                run = null;
                continue;
            }
            if (run == null || !day.equals(lastDay.plusDays(1))) {
                run = new ArrayList<>();
                runs.add(run);
            }
            run.add(goal(totals));
            lastDay = day;
        }
        Collections.reverse(runs);
        if ("longest".equals(orderBy)) {
            // A stable sort keeps the later of two equal runs first.
            Collections.sort(runs, new Comparator<List<JsonObject>>() {
                @Override
                public int compare(List<JsonObject> a, List<JsonObject> b) {
                    return b.size() - a.size();
                }
            });
        }
        JsonArray answer = new JsonArray();
        for (int i = 0; i < Math.min(n, runs.size()); i++) {
            JsonArray streak = new JsonArray();
            for (JsonObject day : runs.get(i)) {
                streak.add(day);
            }
            answer.add(streak);
        }
        return answer;
    }

    private double[] averages(Account account) {
        List<JsonObject> days = allDayTotals(account);
        double[] averages = new double[TOTALS.length];
        for (JsonObject totals : days) {
            for (int i = 0; i < TOTALS.length; i++) {
                averages[i] += totals.get(TOTALS[i]).getAsDouble() / days.size();
            }
        }
        return averages;
    }

    /**
     * Sums and daily averages over the days with data; the quantile is the share of users whose
     * daily average is at most this user's.
     */
    private JsonElement statistics(Account account) {
        List<JsonObject> days = allDayTotals(account);
        double[] averages = averages(account);
        List<double[]> everyone = new ArrayList<>();
        for (Account other : mAccounts.values()) {
            if (!allDayTotals(other).isEmpty()) {
                everyone.add(averages(other));
            }
        }
        JsonObject answer = new JsonObject();
        for (int i = 0; i < 4; i++) {
            double sum = 0;
            for (JsonObject totals : days) {
                sum += totals.get(TOTALS[i]).getAsDouble();
            }
            int below = 0;
            for (double[] other : everyone) {
                if (other[i] <= averages[i]) {
                    below++;
                }
            }
            answer.addProperty(TOTALS[i] + "__sum", sum);
            answer.addProperty(TOTALS[i] + "__avg", averages[i]);
            answer.addProperty(TOTALS[i] + "__avg__quantile", days.isEmpty() ? 0 : (double) below / everyone.size());
        }
        return answer;
    }

    /**
     * The n best days for score, distance, demicycles and active time.
     */
    private JsonElement records(Account account, int n) {
        JsonObject answer = new JsonObject();
        for (final String key : new String[]{"totalScore", "totalDistance", "totalDemicycles", "totalActiveTime"}) {
            List<JsonObject> days = allDayTotals(account);
            Collections.reverse(days);
            Collections.sort(days, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Double.compare(b.get(key).getAsDouble(), a.get(key).getAsDouble());
                }
            });
            JsonArray best = new JsonArray();
            for (int i = 0; i < Math.min(n, days.size()); i++) {
                JsonObject record = new JsonObject();
                record.add(key, days.get(i).get(key));
                record.add("userDate", days.get(i).get("userDate"));
                best.add(record);
            }
            answer.add(key, best);
        }
        return answer;
    }

    // Helpers

    private static String getString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static double getDouble(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    private static String lower(String email) {
        return email == null ? null : email.trim().toLowerCase();
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return values;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
