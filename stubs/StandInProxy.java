/*
 * A stand-in for the BungeeCord proxy, not the proxy itself. It plays the host's part so that the
 * plug-in's own code runs as it does in the proxy: it loads the plug-in jar from a plugins folder
 * with the API's own PluginManager, fires the proxy's events for players typed on standard input
 * and prints what each player and the console are sent. Members that neither the plug-in nor the
 * API's own classes call throw UnsupportedOperationException.
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final CommandSender console = connection(CommandSender.class, "console", null);
    private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[]{ProxyConfig.class}, (self, method, args) -> {
        if (method.getName().equals("isLogCommands")) {
            // A fixed false here, whereas the real proxy reads this setting from its config file.
            return false;
        }
        throw new UnsupportedOperationException(method.toString());
    });
    private final File pluginsFolder;

    private StandInProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    /**
     * Puts the jar into the plugins folder (the plug-in's data folder beside it stays as it was),
     * then detects, loads and enables the plug-ins as the proxy does at its start.
     */
    public static StandInProxy start(File pluginsFolder, File jar) throws IOException {
        pluginsFolder.mkdirs();
        Files.copy(jar.toPath(), new File(pluginsFolder, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        StandInProxy proxy = new StandInProxy(pluginsFolder);
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(pluginsFolder);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        return proxy;
    }

    public static void main(String[] args) throws IOException {
        StandInProxy proxy = start(new File("plugins"), new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            proxy.type(line);
        }
        proxy.stop();
    }

    /**
     * Runs one typed line: join NAME [PERMISSION...], say NAME TEXT, console TEXT or quit NAME.
     */
    public void type(String line) {
        String[] words = line.trim().split(" +", 3);
        String verb = words[0];
        if (verb.equals("join") && words.length > 1) {
            String name = words[1];
            Set<String> permissions = new HashSet<>(Arrays.asList(words.length > 2 ? words[2].split(" +") : new String[0]));
            // The callback is empty, and the player is added as soon as callEvent returns. The
            // real proxy goes on with a login only inside that callback, once any intents
            // registered by listeners have completed.
            if (pluginManager.callEvent(new LoginEvent(connection(PendingConnection.class, name, null), (result, error) -> { })).isCancelled()) {
                System.out.println("error: the login of " + name + " was cancelled");
                return;
            }
            ProxiedPlayer player = connection(ProxiedPlayer.class, name, permissions);
            players.put(name.toLowerCase(), player);
            pluginManager.callEvent(new PostLoginEvent(player, null, (result, error) -> { }));
        } else if (verb.equals("console") && words.length > 1) {
            if (!pluginManager.dispatchCommand(console, line.trim().substring("console".length()).trim())) {
                System.out.println("[console] unknown command");
            }
        } else if ((verb.equals("say") || verb.equals("quit")) && words.length > 1) {
            ProxiedPlayer player = getPlayer(words[1]);
            if (player == null) {
                System.out.println("error: " + words[1] + " is not online");
            } else if (verb.equals("quit")) {
                pluginManager.callEvent(new PlayerDisconnectEvent(player));
                players.remove(player.getName().toLowerCase());
            } else {
                String text = words.length > 2 ? words[2] : "";
                ChatEvent event = pluginManager.callEvent(new ChatEvent(player, null, text));
                if (!event.isCancelled() && (!text.startsWith("/") || !pluginManager.dispatchCommand(player, text.substring(1)))) {
                    System.out.println("[server] " + player.getName() + ": " + text);
                }
            }
        } else if (!verb.isEmpty()) {
            System.out.println("error: unknown line, use join, say, console, quit or stop");
        }
    }

    /**
     * A player, a pending connection or the console, with the members the plug-in calls. A null
     * permission set holds every permission, as the console does. What it is sent is printed as
     * [NAME] text.
     */
    private static <T> T connection(Class<T> type, String name, Set<String> permissions) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "hasPermission":
                    return permissions == null || permissions.contains((String) args[0]);
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                default:
                    // Only String messages are printed; BaseComponent messages, which a real
                    // player receives, throw here.
                    if (method.getName().equals("sendMessage") && args[0] instanceof String) {
                        System.out.println("[" + name + "] " + args[0]);
                        return null;
                    }
                    throw new UnsupportedOperationException(method.toString());
            }
        }));
    }

    @Override
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            // Only calls onDisable on each plug-in. The real proxy's stop also disconnects the
            // players, shuts down its listeners and then ends the process, while this one returns
            // and leaves the JVM running.
            plugin.onDisable();
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        for (ProxiedPlayer player : players.values()) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Returns the key unchanged and ignores the arguments; the real proxy looks the key up in
        // its message bundle and formats it with them.
        return name;
    }

    @Override public String getName() { throw new UnsupportedOperationException(); }
    @Override public String getVersion() { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> getPlayers() { throw new UnsupportedOperationException(); }
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String name) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
