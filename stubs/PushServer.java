/*
 * Stand-in for the push server that PushService talks to, on loopback only.
 * Run: java stubs/PushServer.java HTTP_PORT UDP_PORT
 * - a token received over UDP registers its sender;
 * - POST /messages with a text body queues it for every registered token
 *   and sends each sender "NW";
 * - GET /messages?token=T returns T's queued messages, one a line, and clears them.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushServer
{
  private static final Map<String, SocketAddress> senders = new HashMap<>();
  private static final Map<String, List<String>> queues = new HashMap<>();

  public static void main(String[] args) throws IOException
  {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    DatagramSocket udp = new DatagramSocket(Integer.parseInt(args[1]), loopback);
    HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[0])), 0);
    http.createContext("/messages", exchange -> answer(exchange, udp));
    http.start();
    byte[] buffer = new byte[1024];
    while (true)
    {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      udp.receive(packet);
      String token = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
      synchronized (senders)
      {
        senders.put(token, packet.getSocketAddress());
      }
    }
  }

  private static void answer(HttpExchange exchange, DatagramSocket udp) throws IOException
  {
    String reply = "";
    synchronized (senders)
    {
      if ("POST".equals(exchange.getRequestMethod()))
      {
        String message = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        byte[] wake = "NW".getBytes(StandardCharsets.US_ASCII);
        for (Map.Entry<String, SocketAddress> sender : senders.entrySet())
        {
          queues.computeIfAbsent(sender.getKey(), k -> new ArrayList<>()).add(message);
          udp.send(new DatagramPacket(wake, wake.length, sender.getValue()));
        }
        reply = senders.size() + "\n";
      }
      else
      {
        String query = exchange.getRequestURI().getQuery();
        String token = query != null && query.startsWith("token=") ? query.substring(6) : "";
        List<String> queued = queues.remove(token);
        reply = queued == null ? "" : String.join("\n", queued) + "\n";
      }
    }
    byte[] body = reply.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }
}
