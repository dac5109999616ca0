package almerix.lib.sports.dispatch.network;

/**
 * Settings of the sports feed server: the session store its socket counts live in, and how long a
 * stored socket lives without a refresh.
 */
public class SportsConfig {
    String sessionName = "sports_feed";
    int socketMemoTtlS = 60;

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public int getSocketMemoTtlS() {
        return socketMemoTtlS;
    }

    public void setSocketMemoTtlS(int socketMemoTtlS) {
        this.socketMemoTtlS = socketMemoTtlS;
    }
}
