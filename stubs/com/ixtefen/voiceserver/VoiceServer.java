// Stand-in for the voice service's servers (they cannot be had here): the HTTP endpoints the SDK
// calls (POST /MajorLogin, POST /LogEvent and the report/dump upload address) and the TCP signaling
// server (Signaling), both on 127.0.0.1 with ephemeral ports. Request and response bodies go through
// the project's EncryptionUtil, as the SDK's own do. One program: start()/stop() in-process for tests
// and the README's start, main() to run it alone.
package com.ixtefen.voiceserver;

import com.ixtefen.android.vodka.utils.EncryptionUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.PeerConnectionFactory;

import protocommon.Common;
import protohttp.Http;

public final class VoiceServer {
  static final String HOST = "127.0.0.1";
  private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
  private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");

  /** A file received on the report address. */
  public static final class Upload {
    public final String path;
    public final String name;
    public final String accountId;
    public final byte[] body;

    Upload(String path, String name, String accountId, byte[] body) {
      this.path = path;
      this.name = name;
      this.accountId = accountId;
      this.body = body;
    }
  }

  /** Decrypted JSON bodies of the LogEvent requests, in arrival order. */
  public final List<String> events = new CopyOnWriteArrayList<>();
  public final List<Upload> uploads = new CopyOnWriteArrayList<>();

  private final String appKey;
  private final String appSecret;
  private final Map<String, String> values = new LinkedHashMap<>();
  private final Map<String, String> accountsByToken = new ConcurrentHashMap<>();
  final Map<String, String> platforms = new ConcurrentHashMap<>();
  private final HttpServer http;
  final Signaling signaling;
  private boolean stopped;

