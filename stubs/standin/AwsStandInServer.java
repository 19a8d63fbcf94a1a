// Stand-in for the AWS services the game reaches through the AWS Android SDK 2.13.2 in us-east-1 (Cognito Identity,
// Cognito Sync, DynamoDB, S3, SNS) and for its Cognito developer-auth backend (auth.example, used by
// BoonAuthenticationProvider): one HTTPS server on 127.0.0.1:443 answering the SDK's wire formats from in-memory data.
// The test JVM maps the host names to 127.0.0.1 with stubs/hosts and trusts stubs/aws-standin.p12, whose key entry
// this server serves. S3 virtual-host buckets need a hosts line each: tests use the bucket "standin-bucket".
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One server per test JVM: {@link #start()} serves fresh, empty data; {@link #stop()} ends it. The static methods
 * below let a test seed and read that data.
 */
public final class AwsStandInServer {
    private static final Pattern SYNC_PATH =
            Pattern.compile("/identitypools/([^/]+)/identities/([^/]+)/datasets/([^/]+)(/records)?");
    private static final Pattern S3_HOST = Pattern.compile("(?:(.+)\\.)?s3[.-]([a-z0-9-]+\\.)?amazonaws\\.com");
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

    private static HttpsServer server;
    private static ExecutorService executor;

    // Auth backend: pool|login -> identity id; token -> identity id; identity_id values seen.
    private static final Map<String, String> identities = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final List<String> logins = new ArrayList<>();
    // Issued credentials: access key id -> {session token, identity id}.
    private static final Map<String, String[]> keys = new HashMap<>();
    // Cognito Sync: identity/dataset -> dataset; identity -> names marked merged.
    private static final Map<String, Dataset> datasets = new HashMap<>();
    private static final Map<String, Set<String>> merged = new HashMap<>();
    // DynamoDB: table -> hash key name; table -> hash key value (JSON) -> item.
    private static final Map<String, String> hashKeys = new HashMap<>();
    private static final Map<String, Map<String, JsonObject>> tables = new HashMap<>();
    // S3: bucket -> key -> object.
    private static final Map<String, Map<String, S3Obj>> buckets = new HashMap<>();
    // SNS: application ARN|token -> endpoint ARN; endpoint ARN -> messages published to it.
    private static final Map<String, String> endpoints = new HashMap<>();
    private static final Map<String, List<String>> messages = new HashMap<>();

    private static final class Rec {
        String value, by;
        long sync, modified, device;
    }

    private static final class Dataset {
        final Map<String, Rec> recs = new LinkedHashMap<>();
        long count, deletedAt;
        boolean exists;
        String by;
    }

    /** A service error, answered in the service's own format. */
    private static final class Fault extends Exception {
        final int status;
        final String code;

        Fault(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final class S3Obj {
        byte[] data;
        long modified;
    }

    /** Serves on 127.0.0.1:443 with the key in the trust store the JVM was given, all data empty. */
    public static synchronized void start() throws Exception {
        stop();
        for (Map<?, ?> m : new Map<?, ?>[] {identities, tokens, keys, datasets, merged, hashKeys, tables, buckets,
                endpoints, messages}) {
            m.clear();
        }
        logins.clear();
        String path = System.getProperty("javax.net.ssl.trustStore", "stubs/aws-standin.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", AwsStandInServer::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    // ---- Test API ----

    /** The identity_id values the auth backend was asked with, in order. */
    public static synchronized List<String> logins() {
        return new ArrayList<>(logins);
    }

    /** The live records of a Cognito Sync dataset (key -> value), empty if it does not exist. */
    public static synchronized Map<String, String> records(String identityId, String dataset) {
        Map<String, String> out = new LinkedHashMap<>();
        Dataset d = datasets.get(identityId + "/" + dataset);
        if (d != null) {
            d.recs.forEach((k, r) -> {
                if (r.value != null) {
                    out.put(k, r.value);
                }
            });
        }
        return out;
    }

    /** Changes (or, with a null value, removes) a record as another device's sync would. */
    public static synchronized void putRecord(String identityId, String dataset, String key, String value) {
        Dataset d = datasets.computeIfAbsent(identityId + "/" + dataset, k -> new Dataset());
        long now = System.currentTimeMillis();
        touch(d, "other-device");
        Rec r = d.recs.computeIfAbsent(key, k -> new Rec());
        r.value = value;
        r.sync = d.count;
        r.modified = r.device = now;
        r.by = d.by;
    }

    /** Marks a dataset of the identity as merged into it: ListRecords of its unmerged datasets names it until it is deleted. */
    public static synchronized void markMerged(String identityId, String dataset) {
        merged.computeIfAbsent(identityId, k -> new HashSet<>()).add(dataset);
    }

    /** Creates a DynamoDB table keyed by the named hash key; requests to other tables fail as real ones would. */
    public static synchronized void createTable(String table, String hashKey) {
        hashKeys.put(table, hashKey);
        tables.put(table, new LinkedHashMap<>());
    }

    /** Stores an item of string attributes (the hash key among them) in a created table. */
    public static synchronized void putItem(String table, Map<String, String> attributes) {
        JsonObject item = new JsonObject();
        attributes.forEach((k, v) -> item.add(k, attr("S", v)));
        tables.get(table).put(attr("S", attributes.get(hashKeys.get(table))).toString(), item);
    }

    /** The item with the string hash key value (attribute -> S or N value, other types as JSON), or null. */
    public static synchronized Map<String, String> item(String table, String hashValue) {
        JsonObject item = tables.get(table).get(attr("S", hashValue).toString());
        if (item == null) {
            return null;
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : item.entrySet()) {
            JsonObject v = e.getValue().getAsJsonObject();
            out.put(e.getKey(), v.has("S") ? v.get("S").getAsString()
                    : v.has("N") ? v.get("N").getAsString() : v.toString());
        }
        return out;
    }

    /** Puts an S3 object; HTTP dates carry whole seconds, so lastModified is kept to the second. */
    public static synchronized void putObject(String bucket, String key, String text, Date lastModified) {
        S3Obj o = new S3Obj();
        o.data = text.getBytes(StandardCharsets.UTF_8);
        o.modified = lastModified.getTime() / 1000 * 1000;
        buckets.computeIfAbsent(bucket, b -> new HashMap<>()).put(key, o);
    }

    /** The messages published to an SNS endpoint, in order. */
    public static synchronized List<String> messages(String endpointArn) {
        List<String> m = messages.get(endpointArn);
        return m == null ? new ArrayList<>() : new ArrayList<>(m);
    }

    // ---- Dispatch ----

    private static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        Matcher s3 = S3_HOST.matcher(host);
        String svc = s3.matches() ? "s3" : host.substring(0, host.indexOf('.') + 1);
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (AwsStandInServer.class) {
                if (host.equals("auth.example")) {
                    backend(ex);
                } else if (svc.equals("cognito-identity.")) {
                    identity(ex, json(body));
                } else {
                    String who = caller(ex);
                    if (who == null) {
                        error(ex, svc, 403, svc.equals("s3") ? "InvalidAccessKeyId" : svc.equals("sns.")
                                ? "InvalidClientTokenId" : "UnrecognizedClientException",
                                "The security token included in the request is invalid.");
                    } else if (svc.equals("cognito-sync.")) {
                        sync(ex, who, body);
                    } else if (svc.equals("dynamodb.")) {
                        dynamo(ex, json(body));
                    } else if (svc.equals("s3")) {
                        s3(ex, s3);
                    } else if (svc.equals("sns.")) {
                        sns(ex, form(new String(body, StandardCharsets.UTF_8)));
                    } else {
                        send(ex, 404, "text/plain", "No such host here: " + host);
                    }
                }
            }
        } catch (Fault f) {
            error(ex, svc, f.status, f.code, f.getMessage());
        } catch (Exception e) {
            error(ex, svc, 500, "InternalFailure", e.toString());
        }
    }

    /** The identity whose issued credentials signed the request (SigV4 or S3 SigV2 header), else null. */
    private static String caller(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return null;
        }
        // Only the access key id is taken from the Authorization header and matched with the
        // session token; the signature is never checked, unlike AWS, which rejects a request whose
        // SigV4 or SigV2 signature does not match the secret key.
        Matcher m = Pattern.compile("(?:Credential=|^AWS )([^/:,\\s]+)").matcher(auth);
        String[] key = m.find() ? keys.get(m.group(1)) : null;
        return key != null && key[0].equals(ex.getRequestHeaders().getFirst("x-amz-security-token")) ? key[1] : null;
    }

    // ---- Auth backend ----

    private static void backend(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String login = q.get("identity_id"), pool = q.get("identity_pool_id");
        if (login == null || pool == null) {
            send(ex, 400, "text/plain", "identity_id and identity_pool_id are required");
            return;
        }
        logins.add(login);
        String id = identities.get(pool + "|" + login);
        if (id == null) {
            id = pool.replaceFirst(":.*", "") + ":" + UUID.randomUUID();
            if (!"null".equals(login)) {
                identities.put(pool + "|" + login, id);
            }
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        JsonObject out = new JsonObject();
        out.addProperty("IdentityId", id);
        out.addProperty("Token", token);
        send(ex, 200, "application/json", out.toString());
    }

    // ---- Cognito Identity (JSON 1.1) ----

    private static void identity(HttpExchange ex, JsonObject in) throws Exception {
        String target = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target"));
        // Only GetCredentialsForIdentity is answered; real Cognito Identity also serves GetId,
        // GetOpenIdToken and its other operations, which all get UnknownOperationException here.
        if (!target.equals("AWSCognitoIdentityService.GetCredentialsForIdentity")) {
            throw new Fault(400, "UnknownOperationException", target);
        }
        String id = str(in, "IdentityId");
        String token = in.has("Logins") ? str(in.getAsJsonObject("Logins"), "cognito-identity.amazonaws.com") : null;
        if (id == null || token == null || !id.equals(tokens.get(token))) {
            throw new Fault(400, "NotAuthorizedException", "Invalid login token.");
        }
        String akid = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        String session = UUID.randomUUID().toString();
        keys.put(akid, new String[] {session, id});
        JsonObject creds = new JsonObject();
        creds.addProperty("AccessKeyId", akid);
        creds.addProperty("SecretKey", UUID.randomUUID().toString());
        creds.addProperty("SessionToken", session);
        creds.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
        JsonObject out = new JsonObject();
        out.addProperty("IdentityId", id);
        out.add("Credentials", creds);
        send(ex, 200, "application/x-amz-json-1.1", out.toString());
    }

    // ---- Cognito Sync (REST JSON) ----

    private static void sync(HttpExchange ex, String who, byte[] body) throws Exception {
        Matcher m = SYNC_PATH.matcher(ex.getRequestURI().getPath());
        String method = ex.getRequestMethod();
        if (!m.matches() || (m.group(4) != null) != method.equals("GET")) {
            throw new Fault(404, "UnknownOperationException", method + " " + ex.getRequestURI().getPath());
        }
        String id = m.group(2), name = m.group(3);
        if (!id.equals(who)) {
            throw new Fault(403, "NotAuthorizedException", "Access to identity " + id + " is forbidden");
        }
        Dataset d = datasets.get(id + "/" + name);
        boolean live = d != null && d.exists;
        JsonObject out = new JsonObject();
        if (method.equals("GET")) {
            String since = form(ex.getRequestURI().getRawQuery()).get("lastSyncCount");
            long last = since == null ? 0 : Long.parseLong(since);
            JsonArray recs = new JsonArray();
            if (live) {
                d.recs.forEach((k, r) -> {
                    if (r.sync > last) {
                        recs.add(record(k, r));
                    }
                });
            }
            JsonArray names = new JsonArray();
            Set<String> mergedNames = merged.getOrDefault(id, new HashSet<>());
            for (String n : mergedNames) {
                Dataset md = datasets.get(id + "/" + n);
                if (!mergedNames.contains(name) && md != null && md.exists) {
                    names.add(n);
                }
            }
            out.add("Records", recs);
            out.addProperty("Count", recs.size());
            out.addProperty("DatasetSyncCount", d == null ? 0 : d.count);
            out.addProperty("LastModifiedBy", d == null ? null : d.by);
            out.add("MergedDatasetNames", names);
            out.addProperty("DatasetExists", live);
            out.addProperty("DatasetDeletedAfterRequestedSyncCount", d != null && last > 0 && last <= d.deletedAt);
            out.addProperty("SyncSessionToken", UUID.randomUUID().toString());
        } else if (method.equals("POST")) {
            JsonArray patches = json(body).getAsJsonArray("RecordPatches");
            for (JsonElement e : patches) {
                JsonObject p = e.getAsJsonObject();
                Rec r = live ? d.recs.get(str(p, "Key")) : null;
                long current = r == null ? 0 : r.sync;
                if (p.get("SyncCount").getAsLong() != current) {
                    throw new Fault(409, "ResourceConflictException",
                            "Current SyncCount for: " + str(p, "Key") + " is: " + current);
                }
            }
            if (d == null) {
                d = new Dataset();
                datasets.put(id + "/" + name, d);
            }
            long now = System.currentTimeMillis();
            touch(d, who);
            JsonArray recs = new JsonArray();
            for (JsonElement e : patches) {
                JsonObject p = e.getAsJsonObject();
                Rec r = d.recs.computeIfAbsent(str(p, "Key"), k -> new Rec());
                r.value = "replace".equals(str(p, "Op")) ? str(p, "Value") : null;
                r.sync = d.count;
                r.modified = now;
                r.by = who;
                r.device = p.has("DeviceLastModifiedDate")
                        ? (long) (p.get("DeviceLastModifiedDate").getAsDouble() * 1000) : now;
                recs.add(record(str(p, "Key"), r));
            }
            out.add("Records", recs);
        } else if (method.equals("DELETE")) {
            if (!live) {
                throw new Fault(404, "ResourceNotFoundException", "Dataset not found: " + name);
            }
            JsonObject meta = new JsonObject();
            meta.addProperty("IdentityId", id);
            meta.addProperty("DatasetName", name);
            meta.addProperty("NumRecords", d.recs.size());
            out.add("Dataset", meta);
            d.exists = false;
            d.deletedAt = d.count;
            d.recs.clear();
            merged.getOrDefault(id, new HashSet<>()).remove(name);
        } else {
            throw new Fault(404, "UnknownOperationException", method);
        }
        send(ex, 200, "application/json", out.toString());
    }

    /** A write to a dataset: it exists again and its sync count moves on. */
    private static void touch(Dataset d, String by) {
        d.exists = true;
        d.count++;
        d.by = by;
    }

    private static JsonObject record(String key, Rec r) {
        JsonObject o = new JsonObject();
        o.addProperty("Key", key);
        o.addProperty("Value", r.value);
        o.addProperty("SyncCount", r.sync);
        o.addProperty("LastModifiedDate", secs(r.modified));
        o.addProperty("LastModifiedBy", r.by);
        o.addProperty("DeviceLastModifiedDate", secs(r.device));
        return o;
    }

    // ---- DynamoDB (JSON 1.0) ----

    private static void dynamo(HttpExchange ex, JsonObject in) throws Exception {
        String target = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target"));
        String op = target.substring(target.indexOf('.') + 1);
        JsonObject out = new JsonObject();
        if (op.equals("BatchGetItem")) {
            JsonObject responses = new JsonObject();
            for (Map.Entry<String, JsonElement> t : in.getAsJsonObject("RequestItems").entrySet()) {
                JsonArray items = new JsonArray();
                for (JsonElement k : t.getValue().getAsJsonObject().getAsJsonArray("Keys")) {
                    JsonObject item = table(t.getKey()).get(key(t.getKey(), k.getAsJsonObject()));
                    if (item != null) {
                        items.add(item);
                    }
                }
                responses.add(t.getKey(), items);
            }
            out.add("Responses", responses);
            out.add("UnprocessedKeys", new JsonObject());
            send(ex, 200, "application/x-amz-json-1.0", out.toString());
            return;
        }
        String name = String.valueOf(str(in, "TableName"));
        Map<String, JsonObject> table = table(name);
        JsonObject keyAttrs = in.getAsJsonObject("Key");
        String key = key(name, keyAttrs);
        // Conditions such as Expected or ConditionExpression are never read, so every write goes
        // through, where DynamoDB would refuse one whose condition fails.
        JsonObject old = table.get(key), now = old;
        if (op.equals("GetItem")) {
            if (old != null) {
                out.add("Item", old);
            }
        } else if (op.equals("DeleteItem")) {
            now = null;
        } else if (op.equals("UpdateItem")) {
            now = old == null ? keyAttrs.deepCopy() : old.deepCopy();
            JsonObject updates = in.has("AttributeUpdates") ? in.getAsJsonObject("AttributeUpdates") : new JsonObject();
            for (Map.Entry<String, JsonElement> u : updates.entrySet()) {
                JsonObject upd = u.getValue().getAsJsonObject();
                // Any action other than DELETE sets the attribute to Value, so ADD overwrites
                // rather than adding to a number or set as DynamoDB does, and DELETE drops the
                // whole attribute even where DynamoDB would remove only the listed set elements.
                if ("DELETE".equals(str(upd, "Action"))) {
                    now.remove(u.getKey());
                } else {
                    now.add(u.getKey(), upd.get("Value"));
                }
            }
        } else {
            // PutItem, Query, Scan and every other operation end here, while real DynamoDB serves
            // them.
            throw new Fault(400, "UnknownOperationException", target);
        }
        if (now == null) {
            table.remove(key);
        } else {
            table.put(key, now);
        }
        // Only ALL_NEW gives back Attributes; DynamoDB also answers ALL_OLD, UPDATED_OLD and
        // UPDATED_NEW, which return nothing here.
        if ("ALL_NEW".equals(str(in, "ReturnValues")) && now != null) {
            out.add("Attributes", now);
        }
        send(ex, 200, "application/x-amz-json-1.0", out.toString());
    }

    private static Map<String, JsonObject> table(String name) throws Fault {
        if (!tables.containsKey(name)) {
            throw new Fault(400, "ResourceNotFoundException", "Requested resource not found: Table: " + name);
        }
        return tables.get(name);
    }

    /** The table's storage key for a Key map: its hash key value, if the map is exactly that key. */
    private static String key(String table, JsonObject k) throws Fault {
        String hash = hashKeys.get(table);
        if (k == null || k.size() != 1 || !k.has(hash)) {
            throw new Fault(400, "ValidationException", "The provided key element does not match the schema");
        }
        return k.get(hash).toString();
    }

    private static JsonObject attr(String type, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(type, value);
        return o;
    }

    // ---- S3 (REST XML) ----

    private static void s3(HttpExchange ex, Matcher host) throws Exception {
        String path = ex.getRequestURI().getPath(), bucket = host.group(1), key = path.substring(1);
        if (bucket == null) {
            int slash = path.indexOf('/', 1);
            bucket = slash < 0 ? key : path.substring(1, slash);
            key = slash < 0 ? "" : path.substring(slash + 1);
        }
        Map<String, S3Obj> objects = buckets.get(bucket);
        S3Obj o = objects == null ? null : objects.get(key);
        if (objects == null) {
            throw new Fault(404, "NoSuchBucket", "The specified bucket does not exist");
        } else if (ex.getRequestMethod().equals("HEAD") && key.isEmpty()) {
            // HeadBucket: a client without an explicit region asks where the bucket lives.
            ex.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
            send(ex, 200, "application/xml", "");
        } else if (!ex.getRequestMethod().equals("GET") || key.isEmpty()) {
            throw new Fault(405, "MethodNotAllowed", "This stand-in serves GET of an object and HEAD of a bucket");
        } else if (o == null) {
            throw new Fault(404, "NoSuchKey", "The specified key does not exist.");
        } else {
            byte[] digest = MessageDigest.getInstance("MD5").digest(o.data);
            String md5 = String.format("%032x", new java.math.BigInteger(1, digest));
            ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
            ex.getResponseHeaders().set("Last-Modified",
                    HTTP_DATE.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(o.modified), ZoneOffset.UTC)));
            String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null && o.modified <= ZonedDateTime.parse(since, HTTP_DATE).toInstant().toEpochMilli()) {
                ex.sendResponseHeaders(304, -1);
                ex.close();
            } else {
                // Objects always go out as text/plain, where S3 returns the Content-Type the
                // object was stored with.
                send(ex, 200, "text/plain", o.data);
            }
        }
    }

    // ---- SNS (query API, XML answers) ----

    private static void sns(HttpExchange ex, Map<String, String> q) throws Exception {
        String action = String.valueOf(q.get("Action")), result;
        if (action.equals("CreatePlatformEndpoint")) {
            String app = q.get("PlatformApplicationArn"), token = q.get("Token");
            if (app == null || !app.matches("arn:aws:sns:[^:]+:\\d+:app/[^/]+/[^/]+")
                    || token == null || token.isEmpty()) {
                throw new Fault(400, "InvalidParameter", "Invalid parameter: PlatformApplicationArn or Token");
            }
            String arn = endpoints.computeIfAbsent(app + "|" + token,
                    k -> app.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID());
            messages.putIfAbsent(arn, new ArrayList<>());
            result = "<EndpointArn>" + esc(arn) + "</EndpointArn>";
        } else if (action.equals("Publish")) {
            // A TopicArn is accepted only if it names an endpoint made here, since topics do not
            // exist in this server; the Message is kept as sent, with MessageStructure ignored,
            // where SNS would pick the per-platform text out of a JSON body.
            String target = q.get("TargetArn") != null ? q.get("TargetArn") : q.get("TopicArn");
            if (target == null || !messages.containsKey(target)) {
                throw new Fault(404, "NotFound", "Endpoint does not exist");
            }
            messages.get(target).add(q.get("Message"));
            result = "<MessageId>" + UUID.randomUUID() + "</MessageId>";
        } else {
            throw new Fault(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
        }
        send(ex, 200, "text/xml", "<" + action + "Response xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><"
                + action + "Result>" + result + "</" + action + "Result><ResponseMetadata><RequestId>"
                + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>");
    }

    // ---- Helpers ----

    /** An error in the service's own format: S3 and SNS XML, JSON with __type elsewhere. */
    private static void error(HttpExchange ex, String svc, int status, String code, String message) throws IOException {
        if (svc.equals("s3")) {
            send(ex, status, "application/xml", "<Error><Code>" + code + "</Code><Message>" + esc(message)
                    + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>");
        } else if (svc.equals("sns.")) {
            send(ex, status, "text/xml", "<ErrorResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><Error>"
                    + "<Type>Sender</Type><Code>" + code + "</Code><Message>" + esc(message) + "</Message></Error>"
                    + "<RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
        } else {
            JsonObject o = new JsonObject();
            o.addProperty("__type", code);
            o.addProperty("message", message);
            send(ex, status, "application/x-amz-json-1.1", o.toString());
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The request id header is x-amzn-RequestId for every service here, S3 included, which on
        // AWS sends it as x-amz-request-id.
        ex.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        boolean none = body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, none ? -1 : body.length);
        if (!none) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private static JsonObject json(byte[] body) {
        return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    /** AWS JSON dates: epoch seconds as a plain decimal. */
    private static BigDecimal secs(long millis) {
        return BigDecimal.valueOf(millis, 3);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
