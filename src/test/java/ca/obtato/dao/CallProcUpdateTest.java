/*
 * Runs CallProcUpdate against the database that TestHost.start resets before every test, then
 * reads the results back. Inserts go through the add_demo procedure, and rows come back through
 * find_demo. The tests check four things: each Java argument type lands in its matching demo
 * column, callProc returns rows as maps keyed by column label, the constructors find the data
 * source, and failures surface as exceptions.
 */
package ca.obtato.dao;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;

public class CallProcUpdateTest {

	DataSource ds;

	@Before
	public void setUp() throws Exception {
		// The demo table is rebuilt on every call, so each test starts with no rows.
		ds = TestHost.start();
	}

	@Test
	public void callUpdateProcBindsEachArgumentType() throws Exception {
		Date due = Date.valueOf("2026-12-11");
		Timestamp stamp = Timestamp.valueOf("2026-12-11 10:30:00");
		// The arguments follow add_demo's ten parameters in order; NullParmValue(Types.INTEGER)
		// sends a typed NULL for qty, while the bare null sends NULL for note.
		new CallProcUpdate().callUpdateProc("add_demo", 7, 8000000000L, "pear", 'B', new BigDecimal("2.50"),
				due, stamp, true, new NullParmValue(Types.INTEGER), null);

		// The check reads through the data source directly, not the DAO, so it sees what the
		// procedure actually wrote.
		Connection conn = ds.getConnection();
		ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM demo");
		assertTrue(rs.next());
		assertEquals(7, rs.getInt("id"));
		assertEquals(8000000000L, rs.getLong("big_id"));
		assertEquals("pear", rs.getString("name"));
		// The char 'B' comes back from the CHAR(1) column as a one-character string.
		assertEquals("B", rs.getString("grade"));
		assertEquals(new BigDecimal("2.50"), rs.getBigDecimal("price"));
		assertEquals(due, rs.getDate("due"));
		assertEquals(stamp, rs.getTimestamp("stamp"));
		assertTrue(rs.getBoolean("active"));
		assertNull(rs.getObject("qty"));
		assertNull(rs.getObject("note"));
		// Exactly one row, since add_demo was called once.
		assertFalse(rs.next());
		conn.close();
	}

	@Test
	public void callProcReturnsRowsByLabel() throws Exception {
		CallProcUpdate dao = new CallProcUpdate();
		dao.callUpdateProc("add_demo", 1, 1L, "apple", 'A', new BigDecimal("1.25"), null, null, false, null, null);
		dao.callUpdateProc("add_demo", 2, 2L, "plum", 'C', new BigDecimal("3.00"), null, null, false, null, null);

		// find_demo selects name AS item, so the key is "item": callProc keys each map by label,
		// not by column name.
		ArrayList<HashMap<String, Object>> rows = dao.callProc("find_demo", 'A');
		assertEquals(1, rows.size());
		// The map's value must box as an Integer for this equals to pass.
		assertEquals(1, rows.get(0).get("id"));
		assertEquals("apple", rows.get(0).get("item"));
		assertEquals(new BigDecimal("1.25"), rows.get(0).get("price"));
		// No row has grade Z, and the result is an empty list rather than null.
		assertTrue(dao.callProc("find_demo", 'Z').isEmpty());
	}

	@Test
	public void constructorsChooseTheDataSource() throws Exception {
		// A short name with a context prefix, and a full path with the flag, both reach the pool
		// TestHost bound; the table is empty here.
		assertTrue(new CallProcUpdate("SybaseDataSource", "java:comp/env").callProc("find_demo", 'A').isEmpty());
		assertTrue(new CallProcUpdate("java:comp/env/jdbc/SybaseDataSource", true).callProc("find_demo", 'A').isEmpty());
		try {
			new CallProcUpdate("NoSuchPool").callUpdateProc("add_demo");
			fail();
		} catch (SQLException e) {
			// A name that is not bound fails its lookup, and that failure arrives as an
			// SQLException caused by a NamingException.
			assertTrue(e.getCause() instanceof NamingException);
		}
	}

	@Test
	public void errorsArePassedOn() throws Exception {
		try {
			new CallProcUpdate().callUpdateProc("fail_demo");
			fail();
		} catch (SQLException e) {
			// 20100 is the MYSQL_ERRNO that fail_demo signals, passed through as the vendor code.
			assertEquals(20100, e.getErrorCode());
		}
		try {
			// A java.util.Date argument is refused and is reported as a RuntimeException caused by
			// an IllegalArgumentException.
			new CallProcUpdate().callUpdateProc("add_demo", new java.util.Date());
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}
}
