/*
 * Runs the TeamChat plug-in jar inside StandInProxy by typing join, say, quit and console lines,
 * then checks three things: the printed lines, the rows of the teamchat table, and the plug-in's
 * static state reached by reflection. start runs once before all tests. It drops the table,
 * deletes the plugins folder and redirects System.out into one shared buffer, then starts the
 * proxy so that enabling the plug-in writes a fresh config and creates the table; stop undoes
 * these steps in reverse order. All tests share one proxy, one plug-in instance and one database,
 * and they stay apart only by using different player names. A player who never quits stays online
 * and in the team list for the tests that run after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Stream;

import com.mysql.cj.jdbc.JdbcConnection;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the plug-in, loaded from its jar by the stand-in proxy as the start does, against the
 * MariaDB of the default config.yml. The run begins from an empty player table and a fresh data
 * folder; each test uses players of its own.
 */
public class TeamChatTest {

    /**
     * The default prefix from config.yml, with which every expected line is built; the reload test
     * swaps it out and restores it.
     */
    private static final String PREFIX = "§eTeamChat §7● §e";
    private static final String NO_PERMISSIONS = PREFIX + "§cDu hast keine Berichtigung!";
    /**
     * A folder apart from the one DisablingTest uses, so the two classes never share a jar copy or
     * a data folder.
     */
    private static final File PLUGINS = new File("target/test-proxy/plugins");
    private static final File CONFIG = new File(PLUGINS, "TeamChat/config.yml");

    /**
     * Everything printed while System.out is redirected: player messages arrive as "[name] text",
     * while console-side prints arrive without a bracket.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Collects the throwables of records logged by the proxy's logger, so an error that is logged
     * instead of thrown can still fail a test.
     */
    private static final List<Throwable> logged = Collections.synchronizedList(new ArrayList<>());
    private static PrintStream standardOut;
    private static Connection database;
    private static StandInProxy proxy;
    private static Class<?> plugin;

