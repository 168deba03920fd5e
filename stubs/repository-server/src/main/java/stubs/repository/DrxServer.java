// Stand-in (see stubs/repository-server/run.sh and RepositoryServer): part of the program that answers for the repository servers.
package stubs.repository;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.repository.Repository.User;

/**
 * STAND-IN for the repository server's HTTP interface to "xt-" repositories, which the older adapter (adapter.drx,
 * DrxComms) talks to and which can't be had here. It serves an "xt-" copy of the sample repository (the data file
 * read again, with database id XT_DATABASE_ID, changed in memory apart from the ERS one) on 127.0.0.1: each request
 * is a POST, to any path, whose DRX-RequestType header names the transaction and whose UTF-8 body is the request
 * XML; the reply is the DRX XML DrxHandler computes. A request without a live session cookie (SESSION_COOKIE) is
 * challenged for Basic authentication; a user and password of the data file open a session, whose cookie the reply
 * sets. Locks belong to the session; CloseSession ends it and releases them. Requests are answered one at a time.
 * <p>
 * The port is the third argument of RepositoryServer, else the REPOSITORY_DRX_PORT environment variable, else
 * DEFAULT_PORT.
 */
final class DrxServer {

    static final int DEFAULT_PORT = 18080;
    /** The database id of the "xt-" copy, which the program's settings give its "xt-" repository. */
    static final String XT_DATABASE_ID = "xt51";
    /** The name of the session cookie, the one DrxServerContext reports. */
    static final String SESSION_COOKIE = "DOORSXT_SESSIONID";

    private final HttpServer http;
    private final Repository repo;
    private final DrxHandler handler;
    /** the user of each session, by session id */
    private final Map<String, User> sessions = new HashMap<>();

    private DrxServer(int port, Repository repo) throws IOException {
        this.repo = repo;
        this.handler = new DrxHandler(repo);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts serving the "xt-" copy of the data file on the port RepositoryServer's arguments or settings give. */
    static DrxServer start(String[] args, Path dataFile) throws Exception {
        String port = args.length > 2 ? args[2] : System.getenv("REPOSITORY_DRX_PORT");
        Repository copy = Repository.load(dataFile);
        copy.databaseId = XT_DATABASE_ID;
        DrxServer server = new DrxServer(port == null ? DEFAULT_PORT : Integer.parseInt(port), copy);
        System.out.println("repository-server: serving the xt- copy of " + dataFile + " on http://127.0.0.1:"
                + server.http.getAddress().getPort() + "/");
        return server;
    }

    void stop() {
        http.stop(0);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String sessionId = sessionCookie(exchange.getRequestHeaders().getFirst("Cookie"));
            User user = sessions.get(sessionId);
            if (user == null) {
                user = basicUser(exchange.getRequestHeaders().getFirst("Authorization"));
                if (user == null) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"xt repository\"");
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                sessionId = UUID.randomUUID().toString();
                sessions.put(sessionId, user);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/");
            }
            String transaction = exchange.getRequestHeaders().getFirst("DRX-RequestType");
            String reply;
            if ("CloseSession".equals(transaction)) {
                sessions.remove(sessionId);
                reply = handler.closeSession(sessionId);
            } else {
                reply = handler.handle(transaction, body, sessionId, user);
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    /** @return the session cookie's value, among the cookies the header carries (RFC 2109 or plain) */
    private static String sessionCookie(String header) {
        if (header != null) {
            for (String cookie : header.split("[;,]")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    /** @return the user whose name and password the Basic credentials give, or null */
    private User basicUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        User user = repo.users.get(credentials[0]);
        return user != null && credentials.length == 2 && user.password.equals(credentials[1]) ? user : null;
    }
}
