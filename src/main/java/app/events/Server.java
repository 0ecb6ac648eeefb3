package app.events;

import java.util.ArrayList;

/**
 * A game server the data service knows: its id, status ("public" or "private") and an optional alert.
 */
public class Server {
    public static ArrayList<Server> servers = new ArrayList<>();

    public String id;
    public String status;
    public String alert;

    public Server(String id, String status, String alert) {
        this.id = id;
        this.status = status;
        this.alert = alert;
    }
}
