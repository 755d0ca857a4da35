/*
 * Keeps one JDBC connection to a MySQL database and stores one row per player, holding UUID, NAME,
 * NOTIFY and CHAT, in a configurable table. The constructor opens the connection and creates the
 * table, and every other method uses that connection, so closeConnection has to be the last call.
 * The NOTIFY and CHAT flags are stored as the text from String.valueOf and read back with
 * Boolean.parseBoolean. createPlayer is keyed by UUID; the setters and deleteUser are keyed by
 * name and do nothing if no row has that name. SQL errors are printed, and the read methods then
 * return null or false.
 */
package manager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MySQL {

    private final ExecutorService service = Executors.newCachedThreadPool();
    private final String host;
    private final String database;
    private final int port;
    private final String user;
    private final String password;
    /**
     * Concatenated unquoted into every statement, so it must be a plain valid table name; only the
     * row values go through placeholders.
     */
    private final String table;
    /**
     * Null until connecttoDB succeeds; closeConnection closes it but does not set it back to null.
     */
    private Connection connection;

    public MySQL(String host, String database, String user, String password, int port, String table){
        this.host = host;
        this.database = database;
        this.user = user;
        this.password = password;
        this.port = port;
        this.table = table;
        // The connection is opened inside the constructor. If it fails, the error is thrown on, so
        // the plugin fails to enable instead of running without a connection.
        this.connecttoDB();
    }

    private void connecttoDB(){
        if(this.connection == null) {
            try {
                this.connection = DriverManager.getConnection("jdbc:mysql://" + this.host + ":" + this.port + "/" + this.database + "?autoReconnect=true", this.user, this.password);
                System.out.println("Die Mysql Verbindung wurde hergestellt!");
                // IF NOT EXISTS makes this repeatable on every start; an existing table with other
                // columns is left as it is. NAME holds at most 16 characters, and NOTIFY and CHAT
                // hold "true" or "false".
                try (PreparedStatement preparedStatement = this.connection.prepareStatement("CREATE TABLE IF NOT EXISTS " + this.table + "(UUID VARCHAR(64),NAME VARCHAR(16),NOTIFY VARCHAR(16),CHAT VARCHAR(16))")) {
                    preparedStatement.execute();
                }
            } catch (SQLException exc) {
                System.out.println("Die Mysql Verbindung konnte nicht hergestellt werden!");
                // Wrapping in an unchecked exception lets the constructor throw without declaring
                // SQLException.
                throw new IllegalStateException(exc);
            }
        }else{
            System.out.println("Die Mysql Verbindung wurde bereits hergestellt");
        }
    }
    /**
     * With no connection this only prints a message, and a close failure is printed rather than
     * thrown.
     */
    public void closeConnection(){
        if(this.connection != null){
            try{
                this.connection.close();
                System.out.println("Die Verbindung wurde erfolgreich geschlossen!");
            }catch (SQLException exc){
                System.out.println("Fehler beim schließen der Verbindung");
                exc.printStackTrace();
            }
        }else{
            System.out.println("Fehler beim schließen der Verbindung. Wurde eine aufgebaut?");
        }
    }
    /**
     * True when at least one row has this name. On an SQL error it returns false, so the calling
     * setter skips its update.
     */
    private boolean exists_name(String name){
        try (PreparedStatement preparedStatement = this.connection.prepareStatement("SELECT NAME FROM "+this.table+" WHERE NAME=?")) {
            preparedStatement.setString(1, name);
            ResultSet rs = preparedStatement.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Used only by createPlayer to avoid inserting a second row for the same UUID.
     */
    private boolean exists_uuid(String uuid){
        try (PreparedStatement preparedStatement = this.connection.prepareStatement("SELECT UUID FROM "+this.table+" WHERE UUID=?")) {
            preparedStatement.setString(1, uuid);
            ResultSet rs = preparedStatement.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A new row starts with NOTIFY and CHAT both "false". For a known UUID nothing happens, even
     * if the name differs; use setName for that.
     */
    public void createPlayer(String name, String uuid){
        if(!this.exists_uuid(uuid)){
            try (PreparedStatement preparedStatement = this.connection.prepareStatement("INSERT INTO "+this.table+" (UUID,NAME,NOTIFY,CHAT) VALUES (?,?,?,?)")) {
                preparedStatement.setString(1, uuid);
                preparedStatement.setString(2, name);
                preparedStatement.setString(3, String.valueOf(false));
                preparedStatement.setString(4, String.valueOf(false));
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates every row with this name. The existence check only avoids the update when there is
     * no match.
     */
    public void setNotify(String name, boolean notify){
        if(this.exists_name(name)) {
            try (PreparedStatement preparedStatement = this.connection.prepareStatement("UPDATE "+this.table+" SET NOTIFY=? WHERE NAME=?")) {
                preparedStatement.setString(1, String.valueOf(notify));
                preparedStatement.setString(2, name);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void setChat(String name, boolean chat){
        if(this.exists_name(name)){
            try (PreparedStatement preparedStatement = this.connection.prepareStatement("UPDATE "+this.table+" SET CHAT=? WHERE NAME=?")) {
                preparedStatement.setString(1, String.valueOf(chat));
                preparedStatement.setString(2, name);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renames every row whose NAME equals name; the UUID is kept, so reads by UUID still find the
     * player.
     */
    public void setName(String name, String newName){
        if(this.exists_name(name)){
            try (PreparedStatement preparedStatement = this.connection.prepareStatement("UPDATE "+this.table+" SET NAME=? WHERE NAME=?")) {
                preparedStatement.setString(1, newName);
                preparedStatement.setString(2, name);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the UUID of the first row with this name, or null when there is none or the query
     * fails.
     */
    public String getUUID(String name){
        try (PreparedStatement preparedStatement = this.connection.prepareStatement("SELECT * FROM "+this.table +" WHERE NAME=?")) {
            preparedStatement.setString(1, name);
            ResultSet rs = preparedStatement.executeQuery();
            if(!rs.next()){
                return null;
            }else{
                return rs.getString("UUID");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getName(String uuid){
        try (PreparedStatement preparedStatement = this.connection.prepareStatement("SELECT * FROM "+this.table +" WHERE UUID=?")) {
            preparedStatement.setString(1, uuid);
            ResultSet rs = preparedStatement.executeQuery();
            if(!rs.next()){
                return null;
            }else{
                return rs.getString("NAME");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * parseBoolean yields true only for "true" (ignoring case), so a missing row, a failed query
     * and a stored "false" all return false.
     */
    public boolean getNotify(String uuid){
        try (PreparedStatement preparedStatement = this.connection.prepareStatement("SELECT * FROM "+this.table +" WHERE UUID=?")) {
            preparedStatement.setString(1, uuid);
            ResultSet rs = preparedStatement.executeQuery();
            if(!rs.next()){
                return false;
            }else{
                return Boolean.parseBoolean(rs.getString("NOTIFY"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same lookup as getNotify but reads CHAT; an unknown UUID reads as false.
     */
    public boolean getChat(String uuid){
        try (PreparedStatement preparedStatement = this.connection.prepareStatement("SELECT * FROM "+this.table +" WHERE UUID=?")) {
            preparedStatement.setString(1, uuid);
            ResultSet rs = preparedStatement.executeQuery();
            if(!rs.next()){
                return false;
            }else{
                return Boolean.parseBoolean(rs.getString("CHAT"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes every row with this name; an unknown name is a no-op.
     */
    public void deleteUser(String name){
        if(this.exists_name(name)){
            try (PreparedStatement preparedStatement = this.connection.prepareStatement("DELETE FROM "+this.table+" WHERE NAME=?")) {
                preparedStatement.setString(1, name);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
