/*
 * Serves as the plugin's entry point and holder of shared state. The plugin instance, the MySQL
 * handle, the FileManager and the notify map are static, so commands and listeners reach them
 * without a reference. Configured message texts, permission nodes and MySQL settings are instance
 * fields read through getInstance(). onEnable sets the instance first, runs createFiles, then
 * builds the MySQL connection from the getter values. After that it creates the commands and
 * listeners, whose constructors register themselves.
 */
package main;

import events.Chat;
import events.Join;

import java.util.concurrent.ConcurrentHashMap;

import manager.FileManager;
import manager.MySQL;

import net.md_5.bungee.api.plugin.Plugin;

public class TeamChat extends Plugin {

    /**
     * Keys are UUID strings and values are the epoch milliseconds when notify became active. It is
     * read and written from events and commands on the proxy's threads, so it is concurrent.
     */
    private static ConcurrentHashMap<String, Long> teamChat = new ConcurrentHashMap<String, Long>();
    /**
     * Stays null until onEnable sets it; every command and listener calls getInstance() both to
     * register and for each message text, so none of them may be built earlier.
     */
    private static TeamChat instance;
    /**
     * Built once in onEnable; the reload command does not replace it, so changes to the connection
     * settings only take effect on a new enable.
     */
    private static MySQL mySQL;
    private static FileManager fileManager;

    public static TeamChat getInstance() {
        return instance;
    }

    public static void setInstance(TeamChat instance) {
        TeamChat.instance = instance;
    }

    public static ConcurrentHashMap<String, Long> getTeamChat() {
        return teamChat;
    }

    /**
     * Commands and listeners fetch the map through getTeamChat() each time, so a replacement map
     * is the one used from the next call on.
     */
    public static void setTeamChat(ConcurrentHashMap<String, Long> teamChat) {
        TeamChat.teamChat = teamChat;
    }

    public static MySQL getMySQL() {
        return mySQL;
    }

    public static void setMySQL(MySQL mySQL) {
        TeamChat.mySQL = mySQL;
    }

    public static FileManager getFileManager() {
        return fileManager;
    }

    public static void setFileManager(FileManager fileManager) {
        TeamChat.fileManager = fileManager;
    }
    @Override
    public void onEnable() {
        // This must come first, because the FileManager step and the constructors below reach the
        // plugin through getInstance().
        this.instance = this;
        this.fileManager = new FileManager();
        this.fileManager.createFiles();
        // The port is stored as text and parsed here, and Integer.parseInt throws
        // NumberFormatException for non-numeric text, which ends onEnable before any command or
        // listener is registered.
        this.mySQL = new MySQL(getMysql_host(), getMysql_database(), getMysql_user(), getMysql_password(), Integer.parseInt(getMysql_port()), getMysql_table());
        new commands.TeamChat("teamchat");
        new commands.TeamChat("tc");
        new Chat();
        // Join's PostLoginEvent handler is the only place the map is filled from the database, so
        // players already online when the plugin enables are not in it until they reconnect or use
        // the notify command.
        new Join();
    }

    @Override
    public void onDisable() {
        // mySQL stays null when the connection failed and the plugin was not enabled.
        if(this.mySQL != null){
            this.mySQL.closeConnection();
        }
    }

    /**
     * The fields from here on hold texts and settings per instance, but they are reached through
     * the static getInstance(), so only the enabled instance is read.
     */
    private String prefix;
    private String noPerms;
    private String permission;
    private String doesnt_player;
    /**
     * Holding this node also passes the general permission check in the command, as an alternative
     * to the permission field.
     */
    private String reload_permission;
    private String plugin_reloaded;
    private String teamchat_notify_on;
    private String teamchat_notify_off;
    private String teamchat_notify_already_on;
    private String teamchat_notify_already_off;
    private String teamchat_chat_on;
    private String teamchat_chat_off;
    private String teamchat_chat_already_on;
    private String teamchat_chat_already_off;
    private String teamchat_chat_warning;
    /**
     * Chat replaces [prefix], [name] and [message] in this text with the configured prefix, the
     * sender's name and the raw message.
     */
    private String teamchat_chat_format;
    private String mysql_host;
    private String mysql_database;
    private String mysql_user;
    private String mysql_password;
    /**
     * Kept as a String and converted with Integer.parseInt only when the connection is built in
     * onEnable.
     */
    private String mysql_port;
    private String mysql_table;
    /**
     * Together with teamchat_logout, sent right after post-login, and only to players whose notify
     * flag is on.
     */
    private String teamchat_join_message;
    private String teamchat_logout;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getNoPerms() {
        return noPerms;
    }

