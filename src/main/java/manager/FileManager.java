/*
 * Ensures the plugin's data folder and config.yml exist, writing a default config.yml on first
 * start, then copies every setting into the TeamChat singleton through its setters. Both branches
 * read the same keys in the same order, so a key added to one must be added to the other. The
 * prefix is always set first, because most message setters read it back through getPrefix and
 * prepend it. Permissions, MySQL settings and the chat format are passed on without the prefix.
 * Any IOException is printed and skipped, and "Messages loaded!" is printed either way.
 */
package manager;

import java.io.File;
import java.io.IOException;

import main.TeamChat;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Holds no settings itself; createFiles pushes everything it reads into TeamChat, so it has to run
 * before anything reads those values.
 */
public class FileManager {
    /**
     * Points at config.yml in the data folder once createFiles has run, and is null before that.
     */
    private File config;

    /**
     * Can be called again to reload: an existing file is re-read and the setters overwrite the
     * earlier values.
     */
    public void createFiles() {
        // The data folder has to exist before createNewFile below, which does not create missing
        // parent directories.
        if(!new File(TeamChat.getInstance().getDataFolder(), "").exists()){
            new File(TeamChat.getInstance().getDataFolder(), "").mkdirs();
        }
        this.config = new File(TeamChat.getInstance().getDataFolder(), "config.yml");
        // Only a missing file gets defaults; an existing file is never merged with them, so keys a
        // server owner deleted are not added back.
        if(!this.config.exists()){
            try {
                // The new file is empty, so the load below yields an empty configuration that the
                // following lines fill with defaults.
                this.config.createNewFile();
                Configuration configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(this.config);
                configuration.set("", "## _____                       ___ _           _  ");
                configuration.set("", "##/__   \\___  __ _ _ __ ___   / __\\ |__   __ _| |_ ");
                configuration.set("", "##  / /\\/ _ \\/ _` | '_ ` _ \\ / /  | '_ \\ / _` | __|");
                configuration.set("", "## / / |  __/ (_| | | | | | / /___| | | | (_| | |_ ");
                configuration.set("", "## \\/   \\___|\\__,_|_| |_| |_\\____/|_| |_|\\__,_|\\__|");
                configuration.set("", "");
                // The port is stored as the string "3306", not a number, so the value handed to
                // setMysql_port is a String and has to be parsed wherever an int is needed.
                configuration.set("mysql.host", "127.0.0.1");
                configuration.set("mysql.port", "3306");
                configuration.set("mysql.user", "admin");
                configuration.set("mysql.password", "admin");
                configuration.set("mysql.database", "plugins");
                configuration.set("mysql.table", "teamchat");
                configuration.set("prefix", "§eTeamChat §7● §e");
                configuration.set("noPermissions", "§cDu hast keine Berichtigung!");
                configuration.set("permission", "teamchat.use");
                configuration.set("reload_permission", "teamchat.reload");
                configuration.set("is_not_player", "§cDieser Befehl ist nur für Spieler geeignet");
                configuration.set("plugin_reloaded", "§aDas Plugin wurde neugeladen");
                configuration.set("teamchat_notify_already_on", "§cDir werden bereits Benarchichtigungen gesendet");
                configuration.set("teamchat_notify_already_off", "§cDir werden bereits keine Benarchichtigungen gesendet!");
                configuration.set("teamchat_notify_on", "§aDir werden Benarchichtigungen vom Teamchat gesendet");
                configuration.set("teamchat_notify_off", "§cDir werden nun keine Benarchichtigungen vom Teamchat gesendet");
                configuration.set("teamchat_chat_already_on", "§cDu kannst bereits im Teamchat schreiben");
                configuration.set("teamchat_chat_already_off", "§cDu schreibst bereits außerhalb des Teamchats");
                configuration.set("teamchat_chat_on", "§eDu kannst nun im Teamchat schreiben");
                configuration.set("teamchat_chat_off", "§cDu schreibst nun nichtmehr im Teamchat");
                configuration.set("teamchat_warning", "§cDu kannst nur was im Teamchat schreiben wenn du die Benarchichtigungen aktiviert hast");
                // Stored without the prefix; the [prefix], [name] and [message] tokens stay
                // exactly as written here.
                configuration.set("teamchat_chat_format", "[prefix]§e[name] §7> §6[message]");
                configuration.set("teamchat_join_message", "§eDu bist derzeit im Teamchat aktiv");
                configuration.set("teamchat_logout", "§6Fürs ausloggen /tc notify off");
                // Saving before the values are read back means the next start finds the file and
                // takes the else branch.
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, this.config);
                TeamChat.getInstance().setPrefix(configuration.getString("prefix"));
                TeamChat.getInstance().setNoPerms(TeamChat.getInstance().getPrefix() + configuration.getString("noPermissions"));
                TeamChat.getInstance().setPermission(configuration.getString("permission"));
                TeamChat.getInstance().setReload_permission(configuration.getString("reload_permission"));
                TeamChat.getInstance().setDoesnt_player(TeamChat.getInstance().getPrefix() + configuration.getString("is_not_player"));
                TeamChat.getInstance().setPlugin_reloaded(TeamChat.getInstance().getPrefix() + configuration.getString("plugin_reloaded"));
                TeamChat.getInstance().setTeamchat_notify_on(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_notify_on"));
                TeamChat.getInstance().setTeamchat_notify_off(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_notify_off"));
                TeamChat.getInstance().setTeamchat_notify_already_on(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_notify_already_on"));
                TeamChat.getInstance().setTeamchat_notify_already_off(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_notify_already_off"));
                TeamChat.getInstance().setTeamchat_chat_on(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_chat_on"));
                TeamChat.getInstance().setTeamchat_chat_off(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_chat_off"));
                TeamChat.getInstance().setTeamchat_chat_already_on(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_chat_already_on"));
                TeamChat.getInstance().setTeamchat_chat_already_off(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_chat_already_off"));
                // The MySQL values are copied raw, without the prefix, for use when the database
                // connection is built.
                TeamChat.getInstance().setMysql_host(configuration.getString("mysql.host"));
                TeamChat.getInstance().setMysql_port(configuration.getString("mysql.port"));
                TeamChat.getInstance().setMysql_user(configuration.getString("mysql.user"));
                TeamChat.getInstance().setMysql_password(configuration.getString("mysql.password"));
                TeamChat.getInstance().setMysql_database(configuration.getString("mysql.database"));
                TeamChat.getInstance().setMysql_table(configuration.getString("mysql.table"));
                TeamChat.getInstance().setTeamchat_chat_warning(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_warning"));
                TeamChat.getInstance().setTeamchat_chat_format(configuration.getString("teamchat_chat_format"));
                TeamChat.getInstance().setTeamchat_join_message(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_join_message"));
                TeamChat.getInstance().setTeamchat_logout(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_logout"));
            } catch (IOException e) {
                // If creating, loading or saving fails, the setters after the failing call are
                // never reached, and the method still goes on to print its message.
                e.printStackTrace();
            }
        }else{
            try {
                // Reads the file as the server owner left it; values come straight from the file
                // with no defaults filled in.
                Configuration configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(this.config);
                // As in the first-run branch, the prefix has to be set before any line that calls
                // getPrefix.
                TeamChat.getInstance().setPrefix(configuration.getString("prefix"));
                TeamChat.getInstance().setNoPerms(TeamChat.getInstance().getPrefix() + configuration.getString("noPermissions"));
                TeamChat.getInstance().setPermission(configuration.getString("permission"));
                TeamChat.getInstance().setReload_permission(configuration.getString("reload_permission"));
                TeamChat.getInstance().setDoesnt_player(TeamChat.getInstance().getPrefix() + configuration.getString("is_not_player"));
                TeamChat.getInstance().setPlugin_reloaded(TeamChat.getInstance().getPrefix() + configuration.getString("plugin_reloaded"));
                TeamChat.getInstance().setTeamchat_notify_on(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_notify_on"));
                TeamChat.getInstance().setTeamchat_notify_off(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_notify_off"));
                TeamChat.getInstance().setTeamchat_notify_already_on(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_notify_already_on"));
                TeamChat.getInstance().setTeamchat_notify_already_off(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_notify_already_off"));
                TeamChat.getInstance().setTeamchat_chat_on(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_chat_on"));
                TeamChat.getInstance().setTeamchat_chat_off(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_chat_off"));
                TeamChat.getInstance().setTeamchat_chat_already_on(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_chat_already_on"));
                TeamChat.getInstance().setTeamchat_chat_already_off(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_chat_already_off"));
                TeamChat.getInstance().setMysql_host(configuration.getString("mysql.host"));
                TeamChat.getInstance().setMysql_port(configuration.getString("mysql.port"));
                TeamChat.getInstance().setMysql_user(configuration.getString("mysql.user"));
                TeamChat.getInstance().setMysql_password(configuration.getString("mysql.password"));
                TeamChat.getInstance().setMysql_database(configuration.getString("mysql.database"));
                TeamChat.getInstance().setMysql_table(configuration.getString("mysql.table"));
                TeamChat.getInstance().setTeamchat_chat_warning(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_warning"));
                // Like the first-run branch, the chat format is stored without the prefix so its
                // placeholders stay as written.
                TeamChat.getInstance().setTeamchat_chat_format(configuration.getString("teamchat_chat_format"));
                TeamChat.getInstance().setTeamchat_join_message(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_join_message"));
                TeamChat.getInstance().setTeamchat_logout(TeamChat.getInstance().getPrefix() + configuration.getString("teamchat_logout"));
            }catch (IOException e){
                // A failed load leaves every TeamChat setting as it was before this call.
                e.printStackTrace();
            }
        }
        System.out.println("Messages loaded!");
    }
}
