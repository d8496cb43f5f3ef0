// Stands in for the vendor's servers that the app talks to (app-config distribution, Editions config, asset packs,
// news feeds and articles, entitlements, list API, push registration, e-paper bookmarks and token refresh, the
// editions catalogue and downloads, the ad server, analytics collectors, the pages of URL tabs, OAuth2
// sign-in), serving from a content folder. See README.md, "stubs/".
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fi.iki.elonen.NanoHTTPD;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLServerSocketFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Answers the app's calls from {@code contentDir}. Text files there may hold {@code {{base}}}, replaced by this
 * server's own http URL. Entitlements are decided by {@code accounts.json}: a login token names an account, the
 * entitlements endpoint exchanges it for a JWT that this server signs (HS256, key made at start), and edition
 * downloads, the list API and the bookmarks accept only what that account holds.
 */
public class VendorServer extends NanoHTTPD {
    private static final int ACCESS_TOKEN_SECONDS = 60;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final String CATALOGUE_SQL = "CREATE TABLE issues (uuid TEXT, published_at TEXT, name TEXT, description TEXT, product_name TEXT, "
            + "org_tag TEXT, product_tag TEXT, is_available_free INTEGER, master_cover TEXT, metadata_version INTEGER, package_version INTEGER)";

    private final File content;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final byte[] jwtKey = new byte[32];
    private final Map<String, JsonObject> refreshedTokens = new ConcurrentHashMap<>();
    private final Map<String, byte[][]> editionKeys = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Map<String, JsonObject>>> lists = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> bookmarks = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> pushRegistrations = new ConcurrentHashMap<>();
    private final Map<String, List<JsonElement>> adUsers = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> analytics = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> oauthCodes = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> oauthRefreshTokens = new ConcurrentHashMap<>();
    /** This server's time ahead of the machine's, for the expiry of the tokens it signed. */
    private volatile long secondsPassed;
    /** The calls answered, in order, as "GET /appconfig If-None-Match 304" (the header named only when sent). */
    public final List<String> calls = java.util.Collections.synchronizedList(new ArrayList<>());
    /** The events of the app's HTTP analytics logger, as their form fields, in order of arrival. */
    public final List<JsonObject> analyticsEvents = new java.util.concurrent.CopyOnWriteArrayList<>();

    public VendorServer(int port, File contentDir) {
        this(port, contentDir, "http://127.0.0.1:" + port);
    }

    private VendorServer(int port, File contentDir, String base) {
        super("127.0.0.1", port);
        this.content = contentDir;
        this.base = base;
        random.nextBytes(jwtKey);
    }

    public String baseUrl() {
        return base;
    }

    /** Moves this server's clock on: the tokens it signed expire as they would when that much time has passed. */
    public void passTime(java.time.Duration duration) {
        secondsPassed += duration.getSeconds();
    }

    private long now() {
        return System.currentTimeMillis() / 1000 + secondsPassed;
    }

    /** A listener on {@code httpsPort} that shares this server's state, using the JVM's javax.net.ssl.keyStore. */
    public NanoHTTPD httpsListener(int httpsPort) {
        NanoHTTPD https = new NanoHTTPD("127.0.0.1", httpsPort) {
            @Override
            public Response serve(IHTTPSession session) {
                return VendorServer.this.serve(session);
            }
        };
        https.makeSecure((SSLServerSocketFactory) SSLServerSocketFactory.getDefault(), null);
        return https;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File dir = new File(args.length > 1 ? args[1] : "stubs/content");
        VendorServer server = new VendorServer(port, dir);
        server.start(SOCKET_READ_TIMEOUT, false);
        String httpsPort = System.getProperty("stubserver.httpsPort");
        if (httpsPort != null) {
            server.httpsListener(Integer.parseInt(httpsPort)).start(SOCKET_READ_TIMEOUT, false);
        }
        System.out.println("serving " + dir.getAbsolutePath() + " at " + server.baseUrl() + (httpsPort != null ? " and https port " + httpsPort : ""));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        try {
            response = route(session, session.getUri(), session.getMethod());
        } catch (Exception e) {
            response = json(Response.Status.INTERNAL_ERROR, error(e.toString()));
        }
        calls.add(session.getMethod() + " " + session.getUri() + (session.getHeaders().containsKey("if-none-match") ? " If-None-Match " : " ")
                + response.getStatus().getRequestStatus());
        return response;
    }

