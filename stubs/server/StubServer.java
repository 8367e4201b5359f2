/*
 * Stand-in server for the hosts the app names, none of which can be reached from here: Sina's sign-in
 * (login.sina.com.cn), Weibo (weibo.com), the author's WordPress blog (www.blog.example) and the
 * author's site (www.site.example), which serves the update info. stubs/hosts maps those names to
 * 127.0.0.1, where this listens on port 80 and answers each host's routes that the app calls. The blog
 * is served over HTTPS on port 443 with the certificate in stubs/blog.p12 (which the tests trust);
 * over plain HTTP it only redirects there. Sign-in knows only the one account the app carries; Weibo
 * posts and blog posts are kept in memory and listed at http://weibo.com/ and https://www.blog.example/.
 *
 * Start it from the project root (ports 80 and 443 need root): java stubs/server/StubServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final String USER = "your_username", PASSWORD = "your_password";
    static final String BLOG_COOKIE = "wordpress_logged_in_5d41402abc4b2a76", BLOG_ADMIN_COOKIE = "wordpress_sec_5d41402abc4b2a76";

    static KeyPair key;
    static final Map<String, String> sinaNonces = new ConcurrentHashMap<>();   // nonce -> servertime
    static final Map<String, String> blogNonces = new ConcurrentHashMap<>();   // _wpnonce -> post_ID
    static final Set<String> weiboSessions = ConcurrentHashMap.newKeySet(), blogSessions = ConcurrentHashMap.newKeySet();
    static final List<String> weiboPosts = new CopyOnWriteArrayList<>(), blogPosts = new CopyOnWriteArrayList<>();
    static final AtomicInteger postIds = new AtomicInteger(100);

    public static void main(String[] args) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        key = generator.generateKeyPair();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream("stubs/blog.p12"), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", StubServer::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        System.out.println("stand-in server on 127.0.0.1:80 and :443");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
            Map<String, String> body = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            Map<String, String> cookies = cookies(ex.getRequestHeaders().get("Cookie"));
            if (host.equals("www.blog.example") && !(ex instanceof HttpsExchange)) {
                ex.getResponseHeaders().add("Location", "https://" + host + ex.getRequestURI());
                reply(ex, 301, "Moved Permanently");
                return;
            }
            switch (host + ex.getRequestURI().getPath()) {
                case "www.site.example/update.json":
                    reply(ex, 200, Files.readString(Path.of("stubs", "update.json")));
                    break;
                case "login.sina.com.cn/sso/prelogin.php":
                    prelogin(ex);
                    break;
                case "login.sina.com.cn/sso/login.php":
                    sinaLogin(ex, body);
                    break;
                case "weibo.com/ajaxlogin.php":
                    if (weiboSessions.contains(cookies.getOrDefault("SUB", ""))) {
                        ex.getResponseHeaders().add("Set-Cookie", "SUB=" + cookies.get("SUB") + "; path=/");
                        reply(ex, 200, "{\"result\":true,\"userinfo\":{\"uniqueid\":\"1850000001\",\"userid\":\"" + USER + "\"}}");
                    } else {
                        reply(ex, 200, "{\"result\":false,\"errno\":\"4049\",\"reason\":\"\"}");
                    }
                    break;
                case "weibo.com/aj/mblog/add":
                    if (weiboSessions.contains(cookies.getOrDefault("SUB", "")) && body.containsKey("text")) {
                        weiboPosts.add(body.get("text"));
                        reply(ex, 200, "{\"code\":\"100000\",\"msg\":\"\",\"data\":{}}");
                    } else {
                        reply(ex, 200, "{\"code\":\"100002\",\"msg\":\"请先登录\",\"data\":{}}");
                    }
                    break;
                case "weibo.com/":
                    reply(ex, 200, page("微博", weiboPosts));
                    break;
                case "www.blog.example/wp-login.php":
                    if (USER.equals(body.get("log")) && PASSWORD.equals(body.get("pwd"))) {
                        String session = token();
                        blogSessions.add(session);
                        ex.getResponseHeaders().add("Set-Cookie", BLOG_ADMIN_COOKIE + "=" + session + "; path=/wp-admin; secure; HttpOnly");
                        ex.getResponseHeaders().add("Set-Cookie", BLOG_COOKIE + "=" + session + "; path=/; HttpOnly");
                        // Answers a good login with 200 and the dashboard page. WordPress's
                        // wp-login.php redirects to the dashboard instead.
                        reply(ex, 200, "<html><head><title>仪表盘 ‹ Example Blog</title></head><body></body></html>");
                    } else {
                        reply(ex, 200, "<html><head><title>登录 ‹ Example Blog</title></head><body>用户名或密码不正确</body></html>");
                    }
                    break;
                case "www.blog.example/wp-admin/post-new.php":
                    if (blogSessions.contains(cookies.getOrDefault(BLOG_ADMIN_COOKIE, ""))) {
                        String nonce = token().substring(0, 10), id = String.valueOf(postIds.incrementAndGet());
                        blogNonces.put(nonce, id);
                        reply(ex, 200, "<html><head><title>添加说说 ‹ Example Blog</title></head><body><form id=\"post\" method=\"post\" action=\"post.php\">"
                                + "<input type=\"hidden\" id=\"_wpnonce\" name=\"_wpnonce\" value=\"" + nonce + "\">"
                                + "<input type=\"hidden\" id=\"post_ID\" name=\"post_ID\" value=\"" + id + "\"></form></body></html>");
                    } else {
                        reply(ex, 200, "<html><head><title>登录 ‹ Example Blog</title></head><body><form id=\"loginform\"></form></body></html>");
                    }
                    break;
                case "www.blog.example/wp-admin/post.php":
                    // Removing the nonce makes each _wpnonce good for one post only. WordPress
                    // nonces can be used again until they expire.
                    String id = blogNonces.remove(body.getOrDefault("_wpnonce", ""));
                    if (blogSessions.contains(cookies.getOrDefault(BLOG_ADMIN_COOKIE, "")) && id != null && id.equals(body.get("post_ID"))) {
                        blogPosts.add(body.getOrDefault("content", ""));
                        // Answers a saved post with 200. WordPress's post.php redirects after
                        // saving.
                        reply(ex, 200, "<html><head><title>编辑说说 ‹ Example Blog</title></head><body>说说已发布</body></html>");
                    } else {
                        reply(ex, 403, "<html><head><title>WordPress › 错误</title></head><body>您确定要这样做吗？</body></html>");
                    }
                    break;
                case "www.blog.example/":
                    reply(ex, 200, page("Example Blog", blogPosts));
                    break;
                default:
                    reply(ex, 404, "Not Found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "Internal Server Error");
        }
    }

    /** servertime, a one-time nonce and this server's own RSA modulus, for the client to encrypt the password. */
    static void prelogin(HttpExchange ex) throws IOException {
        String servertime = String.valueOf(System.currentTimeMillis() / 1000), nonce = token().substring(0, 6).toUpperCase();
        sinaNonces.put(nonce, servertime);
        String pubkey = ((RSAPublicKey) key.getPublic()).getModulus().toString(16);
        reply(ex, 200, "{\"retcode\":0,\"servertime\":" + servertime + ",\"pcid\":\"\",\"nonce\":\"" + nonce
                + "\",\"pubkey\":\"" + pubkey + "\",\"rsakv\":\"1330428213\",\"exectime\":1}");
    }

    /** servertime and nonce as prelogin gave them; su is the Base64 of the URL-encoded user name; sp decrypts to servertime \t nonce \n password. */
    static void sinaLogin(HttpExchange ex, Map<String, String> body) throws IOException {
        String nonce = body.getOrDefault("nonce", ""), servertime = sinaNonces.remove(nonce);
        String user = URLDecoder.decode(new String(Base64.getMimeDecoder().decode(body.getOrDefault("su", "")), UTF_8), UTF_8);
        if (servertime != null && servertime.equals(body.get("servertime")) && USER.equals(user) && (servertime + "\t" + nonce + "\n" + PASSWORD).equals(decrypt(body.get("sp")))) {
            String session = token();
            weiboSessions.add(session);
            ex.getResponseHeaders().add("Set-Cookie", "SUB=" + session + "; path=/");
            reply(ex, 200, "<html><script>var r={\"retcode\":0};location.replace('http://weibo.com/ajaxlogin.php?framelogin=1&ticket=" + session + "');</script></html>");
        } else {
            reply(ex, 200, "<html><script>var r={\"retcode\":101};location.replace('http://weibo.com/ajaxlogin.php?framelogin=1&retcode=101');</script></html>");
        }
    }

    /** RSA with PKCS#1 v1.5 padding (00 02, non-zero padding, 00, message); null where sp is not such. */
    static String decrypt(String sp) {
        if (sp == null || !sp.matches("[0-9a-fA-F]+")) return null;
        RSAPrivateKey privateKey = (RSAPrivateKey) key.getPrivate();
        byte[] em = new BigInteger(sp, 16).modPow(privateKey.getPrivateExponent(), privateKey.getModulus()).toByteArray();
        int end = 1;
        while (end < em.length && em[end] != 0) end++;
        if (em[0] != 2 || end < 9 || end >= em.length) return null;
        return new String(em, end + 1, em.length - end - 1, UTF_8);
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return map;
    }

    /** As PHP reads Cookie headers: split on ';', leading blanks dropped, name up to the first '=', the first of a name wins. */
    static Map<String, String> cookies(List<String> headers) {
        Map<String, String> map = new HashMap<>();
        if (headers == null) return map;
        for (String pair : String.join(";", headers).split(";")) {
            pair = pair.stripLeading();
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // Unlike PHP, dots and spaces in cookie names are kept as they are, not turned into
            // underscores.
            map.putIfAbsent(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return map;
    }

    static String page(String title, List<String> posts) {
        StringBuilder html = new StringBuilder("<html><head><title>" + title + "</title></head><body>");
        for (String post : posts) html.append("<p>").append(post.replace("&", "&amp;").replace("<", "&lt;")).append("</p>");
        return html.append("</body></html>").toString();
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", (body.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
