/*
 * Runs stored procedures over JDBC, looking up a pooled DataSource in JNDI on every call. Both
 * public methods pass their work to callProcedure. It builds a JDBC escape call with one
 * placeholder per argument and binds each argument by its runtime type. It then either executes an
 * update or copies every result row into a map keyed by column label. The connection is closed and
 * any recorded failure is logged in the finally block, after the exception has already been chosen
 * to rethrow.
 */
package ca.obtato.dao;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CallProcUpdate implements StoredProcedureDAO {

	private static Logger log = Logger.getLogger(CallProcUpdate.class);

	// Call name of the datasource (connection pool) to use.
	String jcmCacheString = "SybaseDataSource";
	/**
	 * Looked up first when useFullJndiName is false; the pool is then found under "jdbc/" plus
	 * jcmCacheString inside that context.
	 */
	String jndiNamespace = "java:comp/env";
	/**
	 * When true, jcmCacheString is looked up directly from the initial context as a complete JNDI
	 * name and jndiNamespace is ignored.
	 */
	boolean useFullJndiName = false;

	//*********
	//*
	//* Default Behaviour
	//*	jcmCacheString = SybaseDataSource
	//*	namespace = java:comp/env
	//*	useFullJndiName = false
	//*	
	//*	JNDI context lookup is Context ctx = envCtx.lookup("jdbc/SybaseDataSource"); 
	//*
	//*********
	
	// default constructor
	public CallProcUpdate() {
	}

	// constructor
	public CallProcUpdate(String cacheString) {
		jcmCacheString = cacheString;
	}

	public CallProcUpdate(String poolName, boolean fullJNDIName) {
		jcmCacheString = poolName;
		useFullJndiName = fullJNDIName;
	}

	/**
	 * useFullJndiName stays false here, so the given namespace is what gets used.
	 */
	public CallProcUpdate(String poolName, String namespace) {
		jcmCacheString = poolName;
		jndiNamespace = namespace;
	}

	/**
	 * The null returned by callProcedure when returnsRows is false is discarded.
	 */
	@Override
	public void callUpdateProc(String procNm, Object... args) throws SQLException {
		callProcedure(procNm, false, args);
	}

	// Calls the proc; returns its rows when returnsRows is set, else null.
	private ArrayList<HashMap<String, Object>> callProcedure(String procNm, boolean returnsRows, Object... args) throws SQLException {
		Connection dbConn = null;
		ArrayList<HashMap<String, Object>> rows = null;

		// dbError and dbMessage carry a failure from the catch blocks to the finally block, which
		// logs it once the connection is closed.
		boolean dbError = false;
		String dbMessage = "";
		String questionMarks = "";
		String callString = "";
		// Mirrors callString but with the actual argument values; used only in the debug log and
		// in error messages.
		String debugProcCall = "";
	
		// Call the proc.
		try {
			Context initCtx = new InitialContext();
			DataSource ds = null;

			if (useFullJndiName) {
				ds = (DataSource) initCtx.lookup(jcmCacheString);
			} else {
				Context envCtx = (Context) initCtx.lookup(jndiNamespace);
				ds = (DataSource) envCtx.lookup("jdbc/" + jcmCacheString);
			}
			
			// Get a connection from the data source.
			dbConn = ds.getConnection();

			if (dbConn == null) {
				log.error(getClass() + " could not retrieve connection.");
				throw new SQLException();
			}

			callString = "{CALL " + procNm;
			debugProcCall = "{CALL " + procNm + "(";
			int argCount = args.length;
			if (argCount > 1) {
				questionMarks = StringUtils.rightPad("", ((argCount - 1) * 2), "?,");
			}

			// With no arguments the call has no parentheses at all, e.g. "{CALL proc}".
			if (argCount == 0) {
				callString = callString + "}";
			}
			if (argCount == 1) {
				callString = callString + "(?)}";
			}
			if (argCount > 1) {
				callString = callString + "(" + questionMarks + "?)}";
			}

			CallableStatement cstmt = dbConn.prepareCall(callString);
			// JDBC parameter indexes start at 1, hence i + 1.
			for (int i = 0; i < argCount; ++i) {
				if (i > 0) {
					debugProcCall = debugProcCall + ", ";
				}
				// A type not matched below, such as Double, reaches the IllegalArgumentException,
				// which the generic catch wraps in a RuntimeException.
				if (args[i] instanceof Integer) {
					Integer intVal = (Integer) args[i];
					cstmt.setInt(i + 1, intVal);
					debugProcCall = debugProcCall + intVal;
				} else if (args[i] instanceof Long) {
					Long longVal = (Long) args[i];
					cstmt.setLong(i + 1, longVal);
					debugProcCall = debugProcCall + longVal;
				} else if (args[i] instanceof String) {
					String strVal = (String) args[i];
					cstmt.setString(i + 1, strVal);
					debugProcCall = debugProcCall + strVal;
				} else if (args[i] instanceof Character) {
					Character charVal = (Character) args[i];
					cstmt.setString(i + 1, String.valueOf(charVal));
					debugProcCall = debugProcCall + charVal;
				} else if (args[i] instanceof BigDecimal) {
					BigDecimal decimalValue = (BigDecimal) args[i];
					cstmt.setBigDecimal(i + 1, decimalValue);
					debugProcCall = debugProcCall + decimalValue;
				} else if (args[i] instanceof Date) {
					Date dateValue = (Date) args[i];
					cstmt.setDate(i + 1, dateValue);
					debugProcCall = debugProcCall + dateValue;
				} else if (args[i] instanceof Timestamp) {
					Timestamp timestampValue = (Timestamp) args[i];
					cstmt.setTimestamp(i + 1, timestampValue);
					debugProcCall = debugProcCall + timestampValue;
				} else if (args[i] instanceof Boolean) {
					Boolean booleanValue = (Boolean) args[i];
					cstmt.setBoolean(i + 1, booleanValue);
					debugProcCall = debugProcCall + booleanValue;
				} else if (args[i] instanceof NullParmValue) {
					NullParmValue nullValue = (NullParmValue) args[i];
					cstmt.setNull(i + 1, nullValue.getObjectType());
					debugProcCall = debugProcCall + "null";
				} else if (args[i] == null) {
					cstmt.setNull(i + 1, Types.VARCHAR);
					debugProcCall = debugProcCall + "null";
				} else {
					throw new IllegalArgumentException("Invalid argument data type passed to method");
				}
			}

			debugProcCall = debugProcCall + ")}";
			log.debug(debugProcCall);
			
			if (returnsRows) {
				rows = new ArrayList<HashMap<String, Object>>();
				ResultSet rs = cstmt.executeQuery();
				ResultSetMetaData rsmd = rs.getMetaData();
				while (rs.next()) {
					HashMap<String, Object> row = new HashMap<String, Object>();
					// Columns sharing a label overwrite one another in the row map, so only the
					// last such column is kept.
					for (int col = 1; col <= rsmd.getColumnCount(); ++col) {
						row.put(rsmd.getColumnLabel(col), rs.getObject(col));
					}
					rows.add(row);
				}
				rs.close();
			} else {
				// Execute the statement.  Should throw an exception if there is a database error.
				cstmt.executeUpdate(); // Don't expect any data to be returned
			}
			
			if(cstmt!=null) {
				cstmt.close();
				cstmt=null;
			}
			return rows;
		} 
		catch(NamingException ne) {
			dbMessage = "NamingException occurred: " + ne.getMessage();
			dbError = true;
			// Lookup failures are wrapped so that callers only ever see SQLException for JNDI
			// problems.
			throw new SQLException(ne);
		}
		catch(SQLException e) {
			// Error codes 20100 and 20050 are custom application messages raised by the procedures;
			// they are rethrown without being logged as errors.
			if (e.getErrorCode() == 20100 || e.getErrorCode() == 20050) {
				throw e;
			} else {
				// The message records the error code and the bound call text so the failing
				// invocation can be identified in the log.
				dbMessage = e.getErrorCode() + " CallProcUpdate:" + debugProcCall + " SQLException " + e.getMessage();
				dbError = true;
				throw e;
			}
		}
		catch(Exception e) {
			// This covers anything that is not a naming or SQL error, including unsupported
			// argument types.
			dbMessage =  "Unknown Exception " + getClass().getName() + ": " + debugProcCall + e.getMessage();
			dbError = true;
			throw new RuntimeException(dbMessage,e);
		}
		finally {
			// A failure while closing is printed to standard output and does not replace the
			// exception already being thrown.
			if (dbConn != null)	{
				try {
					dbConn.close();
					dbConn = null;
				} catch (Exception e) {
					System.out.println("Connection close " + e.getMessage());
				}
			}
			if (dbError) {
				log.error(dbMessage);
			}
		}
	}

	@Override
	public ArrayList<HashMap<String, Object>> callProc(String procNm, Object... args) throws SQLException {

		// On success the result is never null, only an empty list when the procedure returns no
		// rows.
		return callProcedure(procNm, true, args);
	}
}