    private Response route(IHTTPSession s, String uri, Method method) throws Exception {
        String[] p = uri.substring(1).split("/");
        boolean get = method == Method.GET;
        if (uri.contains("..")) return json(Response.Status.NOT_FOUND, error("no such resource: " + uri));
        if (get && uri.equals("/appconfig")) return config(s, "appconfig");
        if (get && uri.equals("/config/v1")) return config(s, "editions-config");
        if (get && p[0].equals("assetpacks") && p.length >= 3) {
            return p[2].equals("manifest.json") && p.length == 3 ? manifest(p[1]) : file(new File(content, uri.substring(1)), s);
        }
        if (get && p[0].equals("web") && p.length == 2) return file(new File(content, uri.substring(1)), s);
        if (get && uri.startsWith("/news/feeds/")) return cached(s, feed(new File(content, uri.substring(1))), "application/json");
        if (get && uri.equals("/news/search")) return cached(s, search(param(s, "q")), "application/json");
        if (get && p.length == 3 && p[0].equals("news") && p[1].equals("articles")) return article(p[2], param(s, "content_hash"));
        if (get && p.length == 5 && p[0].equals("news") && p[1].equals("articles") && p[3].equals("assets")) {
            return file(new File(content, "news/articles/" + p[2] + "/" + p[4]), s);
        }
        // No diffs are kept: a diff request gets the whole catalogue, which the app takes in place of its own.
        if (get && (p.length == 3 || p.length == 5 && p[3].equals("diff")) && p[0].equals("editions") && p[1].equals("catalogs")) return catalogue(s, p[2]);
        if (get && p[0].equals("editions") && p.length == 3 && p[1].equals("covers")) return file(editionFile(p[2].replace(".png", ""), "cover.png"), s);
        if (get && p[0].equals("editions") && p.length == 3 && p[1].equals("issues")) return downloadInfo(s, p[2].replace(".json", ""));
        if (get && p[0].equals("editions") && p.length == 4 && p[1].equals("issues") && p[3].equals("issue.xml")) return file(editionFile(p[2], "issue.xml"), s);
        if (get && p[0].equals("editions") && p.length == 4 && p[1].equals("issues") && p[3].equals("archive")) return archive(p[2]);
        if (get && p[0].equals("editions") && p.length == 5 && p[1].equals("issues") && p[3].equals("pages") && p[4].endsWith(".png")) {
            return file(editionFile(p[2], "pages/" + p[4]), s);
        }
        if (method == Method.POST && uri.equals("/entitlements")) return entitlements(s);
        if (uri.equals("/oauth/authorize")) return authorize(s, method);
        if (method == Method.POST && uri.equals("/oauth/token")) return oauthToken(s);
        if (uri.equals("/lists") || uri.startsWith("/lists/")) return list(s, p, method);
        if (uri.equals("/bookmarks")) return bookmarks(s, method);
        if (method == Method.POST && uri.equals("/auth/v1/refreshtoken")) return refreshToken(s);
        if (method == Method.POST && uri.equals("/push/register")) return pushRegistration(s);
        if (method == Method.POST && uri.equals("/analytics-upload/v1/new-token")) return adUserToken();
        if (method == Method.POST && uri.equals("/analytics-upload/v2/events")) return adEvents(s);
        if (method == Method.POST && uri.equals("/analytics/events")) return analyticsEvent(s);
        if (get && p[0].equals("android") && p.length == 3 && p[1].equals("mraid")) return file(new File(content, "ads/mraid/" + p[2]), s);
        if (get && p[0].equals("slots") && p.length == 5 && p[4].equals("adselector.js")) return file(new File(content, "ads/slots/" + p[3] + "/adselector.js"), s);
        if (get && p[0].equals("ads") && p.length == 3 && p[1].equals("packages") && p[2].endsWith(".zip")) return adPackage(p[2].replace(".zip", ""));
        if (method == Method.POST && p[0].equals("analytics") && p.length == 2) return analyticsEvent(s, p[1]);
        return json(Response.Status.NOT_FOUND, error("no such resource: " + method + " " + uri));
    }