    public void setNoPerms(String noPerms) {
        this.noPerms = noPerms;
    }

    public String getPlugin_reloaded() {
        return plugin_reloaded;
    }

    public void setPlugin_reloaded(String plugin_reloaded) {
        this.plugin_reloaded = plugin_reloaded;
    }

    public String getTeamchat_notify_off() {
        return teamchat_notify_off;
    }

    public void setTeamchat_notify_off(String teamchat_notify_off) {
        this.teamchat_notify_off = teamchat_notify_off;
    }

    public String getTeamchat_notify_on() {
        return teamchat_notify_on;
    }

    public void setTeamchat_notify_on(String teamchat_notify_on) {
        this.teamchat_notify_on = teamchat_notify_on;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getReload_permission() {
        return reload_permission;
    }

    public void setReload_permission(String reload_permission) {
        this.reload_permission = reload_permission;
    }

    public String getTeamchat_chat_off() {
        return teamchat_chat_off;
    }

    public void setTeamchat_chat_off(String teamchat_chat_off) {
        this.teamchat_chat_off = teamchat_chat_off;
    }

    public String getTeamchat_chat_on() {
        return teamchat_chat_on;
    }

    public void setTeamchat_chat_on(String teamchat_chat_on) {
        this.teamchat_chat_on = teamchat_chat_on;
    }

    public String getDoesnt_player() {
        return doesnt_player;
    }

    public void setDoesnt_player(String doesnt_player) {
        this.doesnt_player = doesnt_player;
    }

    public String getMysql_host() {
        return mysql_host;
    }

    public void setMysql_host(String mysql_host) {
        this.mysql_host = mysql_host;
    }

    public String getMysql_database() {
        return mysql_database;
    }

    public void setMysql_database(String mysql_database) {
        this.mysql_database = mysql_database;
    }

    public String getMysql_user() {
        return mysql_user;
    }

    public void setMysql_user(String mysql_user) {
        this.mysql_user = mysql_user;
    }

    public String getMysql_password() {
        return mysql_password;
    }

    public void setMysql_password(String mysql_password) {
        this.mysql_password = mysql_password;
    }

    public String getMysql_port() {
        return mysql_port;
    }

    public void setMysql_port(String mysql_port) {
        this.mysql_port = mysql_port;
    }

    public String getMysql_table() {
        return mysql_table;
    }

    public void setMysql_table(String mysql_table) {
        this.mysql_table = mysql_table;
    }

    public String getTeamchat_notify_already_on() {
        return teamchat_notify_already_on;
    }

    public void setTeamchat_notify_already_on(String teamchat_notify_already_on) {
        this.teamchat_notify_already_on = teamchat_notify_already_on;
    }

    public String getTeamchat_notify_already_off() {
        return teamchat_notify_already_off;
    }

    public void setTeamchat_notify_already_off(String teamchat_notify_already_off) {
        this.teamchat_notify_already_off = teamchat_notify_already_off;
    }

    public String getTeamchat_chat_already_on() {
        return teamchat_chat_already_on;
    }

    public void setTeamchat_chat_already_on(String teamchat_chat_already_on) {
        this.teamchat_chat_already_on = teamchat_chat_already_on;
    }

    public String getTeamchat_chat_already_off() {
        return teamchat_chat_already_off;
    }

    public void setTeamchat_chat_already_off(String teamchat_chat_already_off) {
        this.teamchat_chat_already_off = teamchat_chat_already_off;
    }

    public String getTeamchat_chat_warning() {
        return teamchat_chat_warning;
    }

    public void setTeamchat_chat_warning(String teamchat_chat_warning) {
        this.teamchat_chat_warning = teamchat_chat_warning;
    }

    public String getTeamchat_chat_format() {
        return teamchat_chat_format;
    }

    public void setTeamchat_chat_format(String teamchat_chat_format) {
        this.teamchat_chat_format = teamchat_chat_format;
    }

    public String getTeamchat_join_message() {
        return teamchat_join_message;
    }

    public void setTeamchat_join_message(String teamchat_join_message) {
        this.teamchat_join_message = teamchat_join_message;
    }

    public String getTeamchat_logout() {
        return teamchat_logout;
    }

    public void setTeamchat_logout(String teamchat_logout) {
        this.teamchat_logout = teamchat_logout;
    }
}
