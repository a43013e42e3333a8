// Stand-in for the conference server that the conference SDK (com.calvodor) reaches at its root host
// and signalling port; the real server cannot be had. One JSON object a line over TCP. It checks the
// app secret, keeps rooms (their accounts and size), answers a join with the room's config and tells
// the other members of a room each join, leave and state change. evict and closeRoom send the two
// events that only a server sends.
package conferenceserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConferenceServer {
    /** The secret given does not match the one the server was started with. */
    public static final int ERROR_BAD_SECRET = 1002;
    /** The join codes, the same as the SDK's RKCloudConfErrorCode. */
    public static final int ERROR_MEMBER_FULL = 5001;
    public static final int ERROR_NOT_MEMBER = 5002;

    private final String mSecret;
    private final ServerSocket mServerSocket;
    private final Map<String, Room> mRooms = new HashMap<>();
    private final List<Client> mClients = new ArrayList<>();

    /** Listens on the port (0: a free one) and accepts connections that give the secret. */
    public ConferenceServer(int port, String secret) throws IOException {
        mSecret = secret;
        mServerSocket = new ServerSocket(port);
        new Thread(this::accept, "conference-server").start();
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    /** A room of at most size members; only the accounts given may join it. */
    public synchronized void addRoom(String roomId, int size, String... accounts) {
        mRooms.put(roomId, new Room(roomId, size, new HashSet<>(Arrays.asList(accounts))));
    }

    /** Tells the member it is evicted and the others that it left. */
    public synchronized void evict(String account) {
        for (Room room : mRooms.values()) {
            Client client = room.members.get(account);
            if (client != null) {
                client.send(client.event("EVICTED"));
                client.leave();
            }
        }
    }

    /** Tells every member that the room is closed; the room is then empty. */
    public synchronized void closeRoom(String roomId) {
        Room room = mRooms.get(roomId);
        if (room == null) {
            return;
        }
        for (Client client : room.members.values()) {
            client.send(client.event("CLOSE"));
            client.room = null;
        }
        room.members.clear();
    }

    /** Stops listening and drops every connection. */
    public void stop() {
        close(mServerSocket);
        synchronized (this) {
            for (Client client : mClients) {
                close(client.socket);
            }
        }
    }

    private void accept() {
        try {
            while (true) {
                Client client = new Client(mServerSocket.accept());
                synchronized (this) {
                    mClients.add(client);
                }
                new Thread(client, "conference-client").start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static JSONObject reply(String cmd, int code) {
        JSONObject reply = new JSONObject();
        reply.put("cmd", cmd);
        reply.put("code", code);
        return reply;
    }

    private static class Room {
        final String id;
        final int size;
        final Set<String> accounts;
        final Map<String, Client> members = new LinkedHashMap<>();

        Room(String id, int size, Set<String> accounts) {
            this.id = id;
            this.size = size;
            this.accounts = accounts;
        }
    }

    private class Client implements Runnable {
        final Socket socket;
        final PrintWriter out;
        String account;
        Room room;
        int mic;
        int camera;
        int net;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                JSONObject auth = JSON.parseObject(in.readLine());
                boolean accepted = auth != null && "auth".equals(auth.getString("cmd")) && mSecret.equals(auth.getString("secret"));
                send(reply("auth", accepted ? 0 : ERROR_BAD_SECRET));
                String line;
                while (accepted && (line = in.readLine()) != null) {
                    JSONObject msg = JSON.parseObject(line);
                    synchronized (ConferenceServer.this) {
                        switch (msg.getString("cmd")) {
                            case "join":
                                join(msg.getString("account"));
                                break;
                            case "state":
                                changeState(msg.getString("state"));
                                break;
                            case "leave":
                                leave();
                                break;
                        }
                    }
                }
            } catch (IOException e) {
                // connection lost
            } finally {
                synchronized (ConferenceServer.this) {
                    leave();
                    mClients.remove(this);
                }
                close(socket);
            }
        }

        synchronized void send(JSONObject msg) {
            out.print(msg.toJSONString() + "\n");
            out.flush();
        }

        JSONObject member() {
            JSONObject member = new JSONObject();
            member.put("account", account);
            member.put("mic", mic);
            member.put("camera", camera);
            member.put("net", net);
            return member;
        }

        JSONObject event(String state) {
            JSONObject event = member();
            event.put("cmd", "member");
            event.put("state", state);
            return event;
        }

        void tellOthers(JSONObject msg) {
            for (Client client : room.members.values()) {
                if (client != this) {
                    client.send(msg);
                }
            }
        }

        void join(String joinAccount) {
            leave();
            Room found = null;
            for (Room r : mRooms.values()) {
                if (r.accounts.contains(joinAccount)) {
                    found = r;
                }
            }
            if (found == null) {
                send(reply("join", ERROR_NOT_MEMBER));
                return;
            }
            Client old = found.members.get(joinAccount);
            if (old == null && found.members.size() >= found.size) {
                send(reply("join", ERROR_MEMBER_FULL));
                return;
            }
            if (old != null) {
                old.room = null;
            }
            account = joinAccount;
            room = found;
            mic = 1;
            camera = 1;
            net = 0;
            JSONObject config = new JSONObject();
            String host = socket.getLocalAddress().getHostAddress();
            config.put("room", room.id);
            config.put("ice", host);
            config.put("ms", host);
            config.put("ws", getPort());
            config.put("wss", getPort());
            JSONArray members = new JSONArray();
            for (Client client : room.members.values()) {
                if (client != old) {
                    members.add(client.member());
                }
            }
            JSONObject answer = reply("join", 0);
            answer.put("config", config);
            answer.put("members", members);
            send(answer);
            room.members.put(account, this);
            tellOthers(event("JOIN"));
        }

        void changeState(String state) {
            if (room == null) {
                return;
            }
            switch (state) {
                case "AMUTE": mic = 0; break;
                case "UNAMUTE": mic = 1; break;
                case "VMUTE": camera = 0; break;
                case "UNVMUTE": camera = 1; break;
                case "WEAKNET": net = 1; break;
                default: return;
            }
            tellOthers(event(state));
        }

        void leave() {
            if (room == null) {
                return;
            }
            room.members.remove(account);
            tellOthers(event("LEAVE"));
            room = null;
        }
    }

    /** Arguments: port secret [roomId:size:account,account ...] */
    public static void main(String[] args) throws IOException {
        ConferenceServer server = new ConferenceServer(Integer.parseInt(args[0]), args[1]);
        for (int i = 2; i < args.length; i++) {
            String[] room = args[i].split(":");
            server.addRoom(room[0], Integer.parseInt(room[1]), room[2].split(","));
        }
        System.out.println("conference server listening on port " + server.getPort());
    }
}