    // App config and Editions config: one file per bundle identifier, with ETag and If-None-Match.
    private Response config(IHTTPSession s, String folder) throws Exception {
        String bundle = param(s, "bundle_identifier");
        File file = new File(content, folder + "/" + bundle + ".json");
        if (bundle == null || bundle.contains("/") || !file.isFile()) return json(Response.Status.NOT_FOUND, error("unknown bundle_identifier " + bundle));
        return cached(s, text(file).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    // The richiefetch manifest: every file of the pack with its hash and size; file URLs default to the paths.
    private Response manifest(String pack) throws Exception {
        File root = new File(content, "assetpacks/" + pack);
        if (!root.isDirectory()) return json(Response.Status.NOT_FOUND, error("no asset pack " + pack));
        JsonArray files = new JsonArray();
        for (Map.Entry<String, File> entry : tree(root).entrySet()) {
            JsonObject file = new JsonObject();
            file.addProperty("path", entry.getKey());
            file.addProperty("hash", hash(Files.readAllBytes(entry.getValue().toPath())));
            file.addProperty("size", entry.getValue().length());
            files.add(file);
        }
        JsonObject manifest = new JsonObject();
        manifest.add("files", files);
        return json(Response.Status.OK, manifest);
    }

    // A feed file with each article's content hash and, where the feed leaves them out, the article's own fields.
    private byte[] feed(File file) throws Exception {
        if (!file.isFile()) return null;
        JsonObject feed = JsonParser.parseString(text(file)).getAsJsonObject();
        if (feed.has("articles")) {
            for (JsonElement item : feed.getAsJsonArray("articles")) completeFeedArticle(item.getAsJsonObject());
        }
        return GSON.toJson(feed).getBytes(StandardCharsets.UTF_8);
    }

    private void completeFeedArticle(JsonObject item) throws Exception {
        JsonObject article = item.has("publisher_id") ? articleJson(item.get("publisher_id").getAsString()) : null;
        if (article != null) {
            for (String key : new String[] {"title", "kicker", "headline_summary", "access_entitlements", "metered", "content_hash"}) {
                if (!item.has(key) && article.has(key)) item.add(key, article.get(key));
            }
        }
        if (item.has("children")) {
            for (JsonElement child : item.getAsJsonArray("children")) completeFeedArticle(child.getAsJsonObject());
        }
    }

    // A feed of the articles whose title or HTML holds the query.
    private byte[] search(String query) throws Exception {
        JsonArray found = new JsonArray();
        File[] ids = new File(content, "news/articles").listFiles(File::isDirectory);
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        if (ids != null && !q.isEmpty()) {
            java.util.Arrays.sort(ids);
            for (File dir : ids) {
                JsonObject article = articleJson(dir.getName());
                String title = article.has("title") ? article.get("title").getAsString() : "";
                String html = article.has("content_html_document") ? article.get("content_html_document").getAsString() : "";
                if ((title + "\n" + html).toLowerCase(Locale.ROOT).contains(q)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("publisher_id", dir.getName());
                    completeFeedArticle(item);
                    found.add(item);
                }
            }
        }
        JsonObject feed = new JsonObject();
        feed.add("articles", found);
        return GSON.toJson(feed).getBytes(StandardCharsets.UTF_8);
    }

    private Response article(String id, String contentHash) throws Exception {
        JsonObject article = articleJson(id);
        if (article == null) return json(Response.Status.NOT_FOUND, error("no article " + id));
        if (contentHash != null && !contentHash.equals(article.get("content_hash").getAsString())) {
            return json(Response.Status.NOT_FOUND, error("article " + id + " has no version " + contentHash));
        }
        return json(Response.Status.OK, article);
    }

    /** article.json, plus the id, the HTML of index.html, the other files as assets and a hash of all files. */
    private JsonObject articleJson(String id) throws Exception {
        File dir = new File(content, "news/articles/" + id);
        File meta = new File(dir, "article.json");
        if (id.contains("..") || !meta.isFile()) return null;
        JsonObject article = JsonParser.parseString(text(meta)).getAsJsonObject();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        JsonArray assets = new JsonArray();
        for (Map.Entry<String, File> entry : tree(dir).entrySet()) {
            digest.update(Files.readAllBytes(entry.getValue().toPath()));
            String name = entry.getKey();
            if (name.equals("index.html")) {
                article.addProperty("content_html_document", text(entry.getValue()));
            } else if (!name.equals("article.json") && !name.contains("/")) {
                JsonObject asset = new JsonObject();
                asset.addProperty("remote_url", base + "/news/articles/" + id + "/assets/" + name);
                asset.addProperty("local_name", name);
                assets.add(asset);
            }
        }
        article.addProperty("publisher_id", id);
        article.addProperty("content_hash", HexFormat.of().formatHex(digest.digest()).substring(0, 16));
        article.add("assets", assets);
        return article;
    }

    // The catalogue of an organisation: <org>.sqlite3 served as it is, else built from <org>/issues.json.
    private Response catalogue(IHTTPSession s, String name) throws Exception {
        String org = name.replaceAll("\\.(json|sqlite3)$", "");
        File asIs = new File(content, "editions/" + org + ".sqlite3");
        byte[] db;
        if (asIs.isFile()) {
            db = Files.readAllBytes(asIs.toPath());
        } else {
            List<JsonObject> issues = issues(org);
            if (issues == null) return json(Response.Status.NOT_FOUND, error("no organisation " + org));
            List<Object[]> rows = new ArrayList<>();
            for (JsonObject issue : issues) {
                String uuid = issue.get("uuid").getAsString();
                int[] size = pngSize(editionFile(uuid, "cover.png"));
                JsonObject cover = new JsonObject();
                cover.addProperty("width", size[0]);
                cover.addProperty("height", size[1]);
                cover.addProperty("url", base + "/editions/covers/" + uuid + ".png");
                rows.add(new Object[] {uuid, str(issue, "published_at"), str(issue, "name"), str(issue, "description"), str(issue, "product_name"), org,
                    str(issue, "product_tag"), issue.get("is_available_free").getAsBoolean() ? 1L : 0L, GSON.toJson(cover),
                    issue.get("metadata_version").getAsLong(), issue.get("package_version").getAsLong()});
            }
            db = SqliteFile.table("issues", CATALOGUE_SQL, rows);
        }
        return cached(s, db, "application/vnd.sqlite3");
    }

    /**
     * Download info of an edition: free ones for anyone; others need a JWT of this server whose entitlements hold
     * the edition's product (400 without a token, 401 for a token this server did not sign or that expired, 403
     * without the entitlement). The key of the encrypted archive comes only with this answer.
     */
    private Response downloadInfo(IHTTPSession s, String guid) throws Exception {
        JsonObject issue = issue(guid);
        if (issue == null) return json(Response.Status.NOT_FOUND, error("no edition " + guid));
        if (!issue.get("is_available_free").getAsBoolean()) {
            String token = bearer(s);
            if (token == null) return json(Response.Status.BAD_REQUEST, error("no token"));
            JsonObject claims = verifyJwt(token);
            if (claims == null) return json(Response.Status.UNAUTHORIZED, error("invalid or expired token"));
            String product = issue.get("org_tag").getAsString() + "/" + issue.get("product_tag").getAsString();
            if (!claims.has("entitlements") || !claims.getAsJsonArray("entitlements").contains(GSON.toJsonTree(product))) {
                return json(Response.Status.FORBIDDEN, error("no entitlement for " + product));
            }
        }
        byte[][] key = editionKey(guid);
        String variants = param(s, "accepted_variants");
        JsonObject info = new JsonObject();
        info.addProperty("archive_url", base + "/editions/issues/" + guid + "/archive");
        info.addProperty("metadata_url", base + "/editions/issues/" + guid + "/issue.xml");
        info.addProperty("variant_name", variants == null || variants.isEmpty() ? "phone" : variants.split(",")[0].trim());
        info.addProperty("metadata_version", issue.get("metadata_version").getAsInt());
        info.addProperty("package_version", issue.get("package_version").getAsInt());
        info.addProperty("key", HexFormat.of().formatHex(key[0]));
        info.addProperty("source_iv", HexFormat.of().formatHex(key[1]));
        return json(Response.Status.OK, info);
    }

    // The edition's files (all but issue.xml and cover.png) as a tar, AES-CBC encrypted with the edition's key.
    private Response archive(String guid) throws Exception {
        File dir = editionFile(guid, "");
        if (!dir.isDirectory()) return json(Response.Status.NOT_FOUND, error("no edition " + guid));
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(tar)) {
            for (Map.Entry<String, File> entry : tree(dir).entrySet()) {
                if (entry.getKey().equals("issue.xml") || entry.getKey().equals("cover.png")) continue;
                byte[] bytes = Files.readAllBytes(entry.getValue().toPath());
                TarArchiveEntry tarEntry = new TarArchiveEntry(entry.getKey());
                tarEntry.setSize(bytes.length);
                out.putArchiveEntry(tarEntry);
                out.write(bytes);
                out.closeArchiveEntry();
            }
        }
        byte[][] key = editionKey(guid);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key[0], "AES"), new IvParameterSpec(key[1]));
        return bytes(Response.Status.OK, "application/octet-stream", cipher.doFinal(tar.toByteArray()));
    }

    private byte[][] editionKey(String guid) {
        return editionKeys.computeIfAbsent(guid, g -> {
            byte[][] key = {new byte[16], new byte[16]};
            random.nextBytes(key[0]);
            random.nextBytes(key[1]);
            return key;
        });
    }

    /**
     * Exchanges a login token of accounts.json (or one this server refreshed, or a JWT it signed) for a signed JWT
     * with the account's sub, name and entitlements. No token: no entitlements (Play purchases in the body can't be
     * verified here). An unknown token: 401 with richie-logout.
     */
    private Response entitlements(IHTTPSession s) throws Exception {
        body(s);
        String token = bearer(s);
        JsonObject answer = new JsonObject();
        if (token == null) {
            answer.add("token", null);
            return json(Response.Status.OK, answer);
        }
        JsonObject account = account(token);
        JsonObject claims = account == null ? verifyJwt(token) : null;
        if (claims != null && claims.has("sub")) account = accountOfSubject(claims.get("sub").getAsString());
        if (account == null) {
            Response response = json(Response.Status.UNAUTHORIZED, error("unknown token"));
            response.addHeader("richie-logout", "1");
            return response;
        }
        answer.addProperty("token", signJwt(accountClaims(account, 3600)));
        return json(Response.Status.OK, answer);
    }

    /** The account's sub, name and entitlements, issued now and good for {@code seconds}. */
    private JsonObject accountClaims(JsonObject account, long seconds) {
        JsonObject claims = new JsonObject();
        claims.add("sub", account.get("sub"));
        claims.add("name", account.get("name"));
        claims.add("entitlements", account.get("entitlements"));
        long now = now();
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + seconds);
        return claims;
    }

    /**
     * The OAuth2 sign-in page (authorization code with PKCE, S256). GET shows a form for a login token of
     * accounts.json that carries the request's parameters; its POST sends the browser back to redirect_uri with a
     * one-time code, or shows the form again (401) for an unknown login token. Cancel goes back with access_denied.
     */
    private Response authorize(IHTTPSession s, Method method) throws Exception {
        Map<String, String> request = form(method == Method.POST ? body(s) : s.getQueryParameterString());
        if (!"code".equals(request.get("response_type")) || !"S256".equals(request.get("code_challenge_method"))
                || request.get("code_challenge") == null || request.get("client_id") == null || request.get("redirect_uri") == null) {
            return json(Response.Status.BAD_REQUEST, error("invalid_request"));
        }
        JsonObject account = method == Method.POST && request.get("login_token") != null ? account(request.get("login_token")) : null;
        if (account == null) {
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body><h1>Sign in</h1>");
            if (method == Method.POST) page.append("<p>Unknown login token.</p>");
            page.append("<form method=\"post\" action=\"/oauth/authorize\">");
            request.forEach((name, value) -> {
                if (!name.equals("login_token")) page.append("<input type=\"hidden\" name=\"").append(escape(name)).append("\" value=\"").append(escape(value)).append("\">");
            });
            String cancel = request.get("redirect_uri") + (request.get("redirect_uri").contains("?") ? "&" : "?") + "error=access_denied";
            page.append("<label>Login token <input name=\"login_token\"></label><button type=\"submit\">Sign in</button></form>")
                    .append("<a href=\"").append(escape(cancel)).append("\">Cancel</a></body></html>");
            byte[] html = page.toString().getBytes(StandardCharsets.UTF_8);
            return bytes(method == Method.POST ? Response.Status.UNAUTHORIZED : Response.Status.OK, "text/html", html);
        }
        String code = UUID.randomUUID().toString();
        JsonObject grant = new JsonObject();
        for (String key : new String[] {"code_challenge", "client_id", "redirect_uri", "nonce"}) grant.addProperty(key, request.get(key));
        grant.add("account", account);
        oauthCodes.put(code, grant);
        String redirect = request.get("redirect_uri");
        Response response = newFixedLengthResponse(Response.Status.FOUND, "text/plain", "");
        response.addHeader("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        return response;
    }

    /**
     * The OAuth2 token endpoint. authorization_code: the code is good once, for its client and redirect_uri, and
     * only with the verifier whose S256 is the code's challenge. refresh_token: a refresh token of this server for
     * its client. Tokens are JWTs of this server: the access token carries the account's entitlements and lives
     * {@link #ACCESS_TOKEN_SECONDS} (the app refreshes a minute before expiry, so each use refreshes), the ID token
     * the name and the request's nonce.
     */
    private Response oauthToken(IHTTPSession s) throws Exception {
        Map<String, String> request = form(body(s));
        String grantType = String.valueOf(request.get("grant_type"));
        JsonObject grant = switch (grantType) {
            case "authorization_code" -> request.get("code") == null ? null : oauthCodes.remove(request.get("code"));
            case "refresh_token" -> request.get("refresh_token") == null ? null : oauthRefreshTokens.get(request.get("refresh_token"));
            default -> null;
        };
        boolean valid = grant != null && grant.get("client_id").getAsString().equals(request.get("client_id"));
        if (valid && grantType.equals("authorization_code")) {
            String verifier = request.get("code_verifier");
            String challenge = verifier == null ? null : Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            valid = grant.get("redirect_uri").getAsString().equals(request.get("redirect_uri")) && grant.get("code_challenge").getAsString().equals(challenge);
        }
        if (!valid) return json(Response.Status.BAD_REQUEST, error("invalid_grant"));
        JsonObject account = grant.getAsJsonObject("account");
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", signJwt(accountClaims(account, ACCESS_TOKEN_SECONDS)));
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", ACCESS_TOKEN_SECONDS);
        JsonObject id = accountClaims(account, 3600);
        id.remove("entitlements");
        id.addProperty("aud", request.get("client_id"));
        if (grant.has("nonce") && !grant.get("nonce").isJsonNull()) id.add("nonce", grant.get("nonce"));
        answer.addProperty("id_token", signJwt(id));
        if (grantType.equals("authorization_code")) {
            String refreshToken = UUID.randomUUID().toString();
            grant.remove("nonce");
            oauthRefreshTokens.put(refreshToken, grant);
            answer.addProperty("refresh_token", refreshToken);
        }
        // The token answer carries no Cache-Control: no-store header, which OAuth2 asks token
        // endpoints to send.
        return json(Response.Status.OK, answer);
    }

    // The list API, per JWT subject: GET all lists, PUT and DELETE <list>/<item>.
    private Response list(IHTTPSession s, String[] p, Method method) throws Exception {
        String token = bearer(s);
        JsonObject claims = token == null ? null : verifyJwt(token);
        if (claims == null || !claims.has("sub")) return json(Response.Status.UNAUTHORIZED, error("a token with a subject is needed"));
        Map<String, Map<String, JsonObject>> userLists = lists.computeIfAbsent(claims.get("sub").getAsString(), k -> new ConcurrentHashMap<>());
        if (method == Method.GET && p.length == 1) {
            JsonObject data = new JsonObject();
            userLists.forEach((listId, items) -> {
                JsonArray array = new JsonArray();
                items.values().forEach(array::add);
                data.add(listId, array);
            });
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            return json(Response.Status.OK, answer);
        }
        if (p.length != 3) return json(Response.Status.NOT_FOUND, error("no such list resource"));
        if (method == Method.PUT) {
            String body = body(s);
            JsonObject item = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            item.addProperty("id", p[2]);
            userLists.computeIfAbsent(p[1], k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>())).put(p[2], item);
            return json(Response.Status.OK, item);
        }
        if (method == Method.DELETE) {
            Map<String, JsonObject> items = userLists.get(p[1]);
            if (items == null || items.remove(p[2]) == null) return json(Response.Status.NOT_FOUND, error("no item " + p[2]));
            return json(Response.Status.OK, new JsonObject());
        }
        return json(Response.Status.METHOD_NOT_ALLOWED, error(method + " not allowed"));
    }

    // E-paper page bookmarks per account (a login token, a token this server refreshed or a JWT of it that has not expired):
    // GET with ETag, POST one (answered with the page's image as its thumbnail), DELETE {"deletions"}.
    private Response bookmarks(IHTTPSession s, Method method) throws Exception {
        String token = bearer(s);
        JsonObject claims = token == null ? null : verifyJwt(token);
        JsonObject account = claims != null && claims.has("sub") ? claims : token == null ? null : account(token);
        if (account == null) return json(Response.Status.FORBIDDEN, error("unknown token"));
        List<JsonObject> list = bookmarks.computeIfAbsent(account.get("sub").getAsString(), k -> new ArrayList<>());
        synchronized (list) {
            if (method == Method.POST) {
                JsonObject bookmark = JsonParser.parseString(body(s)).getAsJsonObject();
                bookmark.addProperty("thumbnail_url", base + "/editions/issues/" + bookmark.get("issue_uuid").getAsString() + "/pages/"
                        + bookmark.get("page_number").getAsInt() + ".png");
                list.removeIf(b -> sameBookmark(b, bookmark));
                list.add(0, bookmark);
            } else if (method == Method.DELETE) {
                for (JsonElement deletion : JsonParser.parseString(body(s)).getAsJsonObject().getAsJsonArray("deletions")) {
                    list.removeIf(b -> sameBookmark(b, deletion.getAsJsonObject()));
                }
            } else if (method != Method.GET) {
                return json(Response.Status.METHOD_NOT_ALLOWED, error(method + " not allowed"));
            }
            JsonObject answer = new JsonObject();
            answer.add("bookmarks", GSON.toJsonTree(list));
            return cached(s, GSON.toJson(answer).getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private static boolean sameBookmark(JsonObject a, JsonObject b) {
        return a.get("issue_uuid").equals(b.get("issue_uuid")) && a.get("page_number").getAsInt() == b.get("page_number").getAsInt();
    }

    // A new legacy token for a known one or a JWT that this server signed, expired or not (Authorization: <token>);
    // the old one stays valid.
    private Response refreshToken(IHTTPSession s) throws Exception {
        body(s);
        String token = bearer(s);
        JsonObject claims = token == null ? null : signedJwtClaims(token);
        JsonObject account = claims != null && claims.has("sub") ? claims : token == null ? null : account(token);
        if (account == null) return json(Response.Status.FORBIDDEN, error("unknown token"));
        String refreshed = UUID.randomUUID().toString();
        refreshedTokens.put(refreshed, account);
        JsonObject answer = new JsonObject();
        answer.addProperty("refreshed_token", refreshed);
        return json(Response.Status.OK, answer);
    }

    // Push registrations by Firebase token; an empty topic list deregisters.
    private Response pushRegistration(IHTTPSession s) throws Exception {
        JsonObject registration = JsonParser.parseString(body(s)).getAsJsonObject();
        if (!registration.has("firebase_registration_id") || !registration.has("app_id")) {
            return json(Response.Status.BAD_REQUEST, error("app_id and firebase_registration_id are needed"));
        }
        String id = registration.get("firebase_registration_id").getAsString();
        JsonArray topics = registration.has("topics") ? registration.getAsJsonArray("topics") : new JsonArray();
        if (topics.isEmpty()) {
            pushRegistrations.remove(id);
        } else {
            pushRegistrations.put(id, registration);
        }
        JsonObject answer = new JsonObject();
        answer.add("topics", topics);
        return json(Response.Status.OK, answer);
    }

    private Response adUserToken() {
        String token = UUID.randomUUID().toString();
        adUsers.put(token, java.util.Collections.synchronizedList(new ArrayList<>()));
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        return json(Response.Status.OK, answer);
    }

    // Ad analytics {"events": [...]}: kept per user token that this server gave out; others are rejected.
    private Response adEvents(IHTTPSession s) throws Exception {
        JsonElement body = JsonParser.parseString(body(s));
        if (!body.isJsonObject() || !body.getAsJsonObject().has("events")) return json(Response.Status.BAD_REQUEST, error("no events"));
        int accepted = 0;
        int rejected = 0;
        for (JsonElement event : body.getAsJsonObject().getAsJsonArray("events")) {
            JsonElement token = event.getAsJsonObject().get("richieUserToken");
            List<JsonElement> events = token == null ? null : adUsers.get(token.getAsString());
            if (events != null) {
                events.add(event);
                accepted++;
            } else {
                rejected++;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("accepted", accepted);
        answer.addProperty("rejected", rejected);
        return json(Response.Status.OK, answer);
    }

    // An ad package: the files of ads/packages/<id>/ as a zip, with index.html at its root.
    private Response adPackage(String id) throws Exception {
        File dir = new File(content, "ads/packages/" + id);
        if (!new File(dir, "index.html").isFile()) return json(Response.Status.NOT_FOUND, error("no ad package " + id));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            for (Map.Entry<String, File> entry : tree(dir).entrySet()) {
                out.putNextEntry(new java.util.zip.ZipEntry(entry.getKey()));
                out.write(Files.readAllBytes(entry.getValue().toPath()));
                out.closeEntry();
            }
        }
        return bytes(Response.Status.OK, "application/zip", zip.toByteArray());
    }

    // An analytics collector: each JSON object posted to analytics/<stream> is kept in that stream.
    private Response analyticsEvent(IHTTPSession s, String stream) throws Exception {
        JsonElement event;
        try {
            event = JsonParser.parseString(body(s));
        } catch (RuntimeException e) {
            event = null;
        }
        if (event == null || !event.isJsonObject()) return json(Response.Status.BAD_REQUEST, error("an event is a JSON object"));
        analytics.computeIfAbsent(stream, k -> java.util.Collections.synchronizedList(new ArrayList<>())).add(event.getAsJsonObject());
        return json(Response.Status.OK, new JsonObject());
    }

    // An event of the app's HTTP analytics logger (analytics_configuration): its form fields, kept in order of arrival.
    private Response analyticsEvent(IHTTPSession s) throws Exception {
        JsonObject event = new JsonObject();
        form(body(s)).forEach(event::addProperty);
        if (!event.has("event")) return json(Response.Status.BAD_REQUEST, error("an event name is needed"));
        analyticsEvents.add(event);
        return json(Response.Status.OK, event);
    }

    private JsonObject account(String token) throws IOException {
        JsonObject refreshed = refreshedTokens.get(token);
        if (refreshed != null) return refreshed;
        File file = new File(content, "accounts.json");
        if (!file.isFile()) return null;
        for (JsonElement account : JsonParser.parseString(text(file)).getAsJsonObject().getAsJsonArray("accounts")) {
            if (account.getAsJsonObject().get("login_token").getAsString().equals(token)) return account.getAsJsonObject();
        }
        return null;
    }

    private JsonObject accountOfSubject(String sub) throws IOException {
        File file = new File(content, "accounts.json");
        if (!file.isFile()) return null;
        for (JsonElement account : JsonParser.parseString(text(file)).getAsJsonObject().getAsJsonArray("accounts")) {
            if (account.getAsJsonObject().get("sub").getAsString().equals(sub)) return account.getAsJsonObject();
        }
        return null;
    }

    private String signJwt(JsonObject claims) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + b64.encodeToString(hmac(unsigned));
    }

    /** The claims of a JWT that this server signed and that has not expired, else null. */
    private JsonObject verifyJwt(String jwt) throws Exception {
        JsonObject claims = signedJwtClaims(jwt);
        if (claims != null && claims.has("exp") && claims.get("exp").getAsLong() < now()) return null;
        return claims;
    }

    /** The claims of a JWT that this server signed, else null. */
    private JsonObject signedJwtClaims(String jwt) throws Exception {
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) return null;
        byte[] signature;
        try {
            signature = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!MessageDigest.isEqual(signature, hmac(parts[0] + "." + parts[1]))) return null;
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private byte[] hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private List<JsonObject> issues(String org) throws IOException {
        File file = new File(content, "editions/" + org + "/issues.json");
        if (org.contains("..") || !file.isFile()) return null;
        List<JsonObject> issues = new ArrayList<>();
        for (JsonElement issue : JsonParser.parseString(text(file)).getAsJsonArray()) {
            issue.getAsJsonObject().addProperty("org_tag", org);
            issues.add(issue.getAsJsonObject());
        }
        return issues;
    }

    private JsonObject issue(String guid) throws IOException {
        File[] orgs = new File(content, "editions").listFiles(File::isDirectory);
        if (orgs == null) return null;
        for (File org : orgs) {
            List<JsonObject> issues = issues(org.getName());
            if (issues == null) continue;
            for (JsonObject issue : issues) {
                if (issue.get("uuid").getAsString().equalsIgnoreCase(guid)) return issue;
            }
        }
        return null;
    }

    /** A file of an edition: editions/<org>/<uuid>/<name>. */
    private File editionFile(String guid, String name) throws IOException {
        JsonObject issue = issue(guid);
        return issue == null ? new File(content, "editions/none") : new File(content, "editions/" + issue.get("org_tag").getAsString() + "/" + issue.get("uuid").getAsString() + "/" + name);
    }

    private static int[] pngSize(File png) throws IOException {
        if (!png.isFile()) return new int[] {0, 0};
        byte[] b = Files.readAllBytes(png.toPath());
        return new int[] {java.nio.ByteBuffer.wrap(b, 16, 4).getInt(), java.nio.ByteBuffer.wrap(b, 20, 4).getInt()};
    }

    /** The files under {@code root} by their relative paths, sorted. */
    private static Map<String, File> tree(File root) {
        Map<String, File> files = new TreeMap<>();
        walk(root, "", files);
        return files;
    }

    private static void walk(File dir, String prefix, Map<String, File> files) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                walk(child, prefix + child.getName() + "/", files);
            } else {
                files.put(prefix + child.getName(), child);
            }
        }
    }

    private Response file(File file, IHTTPSession s) throws Exception {
        if (file.getPath().contains("..") || !file.isFile()) return json(Response.Status.NOT_FOUND, error("no file " + s.getUri()));
        String name = file.getName();
        String mime = name.endsWith(".html") ? "text/html" : name.endsWith(".js") ? "application/javascript"
                : name.endsWith(".json") ? "application/json" : name.endsWith(".css") ? "text/css" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".xml") ? "application/xml" : "application/octet-stream";
        boolean isText = !mime.equals("image/png") && !mime.equals("application/octet-stream");
        return cached(s, isText ? text(file).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file.toPath()), mime);
    }

    /** 200 with an ETag made from the body, or 304 when If-None-Match names it; 404 for no body. */
    private Response cached(IHTTPSession s, byte[] body, String mime) throws Exception {
        if (body == null) return json(Response.Status.NOT_FOUND, error("no such resource: " + s.getUri()));
        String etag = "\"" + hash(body) + "\"";
        // Only an If-None-Match that is exactly this one quoted tag gives 304. A list of tags, a
        // weak W/ tag or * counts as no match here, though HTTP lets each of them match.
        if (etag.equals(s.getHeaders().get("if-none-match"))) {
            Response notModified = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
            notModified.addHeader("ETag", etag);
            return notModified;
        }
        Response response = bytes(Response.Status.OK, mime, body);
        response.addHeader("ETag", etag);
        return response;
    }

    private String text(File file) throws IOException {
        return Files.readString(file.toPath()).replace("{{base}}", base);
    }

    private static String hash(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String bearer(IHTTPSession s) {
        String header = s.getHeaders().get("authorization");
        if (header == null || header.isBlank()) return null;
        String token = header.startsWith("Bearer ") ? header.substring(7).trim() : header.trim();
        // The app's scheme for a token that the refresh endpoint gave.
        return token.startsWith("MaggioBearer ") ? token.substring(13).trim() : token;
    }

    private static String param(IHTTPSession s, String name) {
        List<String> values = s.getParameters().get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The fields of a form body or query string ("a=1&b=2", URL-encoded): the first value of each. */
    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        decodeParameters(encoded).forEach((name, values) -> fields.put(name, values.isEmpty() ? "" : values.get(0)));
        return fields;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String body(IHTTPSession s) throws IOException {
        String length = s.getHeaders().get("content-length");
        if (length == null) return "";
        return new String(s.getInputStream().readNBytes(Integer.parseInt(length)), StandardCharsets.UTF_8);
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static Response json(Response.Status status, JsonElement body) {
        return bytes(status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Response bytes(Response.Status status, String mime, byte[] body) {
        return newFixedLengthResponse(status, mime, new java.io.ByteArrayInputStream(body), body.length);
    }
}
