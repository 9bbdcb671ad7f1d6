/*
 * Adds three rows through add_demo, then prints find_demo's rows for grades A, B and C, holding
 * the DAO by its StoredProcedureDAO interface.
 */
package ca.obtato.dao;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;

// Calls the library as a user's program would, once TestHost has done the application server's part.
public class Example {

	public static void main(String[] args) throws Exception {
		TestHost.start();
		StoredProcedureDAO dao = new CallProcUpdate();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Here qty gets a typed NULL and note a plain null.
		dao.callUpdateProc("add_demo", 1, 100L, "apple", 'A', new BigDecimal("1.25"), Date.valueOf("2026-12-01"), now, true, new NullParmValue(Types.INTEGER), null);
		dao.callUpdateProc("add_demo", 2, 200L, "pear", 'B', new BigDecimal("2.50"), Date.valueOf("2026-12-02"), now, false, 5, "ripe");
		// due and stamp are null here.
		dao.callUpdateProc("add_demo", 3, 300L, "plum", 'A', new BigDecimal("3.00"), null, null, true, 9, null);

		// No row has grade C, so only its heading prints.
		for (char grade : new char[] { 'A', 'B', 'C' }) {
			System.out.println("find_demo(" + grade + "):");
			for (HashMap<String, Object> row : dao.callProc("find_demo", grade)) {
				System.out.println("  " + row);
			}
		}
	}
}
