/*
 * Keeps one data source per JVM: the first start() creates it and binds it in JNDI. Every call
 * then drops and recreates the demo table and the three procedures, so each caller begins with an
 * empty table and known procedures.
 */
package ca.obtato.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;

// Does the application server's part for the tests and the example: MariaDB stands in for Sybase,
// simple-jndi (src/test/resources/jndi.properties) for the server's JNDI.
public class TestHost {

	/**
	 * Static and null-checked, so the JNDI bind runs only once per JVM while the schema reset runs
	 * on every start().
	 */
	static DataSource dataSource;

	// Binds the data source under java:comp/env/jdbc/SybaseDataSource and lays the demo table and procedures anew.
	public static DataSource start() throws NamingException, SQLException {
		if (dataSource == null) {
			dataSource = new MariaDbDataSource("jdbc:mariadb://localhost:3306/test?user=root");
			Context ctx = new InitialContext();
			// Each subcontext is created one level at a time so the full name
			// java:comp/env/jdbc/SybaseDataSource resolves.
			ctx.createSubcontext("java:comp").createSubcontext("env").createSubcontext("jdbc").bind("SybaseDataSource", dataSource);
		}
		Connection conn = dataSource.getConnection();
		Statement stmt = conn.createStatement();
		// Each object is dropped before it is created, so a rerun never fails on an existing table
		// or procedure.
		stmt.execute("DROP TABLE IF EXISTS demo");
		stmt.execute("CREATE TABLE demo (id INT, big_id BIGINT, name VARCHAR(40), grade CHAR(1), price DECIMAL(10,2),"
				+ " due DATE, stamp DATETIME, active BOOLEAN, qty INT, note VARCHAR(40))");
		stmt.execute("DROP PROCEDURE IF EXISTS add_demo");
		// The INSERT has no column list, so the parameter order must match the table's column
		// order.
		stmt.execute("CREATE PROCEDURE add_demo(p_id INT, p_big BIGINT, p_name VARCHAR(40), p_grade CHAR(1), p_price DECIMAL(10,2),"
				+ " p_due DATE, p_stamp DATETIME, p_active BOOLEAN, p_qty INT, p_note VARCHAR(40))"
				+ " INSERT INTO demo VALUES (p_id, p_big, p_name, p_grade, p_price, p_due, p_stamp, p_active, p_qty, p_note)");
		stmt.execute("DROP PROCEDURE IF EXISTS find_demo");
		// The alias item is the label callProc callers see in place of name.
		stmt.execute("CREATE PROCEDURE find_demo(p_grade CHAR(1)) SELECT id, name AS item, price FROM demo WHERE grade = p_grade ORDER BY id");
		stmt.execute("DROP PROCEDURE IF EXISTS fail_demo");
		// SQLSTATE 45000 raises a user-defined error, and the error code 20100 is what the tests
		// expect.
		stmt.execute("CREATE PROCEDURE fail_demo() SIGNAL SQLSTATE '45000' SET MYSQL_ERRNO = 20100, MESSAGE_TEXT = 'Demo refused'");
		conn.close();
		return dataSource;
	}
}