    @BeforeClass
    public static void start() throws Exception {
        // The table is dropped before the proxy starts, so the plug-in's enable step must create
        // it again; swapping these two steps would leave the previous run's rows in place.
        database = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/plugins", "admin", "admin");
        database.createStatement().execute("DROP TABLE IF EXISTS teamchat");
        if (PLUGINS.exists()) {
            try (Stream<Path> files = Files.walk(PLUGINS.toPath())) {
                // Files.walk gives each folder before its contents, so the reversed order deletes
                // files before their folders; File.delete leaves a non-empty folder in place.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        standardOut = System.out;
        // The output is redirected before the proxy starts, so anything printed while the plug-in
        // enables is captured too; autoflush makes each println land in the buffer at once.
        System.setOut(new PrintStream(output, true, "UTF-8"));
        // The system property "jar" must name the built plug-in jar; if it is unset, new
        // File(null) throws NullPointerException.
        proxy = StandInProxy.start(PLUGINS, new File(System.getProperty("jar")));
        // The handler is added only after the plug-in has enabled, so any records logged during
        // enabling are not collected.
        ProxyServer.getInstance().getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Records without a throwable, such as plain status messages, are ignored.
                if (record.getThrown() != null) {
                    logged.add(record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // The plug-in's classes come from its jar's own class loader, so they are reached by
        // reflection through this Class instead of being named in the test.
        plugin = ProxyServer.getInstance().getPluginManager().getPlugin("TeamChat").getClass();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Disables the plug-in while output is still captured, then restores standard output, and
        // only then closes the test's own database connection.
        proxy.stop();
        System.setOut(standardOut);
        database.close();
    }

    /** Types the lines into the stand-in proxy and returns what was printed meanwhile. */
    private static List<String> type(String... lines) throws Exception {
        output.reset();
        for (String line : lines) {
            proxy.type(line);
        }
        String printed = output.toString("UTF-8");
        // An empty capture gives an empty list, because "".split("\n") would give one empty string
        // instead of none.
        return printed.isEmpty() ? Collections.emptyList() : Arrays.asList(printed.split("\n"));
    }

    private static String column(String name, String column) throws Exception {
        // Only the name is bound as a parameter; the column name is pasted into the SQL text, so
        // callers pass fixed column names. The method returns the first matching row's value, or
        // null when no row has that name.
        PreparedStatement statement = database.prepareStatement("SELECT " + column + " FROM teamchat WHERE NAME=?");
        statement.setString(1, name);
        ResultSet result = statement.executeQuery();
        return result.next() ? result.getString(1) : null;
    }

    private static String uuid(String name) {
        // The player must be online: getPlayer gives null for an unknown name, and this line then
        // throws NullPointerException.
        return ProxyServer.getInstance().getPlayer(name).getUniqueId().toString();
    }

    /** Calls a method of the plug-in's MySQL, reached as other code reaches it: TeamChat.getMySQL(). */
    private static Object mySQL(String method, String... args) throws Exception {
        // getMySQL is invoked with a null receiver, so it has to be static.
        Object mySQL = plugin.getMethod("getMySQL").invoke(null);
        Class<?>[] types = new Class<?>[args.length];
        // Every argument is typed as String, so only methods whose parameters are all Strings can
        // be called; any other signature throws NoSuchMethodException.
        Arrays.fill(types, String.class);
        return mySQL.getClass().getMethod(method, types).invoke(mySQL, (Object[]) args);
    }

    /** The statements still open on the plug-in's connection. */
    private static int openStatements() throws Exception {
        Object mySQL = plugin.getMethod("getMySQL").invoke(null);
        // Reads the private field "connection" and casts it to Connector/J's JdbcConnection.
        // getActiveStatementCount then counts the statements not yet closed, which requires the
        // field to hold the driver's connection itself.
        Field connection = mySQL.getClass().getDeclaredField("connection");
        connection.setAccessible(true);
        return ((JdbcConnection) connection.get(mySQL)).getActiveStatementCount();
    }

    /** Another plug-in that refuses every login after TeamChat's listener has run. */
    public static class RefuseLogins implements Listener {
        @EventHandler(priority = EventPriority.HIGHEST)
        public void onLogin(LoginEvent event) {
            event.setCancelled(true);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Long> teamList() throws Exception {
        // A static map from a player's UUID string to the time the player became active, in epoch
        // milliseconds, as the duration test writes into it.
        return (Map<String, Long>) plugin.getMethod("getTeamChat").invoke(null);
    }

    @Test
    public void enablingWritesTheConfigCreatesTheTableRegistersBothCommandsAndNeedsTheDatabase() throws Exception {
        // The config exists only because enabling wrote it into the freshly deleted folder; each
        // key is named in its assertion message, so a failure shows which key is missing.
        Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(CONFIG);
        for (String key : new String[]{"mysql.host", "mysql.port", "mysql.user", "mysql.password", "mysql.database", "mysql.table",
                "prefix", "noPermissions", "permission", "reload_permission", "is_not_player", "plugin_reloaded",
                "teamchat_notify_already_on", "teamchat_notify_already_off", "teamchat_notify_on", "teamchat_notify_off",
                "teamchat_chat_already_on", "teamchat_chat_already_off", "teamchat_chat_on", "teamchat_chat_off",
                "teamchat_warning", "teamchat_chat_format", "teamchat_join_message", "teamchat_logout"}) {
            assertTrue(key, config.contains(key));
        }
        assertTrue(database.createStatement().executeQuery("SHOW TABLES LIKE 'teamchat'").next());
        type("join erin teamchat.use");
        List<String> teamchat = type("say erin /teamchat");
        // /teamchat with no argument answers with four lines, and the /tc alias must give the very
        // same lines.
        assertEquals(4, teamchat.size());
        assertEquals(teamchat, type("say erin /tc"));
        try {
            // Builds manager.MySQL from the plug-in's class loader with a wrong password.
            // Reflection wraps whatever the constructor throws in InvocationTargetException, and
            // its cause must be IllegalStateException; if the construction succeeds, the fail call
            // below is reached.
            plugin.getClassLoader().loadClass("manager.MySQL").getConstructor(String.class, String.class, String.class, String.class, int.class, String.class)
                    .newInstance("127.0.0.1", "plugins", "admin", "wrong", 3306, "teamchat");
            fail("a refused database login must fail the construction");
        } catch (InvocationTargetException refused) {
            assertTrue(refused.getCause() instanceof IllegalStateException);
        }
    }

    @Test
    public void loginCreatesTheRowAndANotifyMemberJoinsTheTeamUntilQuit() throws Exception {
        type("join dave teamchat.use");
        assertEquals(uuid("dave"), column("dave", "UUID"));
        // The flags are read back as the strings "false"; no toggle has run for a player who has
        // only just logged in.
        assertEquals("false", column("dave", "NOTIFY"));
        assertEquals("false", column("dave", "CHAT"));
        // Notify stays on across the quit, so the next join prints the two reminder lines.
        type("say dave /tc notify on", "quit dave");
        assertEquals(Arrays.asList("[dave] " + PREFIX + "§eDu bist derzeit im Teamchat aktiv", "[dave] " + PREFIX + "§6Fürs ausloggen /tc notify off"),
                type("join dave teamchat.use"));
        // A member who became active at that moment is listed as "Gerade eben".
        assertTrue(type("say dave /tc list").contains("[dave] " + PREFIX + "§6dave §eaktiv seit §6§eGerade eben §eChat: §6§cDeaktiviert"));
        // Fay turns on both notify and chat, and dave quits, which must take dave out of the team.
        type("join fay teamchat.use", "say fay /tc notify on", "say fay /tc chat on", "quit dave");
        PluginManager pluginManager = ProxyServer.getInstance().getPluginManager();
        Listener refusal = new RefuseLogins();
        // The listener is registered under TeamChat's plug-in and unregistered right after, so
        // later logins go through again.
        pluginManager.registerListener(pluginManager.getPlugin("TeamChat"), refusal);
        // A cancelled login never reaches PostLoginEvent in StandInProxy, so the row dave kept
        // with notify on must not bring dave back into the team.
        assertEquals(Arrays.asList("error: the login of dave was cancelled"), type("join dave teamchat.use"));
        pluginManager.unregisterListener(refusal);
        List<String> printed = type("say fay after dave left");
        // Fay's text reaches only fay; no "[dave]" line shows that the refused login did not put
        // dave back into the team.
        assertTrue(printed.contains("[fay] " + PREFIX + "§efay §7> §6after dave left"));
        assertFalse(printed.toString().contains("[dave]"));
        // logged is shared by the whole class, so this also covers every test that ran before this
        // one.
        assertTrue(logged.isEmpty());
    }

    @Test
    public void notifyOnAndOffFollowTheColumn() throws Exception {
        type("join gina teamchat.use");
        assertEquals(Arrays.asList("[gina] " + PREFIX + "§aDir werden Benarchichtigungen vom Teamchat gesendet"), type("say gina /tc notify on"));
        assertEquals("true", column("gina", "NOTIFY"));
        // Repeating a toggle answers with the "already" message, and the column does not change.
        assertEquals(Arrays.asList("[gina] " + PREFIX + "§cDir werden bereits Benarchichtigungen gesendet"), type("say gina /tc notify on"));
        assertEquals(Arrays.asList("[gina] " + PREFIX + "§cDir werden nun keine Benarchichtigungen vom Teamchat gesendet"), type("say gina /tc notify off"));
        assertEquals("false", column("gina", "NOTIFY"));
        assertEquals(Arrays.asList("[gina] " + PREFIX + "§cDir werden bereits keine Benarchichtigungen gesendet!"), type("say gina /tc notify off"));
    }

    @Test
    public void chatOnAndOffFollowTheColumn() throws Exception {
        type("join hank teamchat.use");
        assertEquals(Arrays.asList("[hank] " + PREFIX + "§eDu kannst nun im Teamchat schreiben"), type("say hank /tc chat on"));
        assertEquals("true", column("hank", "CHAT"));
        assertEquals(Arrays.asList("[hank] " + PREFIX + "§cDu kannst bereits im Teamchat schreiben"), type("say hank /tc chat on"));
        assertEquals(Arrays.asList("[hank] " + PREFIX + "§cDu schreibst nun nichtmehr im Teamchat"), type("say hank /tc chat off"));
        assertEquals("false", column("hank", "CHAT"));
        assertEquals(Arrays.asList("[hank] " + PREFIX + "§cDu schreibst bereits außerhalb des Teamchats"), type("say hank /tc chat off"));
    }

    @Test
    public void teamChatGoesToTheNotifyMembersOnly() throws Exception {
        // Kay joins without teamchat.use; ivy and jack turn on notify, and only ivy turns on chat.
        type("join ivy teamchat.use", "join jack teamchat.use", "join kay", "say ivy /tc notify on", "say jack /tc notify on", "say ivy /tc chat on");
        List<String> printed = type("say ivy hello team");
        assertTrue(printed.contains("[ivy] " + PREFIX + "§eivy §7> §6hello team"));
        assertTrue(printed.contains("[jack] " + PREFIX + "§eivy §7> §6hello team"));
        assertFalse(printed.toString().contains("[kay]"));
        // No "[server]" line means the chat event was cancelled, so StandInProxy did not echo the
        // text as public chat.
        assertFalse(printed.toString().contains("[server]"));
        type("say ivy /tc notify off");
        // With chat still on but notify off, the text is refused and also not passed on as public
        // chat.
        assertEquals(Arrays.asList("[ivy] " + PREFIX + "§cDu kannst nur was im Teamchat schreiben wenn du die Benarchichtigungen aktiviert hast"),
                type("say ivy nobody hears this"));
        assertEquals(Arrays.asList("[ivy] " + PREFIX + "§cDu schreibst nun nichtmehr im Teamchat"), type("say ivy /tc chat off"));
        // Once chat is off, the same player's text goes out as ordinary public chat.
        assertEquals(Arrays.asList("[server] ivy: hello all"), type("say ivy hello all"));
    }

    @Test
    public void listShowsEachMemberWithTheChatState() throws Exception {
        type("join lena teamchat.use", "join mia teamchat.use", "say lena /tc notify on", "say lena /tc chat on", "say mia /tc notify on");
        List<String> printed = type("say mia /tc list");
        // An active chat shows as green "Aktiviert" and an inactive one as red "Deaktiviert".
        assertTrue(printed.contains("[mia] " + PREFIX + "§6lena §eaktiv seit §6§eGerade eben §eChat: §6§aAktiviert"));
        assertTrue(printed.contains("[mia] " + PREFIX + "§6mia §eaktiv seit §6§eGerade eben §eChat: §6§cDeaktiviert"));
    }

    @Test
    public void reloadTakesTheEditedConfigOnlyWithTheReloadPermission() throws Exception {
        type("join max teamchat.use teamchat.reload", "join nina teamchat.use");
        // The original bytes are kept so that the finally block restores the file exactly.
        byte[] original = Files.readAllBytes(CONFIG.toPath());
        try {
            // Changes only the prefix; the reload must pick it up, for example "[max] §bTeam: …"
            // instead of the default prefix.
            Files.write(CONFIG.toPath(), new String(original, StandardCharsets.UTF_8).replace("prefix: §eTeamChat §7● §e", "prefix: '§bTeam: '").getBytes(StandardCharsets.UTF_8));
            // "Messages loaded!" has no bracket, so it is printed directly and not sent to a
            // player.
            assertEquals(Arrays.asList("Messages loaded!", "[max] §bTeam: §aDas Plugin wurde neugeladen"), type("say max /tc reload"));
            assertEquals(Arrays.asList("[nina] §bTeam: §cDu hast keine Berichtigung!"), type("say nina /tc reload"));
        } finally {
            Files.write(CONFIG.toPath(), original);
            // Reloads once more so that later tests see the default prefix again.
            type("say max /tc reload");
        }
    }

    @Test
    public void refusalsAnswerWithTheirMessages() throws Exception {
        type("join oscar", "join paul teamchat.use");
        // Oscar lacks teamchat.use, so even /tc list is refused.
        assertEquals(Arrays.asList("[oscar] " + NO_PERMISSIONS), type("say oscar /tc list"));
        List<String> syntax = Arrays.asList(
                "[paul] " + PREFIX + "§6/teamchat notify [on/off] §7- §eBenarchichtigungen an- oder ausschalten",
                "[paul] " + PREFIX + "§6/teamchat chat [on/off] §7- §eStellt den Chat auf Teamchat oder Globalen Chat um",
                "[paul] " + PREFIX + "§6/teamchat reload §7- §eLadet das Plugin neu (Permission: teamchat.reload)",
                "[paul] " + PREFIX + "§6/teamchat list §7- §eListet alle aktiven Teammitglieder im Teamchat auf");
        assertEquals(syntax, type("say paul /tc"));
        // An unknown subcommand gives the same four syntax lines as no subcommand.
        assertEquals(syntax, type("say paul /tc unknown"));
        // The console holds every permission in StandInProxy, so this refusal must come from the
        // sender not being a player.
        assertEquals(Arrays.asList("[console] " + PREFIX + "§cDieser Befehl ist nur für Spieler geeignet"), type("console teamchat"));
    }

    @Test
    public void listTellsHowLongAMemberIsActiveInTheLargestUnit() throws Exception {
        long minute = 60_000L;
        long day = 24 * 60 * minute;
        // Each elapsed time is expected in its largest whole unit, rounded down, with German
        // singular or plural. For example, 150_000 ms is 2.5 minutes and shows "2 Minuten", and 10
        // days shows "1 Woche".
        Object[][] cases = {
                {90_000L, "1 Minute"}, {150_000L, "2 Minuten"}, {90 * minute, "1 Stunde"}, {150 * minute, "2 Stunden"},
                {36 * 60 * minute, "1 Tag"}, {60 * 60 * minute, "2 Tage"}, {10 * day, "1 Woche"}, {17 * day, "2 Wochen"},
                {42 * day, "1 Monat"}, {70 * day, "2 Monate"}, {420 * day, "1 Jahr"}, {840 * day, "2 Jahre"}};
        type("join quinn teamchat.use");
        try {
            for (int i = 0; i < cases.length; i++) {
                // Adds a row so that the list can find the name member0, member1 and so on for
                // each uuid key.
                mySQL("createPlayer", "member" + i, "uuid-" + i);
                // Backdates each member's start by the case's offset, so the list sees that much
                // elapsed time.
                teamList().put("uuid-" + i, System.currentTimeMillis() - (Long) cases[i][0]);
            }
            List<String> printed = type("say quinn /tc list");
            for (int i = 0; i < cases.length; i++) {
                assertTrue(cases[i][1].toString(), printed.contains("[quinn] " + PREFIX + "§6member" + i + " §eaktiv seit §6§e" + cases[i][1] + " §eChat: §6§cDeaktiviert"));
            }
        } finally {
            for (int i = 0; i < cases.length; i++) {
                // Removes the fake members from the team list so that later lists do not show
                // them; their table rows stay.
                teamList().remove("uuid-" + i);
            }
        }
    }

    @Test
    public void tableCallsFindRenameAndDeleteRowsAndCloseTheirStatements() throws Exception {
        // Takes the count first, so the final comparison shows that every call below closed its
        // statements.
        int open = openStatements();
        type("join rosa");
        String uuid = uuid("rosa");
        mySQL("setName", "rosa", "rosalie");
        assertEquals(uuid, mySQL("getUUID", "rosalie"));
        assertEquals("rosalie", mySQL("getName", uuid));
        // After the rename, the old name finds no UUID and gives null.
        assertNull(mySQL("getUUID", "rosa"));
        mySQL("deleteUser", "rosalie");
        assertNull(column("rosalie", "UUID"));
        assertNull(mySQL("getName", uuid));
        // For a deleted user, getNotify and getChat must give false; they must neither throw nor
        // give null.
        assertEquals(false, mySQL("getNotify", uuid));
        assertEquals(false, mySQL("getChat", uuid));
        assertEquals(open, openStatements());
    }
}
