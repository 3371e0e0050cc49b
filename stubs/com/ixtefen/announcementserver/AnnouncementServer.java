// Stand-in for the announcement server (it cannot be had here), on 127.0.0.1 with an ephemeral
// port: GET /announcement/api/v1/navigation/announcement-list answers the list published for the
// asked announcement_type (only its version when the client already holds that version; code 1002
// for bad parameters, 1003 without an access token), and GET /announcement/template.html serves
// the page that shows a list through the SDK's msdkAnnouncement interface. start()/stop()
// in-process.
package com.ixtefen.announcementserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AnnouncementServer {
  public static final int CODE_INVALID_PARAMETERS = 1002;
  public static final int CODE_INVALID_TOKEN = 1003;
  private static final String LIST_PATH = "/announcement/api/v1/navigation/announcement-list";
  private static final String TEMPLATE_PATH = "/announcement/template.html";

  /** The query of each list request, in arrival order. */
  public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

  private final Map<Integer, JsonObject> lists = new ConcurrentHashMap<>();
  private int published;
  private final HttpServer http;

  private AnnouncementServer() throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    http.createContext(LIST_PATH, this::list);
    http.createContext(TEMPLATE_PATH, exchange -> send(exchange, "text/html", TEMPLATE));
  }

  public static AnnouncementServer start() throws IOException {
    AnnouncementServer server = new AnnouncementServer();
    server.http.start();
    return server;
  }

  public void stop() {
    http.stop(0);
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
  }

  /**
   * Publishes the list of an announcement type under a new version: JSON with navigation_bars,
   * announcements and, if wanted, webview_width, webview_height and using_webview.
   */
  public synchronized void publish(int announcementType, String listJson) {
    JsonObject list = JsonParser.parseString(listJson).getAsJsonObject();
    list.addProperty("version", String.valueOf(++published));
    list.addProperty("template_url", baseUrl() + TEMPLATE_PATH.substring(1));
    lists.put(announcementType, list);
  }

  private void list(HttpExchange exchange) throws IOException {
    Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
    requests.add(query);
    JsonObject body = new JsonObject();
    String type = query.getOrDefault("announcement_type", "");
    if (query.getOrDefault("access_token", "").isEmpty()) {
      body.addProperty("code", CODE_INVALID_TOKEN);
      body.addProperty("msg", "invalid access token");
    } else if (!query.getOrDefault("app_server_id", "").matches("-?\\d+")
        || query.getOrDefault("game_region", "").isEmpty()
        || !type.matches("[012]")) {
      body.addProperty("code", CODE_INVALID_PARAMETERS);
      body.addProperty("msg", "invalid parameters");
    } else {
      JsonObject list = lists.getOrDefault(Integer.parseInt(type), new JsonObject());
      JsonObject data = new JsonObject();
      String version = list.has("version") ? list.get("version").getAsString() : "0";
      data.addProperty("version", version);
      if (!version.equals(query.get("version"))) {
        list.entrySet().forEach(entry -> data.add(entry.getKey(), entry.getValue()));
      }
      body.addProperty("code", 0);
      body.addProperty("msg", "");
      body.add("data", data);
    }
    send(exchange, "application/json", body.toString());
  }

  private static Map<String, String> parseQuery(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      String[] keyValue = pair.split("=", 2);
      query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
          keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
    }
    return query;
  }

  private static void send(HttpExchange exchange, String contentType, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /**
   * The page: tabs from getNavigationBarList, a bar's catalog from getCatalogList, an
   * announcement from getAnnouncement, and a box that calls doNotShowAgain. Each answer comes
   * back as onMsdkResult(messageId, result).
   */
  private static final String TEMPLATE = """
      <!DOCTYPE html>
      <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
      <style>body{margin:0;font-family:sans-serif;background:#fff}nav button{margin:4px}
      li{cursor:pointer;padding:4px}img{max-width:100%}</style></head>
      <body><nav id="bars"></nav><ul id="catalogs"></ul>
      <article id="item" hidden><h2 id="title"></h2><img id="cover" alt=""><div id="content"></div>
      <label><input type="checkbox" id="skip"> Do not show again today</label></article>
      <script>
      var sdk = window.msdkAnnouncement, pending = {}, next = 0;
      function el(id) { return document.getElementById(id); }
      function onMsdkResult(messageId, result) {
        var resolve = pending[messageId]; delete pending[messageId]; if (resolve) resolve(result);
      }
      function call(method, arg) {
        var messageId = String(++next), args = arg === undefined ? [] : [arg];
        return new Promise(function (resolve) {
          pending[messageId] = resolve;
          sdk[method].apply(sdk, [messageId].concat(args, ['onMsdkResult']));
        });
      }
      function showItem(id) {
        call('getAnnouncement', id).then(function (r) {
          if (r.error) return;
          el('title').textContent = r.title; el('cover').src = r.cover; el('content').innerHTML = r.content;
          el('skip').checked = false;
          el('skip').onchange = function () { if (this.checked) sdk.doNotShowAgain(String(++next), r.id, 'onMsdkResult'); };
          el('item').hidden = false;
        });
      }
      function showBar(barId) {
        call('getCatalogList', barId).then(function (r) {
          var list = el('catalogs'); list.innerHTML = ''; el('item').hidden = true;
          (r.catalogs || []).forEach(function (c) {
            var li = document.createElement('li'); li.textContent = c.catalog_title;
            li.onclick = function () { showItem(c.id); }; list.appendChild(li);
          });
          if (r.catalogs && r.catalogs.length) showItem(r.catalogs[0].id);
        });
      }
      call('getNavigationBarList').then(function (r) {
        r.navigation_bars.forEach(function (bar) {
          var button = document.createElement('button'); button.textContent = bar.name;
          button.onclick = function () { showBar(bar.id); }; el('bars').appendChild(button);
        });
        if (r.navigation_bars.length) showBar(r.navigation_bars[0].id);
      });
      </script></body></html>
      """;
}
