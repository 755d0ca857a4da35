/*
 * Keeps the database and the in-memory notify map in step with player connections. A login creates
 * the player's record from name and UUID. A completed post-login adds notify members to the map
 * with the current time and sends them two configured messages. A disconnect removes the UUID, so
 * the map holds only players who are online.
 */
package events;

import main.TeamChat;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class Join implements Listener {

    public Join() {
        ProxyServer.getInstance().getPluginManager().registerListener(TeamChat.getInstance(), this);
    }

    @EventHandler
    public void onJoin(LoginEvent e){
        // createPlayer runs on every login, for every player, with the name and UUID taken from
        // the pending connection.
        TeamChat.getMySQL().createPlayer(e.getConnection().getName(), e.getConnection().getUniqueId().toString());
    }

    /**
     * A notify member joins the map only once the login has gone through, as only then does a
     * disconnect take them out again.
     */
    @EventHandler
    public void onJoin(PostLoginEvent e){
        // The start time is reset on each join, so the list command shows time since this login,
        // not since notify was first switched on.
        if(TeamChat.getMySQL().getNotify(e.getPlayer().getUniqueId().toString())){
            TeamChat.getTeamChat().put(e.getPlayer().getUniqueId().toString(), System.currentTimeMillis());
            e.getPlayer().sendMessage(TeamChat.getInstance().getTeamchat_join_message());
            e.getPlayer().sendMessage(TeamChat.getInstance().getTeamchat_logout());
        }
    }

    @EventHandler
    public void onQuit(PlayerDisconnectEvent e){
        // This runs for every player; removing a UUID that is not in a ConcurrentHashMap does
        // nothing.
        TeamChat.getTeamChat().remove(e.getPlayer().getUniqueId().toString());
    }
}
