/*
 * Stand-in for Discord's servers, so that the bot can run on a machine that can't reach Discord.
 * It is not Discord: it answers only what the bot calls, for one server with one text channel, the bot, a test user who owns it and a guest.
 * REST with HTTPS on 127.0.0.1:443 (stubs/keystore.p12), the gateway as a plain websocket on a free local port.
 * Each line on standard input is posted by the test user: "dm <text>" in a private channel, "channel <text>" in
 * the server's text channel; "guest <text>" is posted there by a guest, who doesn't own the bot; "@bot" in the text
 * mentions the bot. Each REST call of the bot is printed.
 * Run from the project's root, as root: java stubs/DiscordStandIn.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DiscordStandIn {

    private static final String BOT_ID = "900000000000000001", USER_ID = "900000000000000002", APPLICATION_ID = "900000000000000003";
    private static final String GUILD_ID = "900000000000000010", CHANNEL_ID = "900000000000000011", DM_ID = "900000000000000012";
    private static final String BOT = "{\"id\":\"" + BOT_ID + "\",\"username\":\"Back end\",\"discriminator\":\"0000\",\"avatar\":null,\"bot\":true}";
    private static final String USER = "{\"id\":\"" + USER_ID + "\",\"username\":\"tester\",\"discriminator\":\"0001\",\"avatar\":null}";
    private static final String GUEST = "{\"id\":\"900000000000000004\",\"username\":\"guest\",\"discriminator\":\"0002\",\"avatar\":null}";
    private static final String JOINED = ",\"roles\":[],\"joined_at\":\"2026-01-01T00:00:00+00:00\"}";
    private static final Pattern OP = Pattern.compile("\"op\":(\\d+)"), FILE = Pattern.compile("filename=\"([^\"]*)\""), CONTENT = Pattern.compile("\"content\":(\"(?:[^\"\\\\]|\\\\.)*\")");

    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
    private static final AtomicLong IDS = new AtomicLong((System.currentTimeMillis() - 1420070400000L) << 22);
    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    private static ServerSocket gatewayServer;
    private static volatile OutputStream gateway;

    public static void main(String[] args) throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        gatewayServer = new ServerSocket(0, 50, local);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File("stubs/keystore.p12"), "standin".toCharArray()), "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer rest = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
        rest.createContext("/api/v10/", DiscordStandIn::rest);
        rest.start();
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = gatewayServer.accept();
                    new Thread(() -> gateway(socket)).start();
                } catch (IOException ex) {
                    OUT.println("gateway: " + ex);
                }
            }
        }).start();
        OUT.println("Discord stand-in ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.split(" ", 2);
            boolean dm = words[0].equals("dm"), guest = words[0].equals("guest");
            if (words.length < 2 || !dm && !guest && !words[0].equals("channel") || gateway == null) {
                OUT.println("usage, once the bot is connected: dm <text> | channel <text> | guest <text>");
                continue;
            }
            String text = words[1].replace("@bot", "<@" + BOT_ID + ">");
            String mentions = text.contains("<@" + BOT_ID + ">") ? BOT : "";
            String author = guest ? GUEST : USER;
            String server = dm ? "" : ",\"guild_id\":\"" + GUILD_ID + "\",\"member\":{\"user\":" + author + JOINED;
            dispatch("MESSAGE_CREATE", message(dm ? DM_ID : CHANNEL_ID, author, quote(text), mentions, server));
        }
    }

    private static void rest(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        // Requests are answered whatever their Authorization header holds, and replies carry no
        // rate-limit headers, whereas Discord answers a missing or wrong bot token with 401 and
        // sends X-RateLimit headers on its responses.
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String body = type != null && type.startsWith("multipart/") ? multipart(new String(bytes, ISO_8859_1), type) : new String(bytes, UTF_8);
        OUT.println(method + " " + path + " " + body);
        String reply = null;
        int code = 200;
        if (path.equals("/api/v10/gateway")) {
            reply = "{\"url\":\"ws://127.0.0.1:" + gatewayServer.getLocalPort() + "\"}";
        } else if (path.equals("/api/v10/oauth2/applications/@me")) {
            reply = "{\"id\":\"" + APPLICATION_ID + "\",\"name\":\"Back end\",\"description\":\"\",\"bot_public\":true,\"bot_require_code_grant\":false,\"owner\":" + USER + "}";
        } else if (method.equals("POST") && path.matches("/api/v10/channels/\\d+/messages")) {
            // Any numeric channel id is accepted, and the echoed message always lists no
            // attachments even when files were uploaded, whereas Discord answers an unknown
            // channel with 404 and lists the uploaded files in the returned message.
            Matcher content = CONTENT.matcher(body);
            reply = message(path.split("/")[4], BOT, content.find() ? content.group(1) : "\"\"", "", "");
        } else if (method.equals("PUT") && path.matches("/api/v10/channels/\\d+/messages/\\d+/reactions/.+/@me")) {
            // Any emoji is accepted here with 204, whereas Discord rejects an unknown emoji with
            // an error.
            code = 204;
        } else {
            code = 404;
            reply = "{\"message\":\"404: Not Found\",\"code\":0}";
        }
        byte[] answer = reply == null ? new byte[0] : reply.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, reply == null ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * The payload_json part of a multipart body, then the names of its files
     */
    private static String multipart(String body, String type) {
        StringBuilder shown = new StringBuilder();
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher file = FILE.matcher(part);
            if (split < 0) {
                continue;
            } else if (file.find()) {
                shown.append(" file ").append(file.group(1));
            } else if (part.contains("name=\"payload_json\"")) {
                shown.insert(0, new String(part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1), UTF_8));
            }
        }
        return shown.toString();
    }

    private static void gateway(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String key = "";
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                if (header.toLowerCase().startsWith("sec-websocket-key:")) {
                    key = header.substring(18).trim();
                }
            }
            byte[] accept = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(UTF_8));
            synchronized (DiscordStandIn.class) {
                gateway = socket.getOutputStream();
                gateway.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                        + Base64.getEncoder().encodeToString(accept) + "\r\n\r\n").getBytes(UTF_8));
                send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}", 0x81);
            }
            while (true) {
                int opcode = in.readUnsignedByte() & 15;
                int length = in.readUnsignedByte() & 127;
                length = length == 126 ? in.readUnsignedShort() : length == 127 ? (int) in.readLong() : length;
                byte[] mask = new byte[4];
                byte[] payload = new byte[length];
                in.readFully(mask);
                in.readFully(payload);
                for (int i = 0; i < length; ++i) {
                    payload[i] ^= mask[i % 4];
                }
                if (opcode == 8) {
                    send(new String(payload, ISO_8859_1), 0x88);
                    OUT.println("bot disconnected");
                    return;
                }
                Matcher op = OP.matcher(new String(payload, UTF_8));
                String received = op.find() ? op.group(1) : "";
                // The identify payload's token is never checked, and any opcode other than
                // heartbeat and identify, such as resume, gets no answer, whereas Discord closes
                // the connection on a wrong token and answers a resume with RESUMED or an
                // invalid-session opcode.
                if (received.equals("1")) {
                    send("{\"op\":11}", 0x81);
                } else if (received.equals("2")) {
                    OUT.println("bot identified");
                    dispatch("READY", "{\"v\":10,\"user\":" + BOT + ",\"guilds\":[{\"id\":\"" + GUILD_ID + "\",\"unavailable\":true}],\"session_id\":\"standin\"}");
                    dispatch("GUILD_CREATE", "{\"id\":\"" + GUILD_ID + "\",\"name\":\"Stand-in\",\"region\":\"europe\",\"large\":false,\"member_count\":2,\"owner_id\":\"" + USER_ID
                            + "\",\"verification_level\":0,\"explicit_content_filter\":0,\"default_message_notifications\":0,\"mfa_level\":0,\"premium_tier\":0,\"nsfw_level\":0,\"preferred_locale\":\"en-US\""
                            + ",\"roles\":[{\"id\":\"" + GUILD_ID + "\",\"name\":\"@everyone\",\"position\":0,\"color\":0,\"hoist\":false,\"mentionable\":false,\"permissions\":\"1071698660929\",\"managed\":false}]"
                            + ",\"channels\":[{\"id\":\"" + CHANNEL_ID + "\",\"name\":\"general\",\"type\":0,\"position\":0}]"
                            + ",\"members\":[{\"user\":" + BOT + JOINED + ",{\"user\":" + USER + JOINED + "]}");
                }
            }
        } catch (Exception ex) {
            OUT.println("gateway closed: " + ex);
        } finally {
            gateway = null;
        }
    }

    private static String line(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            line.append((char) c);
        }
        return line.toString().trim();
    }

    private static void dispatch(String event, String data) throws IOException {
        send("{\"op\":0,\"s\":" + SEQUENCE.incrementAndGet() + ",\"t\":\"" + event + "\",\"d\":" + data + "}", 0x81);
    }

    /**
     * Send a websocket frame (0x81 text, 0x88 close) to the bot
     */
    private static synchronized void send(String text, int head) throws IOException {
        byte[] bytes = text.getBytes(head == 0x88 ? ISO_8859_1 : UTF_8);
        gateway.write(head);
        if (bytes.length < 126) {
            gateway.write(bytes.length);
        } else {
            gateway.write(new byte[]{126, (byte) (bytes.length >> 8), (byte) bytes.length});
        }
        gateway.write(bytes);
        gateway.flush();
    }

    private static String message(String channel, String author, String content, String mentions, String server) {
        return "{\"id\":\"" + IDS.incrementAndGet() + "\",\"type\":0,\"channel_id\":\"" + channel + "\",\"author\":" + author + ",\"content\":" + content
                + ",\"timestamp\":\"" + OffsetDateTime.now() + "\",\"tts\":false,\"mention_everyone\":false,\"mentions\":[" + mentions + "],\"attachments\":[],\"embeds\":[]" + server + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t") + "\"";
    }
}
