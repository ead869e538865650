/*
 * Holds one JDBC Connection with a plain and an extended Statement for a pooled SQL connector. It
 * ties the transaction nesting level to autocommit: the first increaseDedicated turns autocommit
 * off, and the decrease back to level 0 turns it on again. reset rolls back whatever transaction
 * is open. A failure while restoring autocommit closes the connection, so isOpen then reports it
 * closed.
 */
package palio.connectors;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import palio.PalioException;

/**
 * Pooled JDBC connection with its simple and scrollable statements; autocommit is off
 * while the connection is dedicated to a transaction.
 */
public class SQLConnection extends PooledConnection {

  private Connection connection;
  private Statement statement;
  private Statement extendedStatement;

  public SQLConnection(SQLConnector connector, Connection connection,
      Statement statement, Statement extendedStatement) {
    super(connector);
    init(connection, statement, extendedStatement);
  }

  void init(Connection connection, Statement statement, Statement extendedStatement) {
    this.connection = connection;
    this.statement = statement;
    this.extendedStatement = extendedStatement;
  }

  public Connection getConnection() {
    return connection;
  }

  public Statement getStatement() {
    return statement;
  }

  public Statement getStatement(boolean extended) {
    return extended ? extendedStatement : statement;
  }

  public boolean isOpen() {
    try {
      return !connection.isClosed();
    } catch (SQLException e) {
      return false;
    }
  }

  public void close() {
    try {
      connection.close();
    } catch (SQLException e) {}
  }

  public void increaseDedicated() throws PalioException {
    // Only the outermost level changes autocommit; nested levels just count. Going from level 0 to
    // 1 to 2 switches autocommit off once.
    if (dedicatedLevel() == 0) {
      try {
        connection.setAutoCommit(false);
      } catch (SQLException e) {
        throw new PalioException(e);
      }
    }
    super.increaseDedicated();
  }

  public int decreseDedicated() {
    int level = super.decreseDedicated();
    if (level == 0) {
      try {
        connection.setAutoCommit(true);
      } catch (SQLException e) {
        // Closing here means the connection no longer reports itself open when its autocommit
        // state is unknown.
        close();
      }
    }
    return level;
  }

  public void reset() {
    try {
      // Autocommit off means a transaction was left open. Its work is rolled back and autocommit
      // restored before the level is cleared.
      if (!connection.getAutoCommit()) {
        connection.rollback();
        connection.setAutoCommit(true);
      }
    } catch (SQLException e) {
      close();
    }
    super.reset();
  }
}
