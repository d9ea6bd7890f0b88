/*
 * Stand-in for the chat server, which can't be had here. It answers the app's requests, one JSON
 * line each ({"id":N,"body":{...}}), with one reply line ({"id":N,"success":true|false,"error":"..."}).
 * Request 66 registers the body's username; every other request is answered success.
 * Run alone: see the README.
 */
package chatserver;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatServer extends Thread
{
    /** The registered users' request bodies, by username. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
    private final ServerSocket serverSocket;

    public ChatServer(int port) throws IOException
    {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public void run()
    {
        try {
            while (true) {
                final Socket connection = serverSocket.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(connection);
                    }
                }).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket connection)
    {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(connection.getOutputStream(), true);
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("request " + line);
                JSONObject request = new JSONObject(line);
                int id = request.getInt("id");
                String error = id == 66 ? register(request.getJSONObject("body")) : null;
                JSONObject reply = new JSONObject().put("id", id).put("success", error == null);
                out.println(error == null ? reply : reply.put("error", error));
            }
            connection.close();
        } catch (Exception e) {
            System.out.println("connection dropped: " + e);
        }
    }

    /** @return null when the body's username is now registered, else why it is refused */
    private String register(JSONObject body)
    {
        String username = body.optString("username");
        if (username.isEmpty())
            return "A username is required";
        if (users.putIfAbsent(username, body) != null)
            return "The username " + username + " is already registered";
        return null;
    }

    public void close() throws IOException
    {
        serverSocket.close();
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5050;
        System.out.println("chat server stand-in on port " + port);
        new ChatServer(port).run();
    }
}
