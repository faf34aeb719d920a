// Stand-in for the app's PHP web server, which this project does not have: a small working
// replacement on the JDK's own HTTP server, with real accounts, passwords and tokens kept in memory.
// Its data is the plain files beside it: accounts.txt, colors.txt, support.html, nodzu.txt and
// nodzu/. Start it alone from the project's folder with `java stubs/ServerStub.java [port]`.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerStub
{
    public static final int PORT = 8765;
    static final Path DATA = Paths.get("stubs");

    static class Account
    {
        String password;
        int nr, coins, color;
    }

    static class Session
    {
        String login;
        long expires;
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Server stand-in on http://localhost:" + port + "/");
    }

    /** Starts a server with the accounts of accounts.txt and no sessions. */
    public static HttpServer start(int port) throws IOException
    {
        ServerStub stub = new ServerStub();
        // Each line: login password nr coins color
        for (String line : lines("accounts.txt"))
        {
            String[] f = line.split(" ");
            stub.accounts.put(f[0], stub.account(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4])));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try
            {
                stub.handle(exchange);
            } catch (RuntimeException e)
            {
                e.printStackTrace();
                send(exchange, 400, "Błędne zapytanie");
            }
        });
        server.start();
        return server;
    }

    static List<String> lines(String name) throws IOException
    {
        return Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8).stream()
                .filter(l -> !l.isBlank()).toList();
    }

    Account account(String password, int nr, int coins, int color)
    {
        Account a = new Account();
        a.password = password;
        a.nr = nr;
        a.coins = coins;
        a.color = color;
        return a;
    }

    /** The login of the request's live token, or null. */
    String login(HttpExchange exchange)
    {
        Session s = sessions.get(exchange.getRequestHeaders().getFirst("token"));
        if (s != null && s.expires < System.currentTimeMillis())
        {
            sessions.values().remove(s);
            return null;
        }
        return s == null ? null : s.login;
    }

    void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        if (path.startsWith("/nodzu/"))
        {
            Path file = DATA.resolve("nodzu").resolve(Paths.get(path).getFileName().toString());
            if (Files.isRegularFile(file)) send(exchange, 200, Files.readAllBytes(file), "audio/wav");
            else send(exchange, 404, "Brak pliku");
            return;
        }
        if (post && path.equals("/auth.php")) { logIn(exchange, form(exchange)); return; }
        if (post && path.equals("/user.php")) { register(exchange, form(exchange)); return; }
        String login = login(exchange);
        if (path.equals("/valid.php"))
        {
            send(exchange, 200, login == null ? "0" : "1");
            return;
        }
        if (login == null)
        {
            send(exchange, 401, "Nieprawidłowy token");
            return;
        }
        switch (path)
        {
            case "/auth.php":
                if (!"logout".equals(exchange.getRequestURI().getQuery()))
                {
                    send(exchange, 400, "Błędne zapytanie");
                    return;
                }
                sessions.remove(exchange.getRequestHeaders().getFirst("token"));
                send(exchange, 204, "");
                return;
            case "/user.php":
                Account a = accounts.get(login);
                send(exchange, 200, "{\"name\":" + quote(login) + ",\"RakCoins\":" + a.coins + ",\"color\":" + a.color + "}");
                return;
            case "/color.php":
                // Each line: id hex, where hex may be null
                StringBuilder colors = new StringBuilder("[");
                for (String line : lines("colors.txt"))
                {
                    String[] f = line.split(" ");
                    colors.append(colors.length() == 1 ? "" : ",").append("{\"id\":").append(f[0])
                            .append(",\"hex\":").append(f[1].equals("null") ? "null" : quote(f[1])).append("}");
                }
                send(exchange, 200, colors.append("]").toString());
                return;
            case "/getsupporttext.php":
                send(exchange, 200, Files.readAllBytes(DATA.resolve("support.html")), "text/html; charset=utf-8");
                return;
            case "/nodzu.php":
                // Each line: file name, a tab, then the button's name
                StringBuilder list = new StringBuilder("[");
                for (String line : lines("nodzu.txt"))
                {
                    String[] f = line.split("\t", 2);
                    list.append(list.length() == 1 ? "" : ",").append("{\"name\":").append(quote(f[1]))
                            .append(",\"audiofile\":").append(quote("http://" + exchange.getRequestHeaders().getFirst("Host") + "/nodzu/" + f[0])).append("}");
                }
                send(exchange, 200, list.append("]").toString());
                return;
            default:
                send(exchange, 404, "Nie znaleziono");
        }
    }

    void logIn(HttpExchange exchange, Map<String, String> form) throws IOException
    {
        Account a = accounts.get(form.getOrDefault("login", ""));
        if (a == null || !a.password.equals(form.get("password")))
        {
            send(exchange, 403, "Błędny login lub hasło");
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        Session s = new Session();
        s.login = form.get("login");
        s.expires = System.currentTimeMillis() + 1000L * Long.parseLong(form.get("time"));
        sessions.put(token.toString(), s);
        send(exchange, 200, token.toString());
    }

    void register(HttpExchange exchange, Map<String, String> form) throws IOException
    {
        String login = form.getOrDefault("login", "");
        String password = form.getOrDefault("password", "");
        if (login.isEmpty() || password.isEmpty() || !form.getOrDefault("nr", "").matches("\\d+"))
        {
            send(exchange, 400, "Uzupełnij login, hasło i numer");
            return;
        }
        if (accounts.containsKey(login))
        {
            send(exchange, 409, "Ten login jest już zajęty");
            return;
        }
        // New accounts start with no coins and colour 0, which has no hex, so the name stays plain
        accounts.put(login, account(password, Integer.parseInt(form.get("nr")), 0, 0));
        send(exchange, 204, "");
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&"))
        {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    static String quote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void send(HttpExchange exchange, int code, String body) throws IOException
    {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        // 204 has no body, which the JDK server marks with -1
        exchange.sendResponseHeaders(code, code == 204 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
