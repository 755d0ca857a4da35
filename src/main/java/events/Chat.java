/*
 * Listens to chat on the proxy and moves the ordinary messages of players whose chat flag is on
 * into team chat. Messages starting with "/" pass through untouched. If the sender also has notify
 * on, the configured format is filled in and sent to every player in the notify map. If notify is
 * off, the sender gets a warning instead. Either way the original event is cancelled.
 */
package events;

import java.util.UUID;

import main.TeamChat;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class Chat implements Listener {

    public Chat() {
        ProxyServer.getInstance().getPluginManager().registerListener(TeamChat.getInstance(), this);
    }

    @EventHandler
    public void onChat(ChatEvent e){
        ProxiedPlayer player = (ProxiedPlayer) e.getSender();
        if(e.getMessage().startsWith("/")){
            return;
        }
        // Each non-command message costs one or two database lookups here, made on the thread that
        // fires the event.
        if(TeamChat.getMySQL().getChat(player.getUniqueId().toString())){
            if(TeamChat.getMySQL().getNotify(player.getUniqueId().toString())){
                // Delivery goes to every UUID in the notify map.
                TeamChat.getTeamChat().forEach((uuid, since) -> {
                    // Map keys are UUID strings, so they are parsed back into a UUID to find the
                    // online player.
                    ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(UUID.fromString(uuid));
                    proxiedPlayer.sendMessage(
                            TeamChat.getInstance().getTeamchat_chat_format().replace("[prefix]", TeamChat.getInstance().getPrefix())
                                    .replace("[name]", player.getName())
                                    .replace("[message]", e.getMessage())
                    );
                });
                // Cancelling keeps the team message out of the normal chat of the server the
                // sender is on.
                e.setCancelled(true);
            } else {
                // With chat on but notify off, the sender is not in the map and would not see
                // their own message, so it is blocked with a warning rather than sent.
                player.sendMessage(TeamChat.getInstance().getTeamchat_chat_warning());
                e.setCancelled(true);
            }
        }
    }
}
