/*
 * Handles the /teamchat and /tc proxy commands. It checks permissions, then picks a branch by
 * argument count and first argument: reload the files, list active notify members, or switch a
 * player's notify or chat flag. Those flags live in MySQL through main.TeamChat.getMySQL(). Notify
 * changes also update the shared in-memory map from main.TeamChat.getTeamChat(), which decides who
 * receives team messages. getSince turns a stored start time into the short duration shown by the
 * list subcommand.
 */
package commands;

import manager.FileManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class TeamChat extends Command {

    /**
     * Registration happens here in the constructor, so each construction adds one command name;
     * onEnable builds this class twice, for "teamchat" and "tc", and both run the same execute.
     */
    public TeamChat(String name) {
        super(name);
        ProxyServer.getInstance().getPluginManager().registerCommand(main.TeamChat.getInstance(), this);
    }

    /**
     * Sends four usage lines, each behind the configured prefix; the reload line also shows the
     * reload permission node read at send time.
     */
    private void sendSyntax(ProxiedPlayer proxiedPlayer){
        proxiedPlayer.sendMessage(main.TeamChat.getInstance().getPrefix()+"§6/teamchat notify [on/off] §7- §eBenarchichtigungen an- oder ausschalten");
        proxiedPlayer.sendMessage(main.TeamChat.getInstance().getPrefix()+"§6/teamchat chat [on/off] §7- §eStellt den Chat auf Teamchat oder Globalen Chat um");
        proxiedPlayer.sendMessage(main.TeamChat.getInstance().getPrefix()+"§6/teamchat reload §7- §eLadet das Plugin neu (Permission: "+main.TeamChat.getInstance().getReload_permission()+")");
        proxiedPlayer.sendMessage(main.TeamChat.getInstance().getPrefix()+"§6/teamchat list §7- §eListet alle aktiven Teammitglieder im Teamchat auf");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Senders that are not players, such as the console, get the is_not_player message.
        if(sender instanceof ProxiedPlayer){
            ProxiedPlayer proxiedPlayer = (ProxiedPlayer) sender;
            // Holding either node is enough to get past this check, so a player with only the
            // reload permission can also use notify, chat and list; reload itself is checked again
            // in its own branch.
            if(!proxiedPlayer.hasPermission(main.TeamChat.getInstance().getPermission())&&!proxiedPlayer.hasPermission(main.TeamChat.getInstance().getReload_permission())){
                proxiedPlayer.sendMessage(main.TeamChat.getInstance().getNoPerms());
            } else {
                if(args.length==1){
                    if(args[0].equalsIgnoreCase("reload")){
                        if(proxiedPlayer.hasPermission(main.TeamChat.getInstance().getReload_permission())){
                            // Reload runs the same createFiles step that onEnable runs first; the
                            // MySQL connection built in onEnable is not rebuilt here.
                            new FileManager().createFiles();
                            proxiedPlayer.sendMessage(main.TeamChat.getInstance().getPlugin_reloaded());
                        } else {
                            proxiedPlayer.sendMessage(main.TeamChat.getInstance().getNoPerms());
                        }
                    } else if(args[0].equalsIgnoreCase("list")){
                        // Lists everyone in the in-memory notify map, which holds the online notify members.
                        // Each entry costs two database lookups.
                        main.TeamChat.getTeamChat().forEach((uuid, since) -> {
                            // For each member, getSince turns the stored start time into elapsed
                            // text, and the chat flag is read from the database rather than from
                            // the map.
                            proxiedPlayer.sendMessage(main.TeamChat.getInstance().getPrefix()+"§6"+main.TeamChat.getMySQL().getName(uuid)+" §eaktiv seit §6"+getSince(since)+" §eChat: §6"+(main.TeamChat.getMySQL().getChat(uuid)?"§aAktiviert":"§cDeaktiviert"));
                        });
                    } else {
                        sendSyntax(proxiedPlayer);
                    }
                } else if(args.length==2){
                    // The notify flag is read by UUID but written by player name, and the map is
                    // changed in the same step so delivery follows at once.
                    if(args[0].equalsIgnoreCase("notify")){
                        if(args[1].equalsIgnoreCase("on")){
                            if(main.TeamChat.getMySQL().getNotify(proxiedPlayer.getUniqueId().toString())){
                                proxiedPlayer.sendMessage(main.TeamChat.getInstance().getTeamchat_notify_already_on());
                                return;
                            } else {
                                proxiedPlayer.sendMessage(main.TeamChat.getInstance().getTeamchat_notify_on());
                                main.TeamChat.getMySQL().setNotify(proxiedPlayer.getName(), true);
                                // Putting the player in the map starts delivery of team messages
                                // right away, without a relog, because Chat sends to every map
                                // key; the start time of now makes the list show "Gerade eben".
                                main.TeamChat.getTeamChat().put(proxiedPlayer.getUniqueId().toString(), System.currentTimeMillis());
                            }
                        } else if(args[1].equalsIgnoreCase("off")){
                            if(!main.TeamChat.getMySQL().getNotify(proxiedPlayer.getUniqueId().toString())){
                                proxiedPlayer.sendMessage(main.TeamChat.getInstance().getTeamchat_notify_already_off());
                                return;
                            } else {
                                proxiedPlayer.sendMessage(main.TeamChat.getInstance().getTeamchat_notify_off());
                                main.TeamChat.getMySQL().setNotify(proxiedPlayer.getName(), false);
                                // Removing the key stops delivery immediately; a player who later
                                // reconnects is added again by Join only if the database flag is
                                // still on.
                                main.TeamChat.getTeamChat().remove(proxiedPlayer.getUniqueId().toString());
                            }
                        }
                    }
                    // This is a separate if rather than else-if, but args[0] cannot equal both
                    // "notify" and "chat", so at most one of the two blocks acts.
                    if(args[0].equalsIgnoreCase("chat")){
                        if(args[1].equalsIgnoreCase("on")){
                            // Only the database flag changes here and the map is left alone;
                            // Chat.onChat reads this flag on every non-command message to decide
                            // whether the message goes to the team.
                            if(!main.TeamChat.getMySQL().getChat(proxiedPlayer.getUniqueId().toString())){
                                proxiedPlayer.sendMessage(main.TeamChat.getInstance().getTeamchat_chat_on());
                                 main.TeamChat.getMySQL().setChat(proxiedPlayer.getName(), true);
                            } else {
                                proxiedPlayer.sendMessage(main.TeamChat.getInstance().getTeamchat_chat_already_on());
                            }
                        } else if(args[1].equalsIgnoreCase("off")){
                            if(main.TeamChat.getMySQL().getChat(proxiedPlayer.getUniqueId().toString())){
                                proxiedPlayer.sendMessage(main.TeamChat.getInstance().getTeamchat_chat_off());
                                main.TeamChat.getMySQL().setChat(proxiedPlayer.getName(), false);
                            } else {
                                proxiedPlayer.sendMessage(main.TeamChat.getInstance().getTeamchat_chat_already_off());
                            }
                        } else {
                            sendSyntax(proxiedPlayer);
                        }
                    }
                } else {
                    // Reached with zero arguments or with three or more.
                    sendSyntax(proxiedPlayer);
                }
            }
        } else {
            // The console and other non-player senders get this configured text instead of usage
            // help.
            sender.sendMessage(main.TeamChat.getInstance().getDoesnt_player());
        }
    }

    /**
     * Turns the elapsed milliseconds since the given time into a single German unit, keeping only
     * the largest nonzero one. Months count as 4 weeks. For example, 90,000 ms gives 90 s, then
     * 1 min 30 s, which returns "1 Minute".
     */
    private String getSince(long since) {
        // If since lies in the future, millis is negative, every loop below is skipped, and the
        // result is "Gerade eben".
        long millis = System.currentTimeMillis() - since;
        long seconds = 0L;
        long minutes = 0L;
        long hours = 0L;
        long days = 0L;
        long weeks = 0L;
        long months = 0L;
        long years = 0L;

        // An exact boundary carries: 60 seconds read "1 Minute".
        while (millis >= 1000) {
            millis -= 1000;
            seconds++;
        }
        while (seconds >= 60) {
            seconds -= 60;
            minutes++;
        }
        while (minutes >= 60) {
            minutes -= 60;
            hours++;
        }
        while (hours >= 24) {
            hours -= 24;
            days++;
        }
        while (days >= 7) {
            days -= 7;
            weeks++;
        }
        while (weeks >= 4) {
            weeks -= 4;
            months++;
        }
        while (months >= 12) {
            months -= 12;
            years++;
        }

        // Units are checked from largest to smallest, and the first nonzero one is returned while
        // all smaller remainders are dropped; for example, 40 days become 5 weeks 5 days, then 1
        // month 1 week 5 days, and the result is "1 Monat".
        if (years != 0) {
            if (years == 1) {
                return "§e1 Jahr";
            } else {
                return "§e" + years + " Jahre";
            }
        }
        if (months != 0) {
            if (months == 1) {
                return "§e1 Monat";
            } else {
                return "§e" + months + " Monate";
            }
        }
        if (weeks != 0) {
            if (weeks == 1) {
                return "§e1 Woche";
            } else {
                return "§e" + weeks + " Wochen";
            }
        }
        if (days != 0) {
            if (days == 1) {
                return "§e1 Tag";
            } else {
                return "§e" + days + " Tage";
            }
        }
        if (hours != 0) {
            if (hours == 1) {
                return "§e1 Stunde";
            } else {
                return "§e" + hours + " Stunden";
            }
        }
        if (minutes != 0) {
            if (minutes == 1) {
                return "§e1 Minute";
            } else {
                return "§e" + minutes + " Minuten";
            }
        }
        // Anything under one minute, zero included, gives the same text.
        if (seconds != 0) {
            return "§eGerade eben";
        }
        return "§eGerade eben";
    }
}
