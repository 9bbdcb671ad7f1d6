/*
 * Calls named stored procedures with positional arguments, either discarding results or returning
 * rows keyed by column.
 */
package ca.obtato.dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public interface StoredProcedureDAO {
	void callUpdateProc(String procNm, Object... args) throws SQLException;
	ArrayList<HashMap<String,Object>> callProc(String procNm, Object... args) throws SQLException;
}