  private VoiceServer(String appKey, String appSecret, Map<String, String> configValues) throws IOException {
    this.appKey = appKey;
    this.appSecret = appSecret;
    signaling = new Signaling(this);
    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 0), 0);
    http.createContext("/MajorLogin", this::majorLogin);
    http.createContext("/LogEvent", this::logEvent);
    http.createContext("/report", this::upload);
    http.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "VoiceServerHttp");
      thread.setDaemon(true);
      return thread;
    }));
    // Reports and events come back to this server unless the caller points them elsewhere.
    values.put("EVENT_REPORT_ADDRESS", httpUrl());
    values.put("REPORT_ENABLE", "true");
    values.put("REPORT_ADDRESS", httpUrl() + "/report");
    if (configValues != null) {
      values.putAll(configValues);
    }
  }

  /** Starts both servers; the login answers with these app credentials' and config values. */
  public static VoiceServer start(String appKey, String appSecret, Map<String, String> configValues)
      throws IOException {
    VoiceServer server = new VoiceServer(appKey, appSecret, configValues);
    server.http.start();
    server.signaling.start();
    return server;
  }

  /** The base URL to give VodkaConfig.Builder.setHttpServer. */
  public String httpUrl() {
    return "http://" + HOST + ":" + http.getAddress().getPort();
  }

  public int signalingPort() {
    return signaling.port();
  }

  /** Joins beyond this many members are refused with the channel-full result. */
  public void setChannelCapacity(int capacity) {
    signaling.capacity = capacity;
  }

  /** The next count JOIN answers carry no SDP, as from a service whose media side could not answer. */
  public void answerJoinsWithoutSdp(int count) {
    signaling.joinsWithoutSdp = count;
  }

  public List<String> members(String channelId) {
    return signaling.members(channelId);
  }

  /** Whether the account's SDK last told the server its microphone is open. */
  public boolean microphoneOpen(String accountId) {
    return signaling.state(accountId, true);
  }

  /** Whether the account's SDK last told the server its speaker is muted. */
  public boolean speakerMuted(String accountId) {
    return signaling.state(accountId, false);
  }

  /** Ends the account's session with an account-protocol command (1..5), as the service does. */
  public boolean kick(String accountId, int command) {
    return signaling.kick(accountId, command);
  }

  /** Cuts the account's TCP connection without a word, like a lost network. */
  public boolean drop(String accountId) {
    return signaling.drop(accountId);
  }

  public synchronized void stop() {
    if (!stopped) {
      stopped = true;
      http.stop(0);
      signaling.stop();
    }
  }

  String accountForToken(String token) {
    return token == null ? null : accountsByToken.get(token);
  }

  private void majorLogin(HttpExchange exchange) throws IOException {
    try (exchange) {
      Http.CSMajorLoginReq request;
      try {
        request = Http.CSMajorLoginReq.parseFrom(EncryptionUtil.decrypt(exchange.getRequestBody().readAllBytes()));
      } catch (Exception e) {
        reply(exchange, 400, "bad login request".getBytes(StandardCharsets.UTF_8));
        return;
      }
      if (!appKey.equals(request.getAppKey()) || !appSecret.equals(request.getAppSecret())) {
        reply(exchange, 403, "app key or secret refused".getBytes(StandardCharsets.UTF_8));
        return;
      }
      String token = UUID.randomUUID().toString();
      accountsByToken.put(token, request.getAccountId());
      for (Common.SDK.ParamFilterValue filter : request.getFilterValuesList()) {
        if (filter.getParamFilterType() == Common.SDK.EParamFilterType.EParamFilterType_SDK_PLATFORM) {
          platforms.put(request.getAccountId(), filter.getValue());
        }
      }
      Http.CSMajorLoginResp.Builder response = Http.CSMajorLoginResp.newBuilder()
          .setToken(token)
          .setVoiceServiceAddress(HOST + ":" + signaling.port())
          .setServerTimestamp(System.currentTimeMillis() / 1000);
      values.forEach((name, value) ->
          response.addValues(Common.SDK.Value.newBuilder().setName(name).setValue(value)));
      try {
        reply(exchange, 200, EncryptionUtil.encrypt(response.build().toByteArray()));
      } catch (Exception e) {
        reply(exchange, 500, new byte[0]);
      }
    }
  }

  private void logEvent(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (bearerAccount(exchange) == null) {
        reply(exchange, 401, new byte[0]);
        return;
      }
      try {
        events.add(new String(EncryptionUtil.decrypt(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8));
        reply(exchange, 200, new byte[0]);
      } catch (Exception e) {
        reply(exchange, 400, new byte[0]);
      }
    }
  }

  /** The SDK's Uploader posts a multipart form whose "file" part is the encrypted file. */
  private void upload(HttpExchange exchange) throws IOException {
    try (exchange) {
      String account = bearerAccount(exchange);
      if (account == null) {
        reply(exchange, 401, new byte[0]);
        return;
      }
      String path = exchange.getRequestURI().getPath();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
      Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
      Matcher name = FILE_NAME.matcher(body);
      int start = name.find() ? body.indexOf("\r\n\r\n", name.end()) + 4 : -1;
      int end = start > 3 && boundary.find() ? body.indexOf("\r\n--" + boundary.group(1), start) : -1;
      if (end < 0) {
        reply(exchange, 400, "no file part".getBytes(StandardCharsets.UTF_8));
        return;
      }
      try {
        byte[] file = EncryptionUtil.decrypt(body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        uploads.add(new Upload(path, name.group(1), account, file));
        reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
      } catch (Exception e) {
        reply(exchange, 400, "file not readable".getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  private String bearerAccount(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    if (header == null || !header.regionMatches(true, 0, "bearer ", 0, 7)) {
      return null;
    }
    return accountForToken(header.substring(7).trim());
  }

  private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }

  /** Runs the servers alone: {@code VoiceServer [appKey appSecret [NAME=VALUE ...]]}. */
  public static void main(String[] args) throws Exception {
    Map<String, String> configValues = new LinkedHashMap<>();
    for (int i = 2; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (eq > 0) {
        configValues.put(args[i].substring(0, eq), args[i].substring(eq + 1));
      }
    }
    // Alone, no SDK in this process has initialized the engine stand-in.
    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(null).createInitializationOptions());
    VoiceServer server = start(args.length > 0 ? args[0] : "", args.length > 1 ? args[1] : "", configValues);
    System.out.println("voice server: http " + server.httpUrl() + ", signaling " + HOST + ":" + server.signalingPort());
    Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    Thread.currentThread().join();
  }
}
