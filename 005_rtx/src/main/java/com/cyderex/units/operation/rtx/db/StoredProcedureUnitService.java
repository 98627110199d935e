/*
 * Runs one stored procedure, configured in a descriptor, over the JDBC connection of a Hibernate
 * session and returns its outputs as an operation bean. The constructor reads the descriptor once
 * into parallel [id, type] arrays and position arrays for input, output and input/output
 * parameters, plus per-result-set column lists and database flags. On each call, execute builds a
 * JDBC escape call string, binds inputs from the operation context, registers outputs, runs the
 * call, and gathers either one row of out values or one row per result-set row. Static maps filled
 * in the static initializer turn each type name into a SQL type code, a conversion class and
 * reflective getter and setter methods, with the "" key as the string fallback. Streams and
 * temporary blobs opened while binding are collected and released in execute's finally block,
 * before the session is closed.
 */
package com.cyderex.units.operation.rtx.db;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.ExternalBLOBData;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.HibernateService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Session;
import org.hibernate.jdbc.BorrowedConnectionProxy;

public class StoredProcedureUnitService extends AbstractDBService implements
		RTXOperationUnitService,
		RTXTransactionAware {
	/**
	 * Type name to java.sql.Types code, used when binding SQL null and when registering out
	 * parameters; names not listed fall back to VARCHAR at each use.
	 */
	protected static final Map XOPEN_TYPES = new HashMap();

	/**
	 * Type name to the Java class a string input is converted to with ConvertUtils; it also picks
	 * the setter overload looked up in registerSetterMethods, so it must be filled before that
	 * runs.
	 */
	protected static final Map JAVA_TYPES = new HashMap();

	/**
	 * Type name to a CallableStatement getter taking one int index; the "" key holds getString,
	 * used for any unlisted type.
	 */
	protected static final Map STATEMENT_GETTER_METHODS = new HashMap();

	/**
	 * Same keys as the statement getters, but resolved on ResultSet, where the int is a column
	 * index.
	 */
	protected static final Map RESULT_SET_GETTER_METHODS = new HashMap();

	/**
	 * Type name to a PreparedStatement setter; there is no "blob" entry, because blob inputs are
	 * bound in setParameterValue and never reach invokeStatementSetter.
	 */
	protected static final Map STATEMENT_SETTER_METHODS = new HashMap();

	/**
	 * Index of the parameter id inside each two-element [id, type] entry.
	 */
	protected static final int NAME = 0;

	/**
	 * Index of the type name inside each two-element [id, type] entry.
	 */
	protected static final int TYPE = 1;

	/**
	 * Resolved in the constructor from the service named after the Database element text plus
	 * ".hibernate".
	 */
	protected HibernateService hbService;

	/**
	 * Procedure name placed after "call " in the escape string.
	 */
	protected String statement;

	/**
	 * True when ResultType is "plain": outputs are read back as registered out parameters instead
	 * of from a returned result set.
	 */
	protected boolean plainResult;

	/**
	 * One [id, type] pair per InputParameter element, parallel to inputIndices.
	 */
	protected String[][] inputParamList;

	/**
	 * OutputParameter entries first, then one entry per OutputResultSet with type "resultSet",
	 * parallel to outputIndices.
	 */
	protected String[][] outputParamList;

	protected String[][] inOutputParamList;

	/**
	 * Column definitions of each OutputResultSet, keyed by the boxed position of that result set;
	 * two result sets with the same position leave only the later one.
	 */
	protected Map resultSetMap;

	/**
	 * JDBC positions of the inputs, taken from each element's position attribute.
	 */
	protected int[] inputIndices;

	protected int[] outputIndices;

	protected int[] inOutputIndices;

	/**
	 * True only for a database type starting with "Oracle"; switches blob inputs to temporary
	 * driver blobs and lets close free them.
	 */
	protected boolean oracle;

	/**
	 * Set only outside plain mode when the Hibernate dialect class name contains "oracle"; the
	 * rows then come back through a leading "? =" out parameter at index 1.
	 */
	protected boolean oracleResultSet;

	/**
	 * When false, BOOLEAN outputs are registered as BIT instead.
	 */
	protected boolean supportsBooleanOutput;

	/**
	 * When false, NUMERIC outputs are registered as VARCHAR instead.
	 */
	protected boolean supportsNumericOutput;

	/**
	 * True when ResultType is "plainMySQLFunction": the call gets a leading "? =" and outputs are
	 * read as in plain mode.
	 */
	protected boolean plainMySQLFunction;
	
	/**
	 * When true, the call runs with auto-commit switched on for that call only.
	 */
	protected boolean forceAutoCommit;

	/**
	 * Reads all descriptor settings eagerly; a position attribute that does not parse as an
	 * integer is logged and rethrown as RTXException, so a bad descriptor fails at construction,
	 * not at call time.
	 */
	public StoredProcedureUnitService(String id, RTXManager mgr, Element descr)
	throws RTXException {
		super(id, mgr, descr);
		this.forceAutoCommit = false;

		Element dbElem = DescriptorHelper.getChild(descr, "Database", true,
		this);
		String dbId = dbElem.getText();
		// For a Database element with text "sales" this yields the service name "sales.hibernate".
		String hbServiceName = (new StringBuffer(String.valueOf(dbId)))
		.append(".hibernate").toString();
		this.hbService = (HibernateService) mgr.getService(hbServiceName,
				HibernateService.class);
		// Only the prefix of the type attribute is checked; any type matching neither prefix gets
		// both boolean and numeric output support.
		String dbType = dbElem.valueOf("@type");
		if (dbType.startsWith("Microsoft SQL Server")) {
			this.oracle = false;
			this.supportsBooleanOutput = false;
			this.supportsNumericOutput = false;
		} else if (dbType.startsWith("Oracle")) {
			this.oracle = true;
			this.supportsBooleanOutput = false;
			this.supportsNumericOutput = true;
		} else {
			this.oracle = false;
			this.supportsBooleanOutput = true;
			this.supportsNumericOutput = true;
		}

		this.statement = DescriptorHelper.getChildValue(descr, "Statement",
				true, this);
		this.plainResult = "plain".equals(DescriptorHelper.getChildValue(descr,
				"ResultType", true, this));
		String dialect = this.hbService.getDialect().getClass().getName();
		this.oracleResultSet = !this.plainResult
				&& dialect.toLowerCase().indexOf("oracle") != -1;
		// Both flags read the same ResultType value, so at most one of plainResult and
		// plainMySQLFunction is true.
		this.plainMySQLFunction = "plainMySQLFunction".equals(DescriptorHelper
				.getChildValue(descr, "ResultType", true, this));

		List inputParams = DescriptorHelper.getChildren(descr, "InputParameter",
				false, this);
		// Rows are filled in document order, so inputParamList[i] and inputIndices[i] always
		// describe the same element.
		this.inputParamList = new String[inputParams.size()][2];
		this.inputIndices = new int[inputParams.size()];
		for (int i = 0; i < inputParams.size(); i++) {
			Element elem = (Element) inputParams.get(i);
			this.inputParamList[i][NAME] = elem.valueOf("@id");
			this.inputParamList[i][TYPE] = elem.valueOf("@type");
			try {
				this.inputIndices[i] = Integer
						.parseInt(elem.valueOf("@position"));
			} catch (NumberFormatException nfe) {
				RTXException e = new RTXException(nfe);
				logError(
						"Error reading the 'position' descriptor attribute for an input parameter",
						nfe);
				throw e;
			}
		}

		List outputParams = DescriptorHelper.getChildren(descr,
				"OutputParameter", false, this);
		List resultSets = DescriptorHelper.getChildren(descr,
				"OutputResultSet", false, this);
		// Both arrays hold plain outputs followed by result sets; with 2 OutputParameter and 1
		// OutputResultSet elements they have length 3, and the result set sits at slot 2.
		this.outputParamList = new String[outputParams.size()
		                                  + resultSets.size()][2];
		this.outputIndices = new int[outputParams.size() + resultSets.size()];
		// The counter moves on only after a successful parse; a failed parse leaves the loop by
		// the rethrown exception.
		int outputParamIndex = 0;
		while (outputParamIndex < outputParams.size()) {
			Element elem = (Element) outputParams.get(outputParamIndex);
			this.outputParamList[outputParamIndex][NAME] = elem.valueOf("@id");
			this.outputParamList[outputParamIndex][TYPE] = elem.valueOf("@type");
			try {
				this.outputIndices[outputParamIndex] = Integer
				.parseInt(elem.valueOf("@position"));
				outputParamIndex++;
			} catch (NumberFormatException nfe) {
				RTXException e = new RTXException(nfe);
				logError(
						"Error reading the 'position' descriptor attribute for an output parameter",
						nfe);
				throw e;
			}
		}
		this.resultSetMap = new HashMap();
		int resultSetIndex = 0;
		while (resultSetIndex < resultSets.size()) {
			Element elem = (Element) resultSets.get(resultSetIndex);
			this.outputParamList[resultSetIndex + outputParams.size()][NAME] = elem
			.valueOf("@id");
			this.outputParamList[resultSetIndex + outputParams.size()][TYPE] = "resultSet";
			// The nested OutputParameter positions of a result set are column indexes used with
			// invokeResultSetGetter on each row, not positions in the call.
			ResultSetParameter resultSet = new ResultSetParameter();
			List resultSetParams = DescriptorHelper.getChildren(elem,
					"OutputParameter", false, this);
			String[][] resultSetOutputParamList = new String[resultSetParams
			                                                 .size()][2];
			int[] resultSetOutputIndices = new int[resultSetParams.size()];
			int paramIndex = 0;
			while (paramIndex < resultSetParams.size()) {
				Element resultSetElem = (Element) resultSetParams
				.get(paramIndex);
				resultSetOutputParamList[paramIndex][NAME] = resultSetElem
				.valueOf("@id");
				resultSetOutputParamList[paramIndex][TYPE] = resultSetElem
				.valueOf("@type");
				try {
					resultSetOutputIndices[paramIndex] = Integer
					.parseInt(resultSetElem.valueOf("@position"));
					paramIndex++;
				} catch (NumberFormatException nfe) {
					RTXException e = new RTXException(nfe);
					logError(
							"Error reading the 'position' descriptor attribute for an output parameter",
							nfe);
					throw e;
				}
			}
			resultSet.outputParamList = resultSetOutputParamList;
			resultSet.outputIndices = resultSetOutputIndices;
			// The result set's own position is stored in outputIndices and also used as its map
			// key, which is how execute finds the column definitions again from an outputIndices
			// value.
			try {
				this.outputIndices[resultSetIndex + outputParams.size()] = Integer
				.parseInt(elem.valueOf("@position"));
				this.resultSetMap.put(new Integer(this.outputIndices[resultSetIndex
						+ outputParams.size()]), resultSet);
				resultSetIndex++;
			} catch (NumberFormatException nfe) {
				RTXException e = new RTXException(nfe);
				logError(
						"Error reading the 'position' descriptor attribute for an output parameter",
						nfe);
				throw e;
			}
		}
		List inOutputParams = DescriptorHelper.getChildren(descr,
				"InputOutputParameter", false, this);
		// Input/output entries are bound like inputs and also read back like outputs in execute.
		this.inOutputParamList = new String[inOutputParams.size()][2];
		this.inOutputIndices = new int[inOutputParams.size()];

		for (int i = 0; i < inOutputParams.size(); i++) {
			Element elem = (Element) inOutputParams.get(i);
			this.inOutputParamList[i][NAME] = elem.valueOf("@id");
			this.inOutputParamList[i][TYPE] = elem.valueOf("@type");
			try {							
					this.inOutputIndices[i] = Integer
							.parseInt(elem.valueOf("@position"));								
			} catch (NumberFormatException nfe) {
				RTXException e = new RTXException(nfe);
				logError(
						"Error reading the 'position' descriptor attribute for an input/output parameter",
						nfe);
				throw e;
			}
		}
		// Optional element; only the exact text "true" turns it on.
		this.forceAutoCommit = 
			"true".equals(DescriptorHelper.getChildValue(descr, "ForceAutoCommit", 
				false, this));
	}

	/**
	 * Makes sure the operation context holds a DBTransaction for this unit's Hibernate service,
	 * creating one only when none is found, so a later execute finds a transaction session and
	 * leaves commit and close to its owner.
	 */
	public void inTransaction(Map operationContext, Map sessionContext)
	throws RTXException {
		DBTransaction tr = locateDBTransaction(this.hbService, operationContext);
		if (tr == null) {
			createAndStoreDBTransaction(this.hbService, operationContext);
		}
	}


	/**
	 * Failures are never thrown: any Throwable rolls back, is logged, and comes back as a failed
	 * bean carrying the message and the exception, so callers must check the bean.
	 */
	public Object execute(Map operationContext, Map sessionContext)
	throws RTXException {
		boolean inTransaction = false;
		Session hbSession = null;
		CallableStatement stmt = null;
		ResultSet resultSet = null;
		List closeables = new ArrayList();
		try {


			// A session already in the operation context marks the call as part of an outer
			// transaction; commit, rollback and close then receive !inTransaction.
			hbSession = locateTransactionSession(this.hbService,
					operationContext);
			if (hbSession != null) {
				inTransaction = true;
			} else {
				hbSession = openSession(this.hbService, operationContext,
						sessionContext);
			}


			// With 2 inputs, 1 input/output and 3 outputs in plain mode this builds "{call proc(?,
			// ?, ?, ?, ?, ?)}"; with oracleResultSet and 2 inputs it builds "{? = call proc(?,
			// ?)}".
			StringBuffer buf = new StringBuffer();
			buf.append('{');
			if (this.oracleResultSet || this.plainMySQLFunction) {
				buf.append("? = ");
			}
			buf.append("call ");
			buf.append(this.statement);
			buf.append('(');
			// Output placeholders are counted only for plainResult. In result-set mode, and for
			// plainMySQLFunction, the outputs come back through a result set or the leading "? =",
			// not through listed arguments.
			int paramsCount = this.inputParamList.length
			+ this.inOutputParamList.length
			+ (this.plainResult ? this.outputParamList.length : 0);
			for (int i = 0; i < paramsCount; i++) {
				if (i > 0) {
					buf.append(", ");
				}
				buf.append('?');
			}
			buf.append(")}");
			logDebug((new StringBuffer("Executing procedure: ")).append(
					buf.toString()).toString());


			Connection connection = hbSession.connection();
			stmt = connection.prepareCall(buf.toString());

			// Inputs are bound before input/output parameters; blob streams and temporary blobs
			// opened here go into closeables and must stay open until the statement has run.
			for (int i = 0; i < this.inputParamList.length; i++) {
				setParameterValue(stmt, this.inputParamList[i],
						this.inputIndices[i], operationContext, sessionContext,
						closeables);				
			}

			for (int i = 0; i < this.inOutputParamList.length; i++) {
				setParameterValue(stmt, this.inOutputParamList[i],
						this.inOutputIndices[i], operationContext,
						sessionContext, closeables);					
			}

			// In both plain modes, result-set slots are registered with the fixed type code -10 so
			// getObject returns them later, and input/output parameters are also registered so
			// their values can be read back.
			if (this.plainResult || this.plainMySQLFunction) {
				for (int i = 0; i < this.outputParamList.length; i++) {
					if ("resultSet".equals(this.outputParamList[i][TYPE])) {
						stmt.registerOutParameter(this.outputIndices[i], -10);
					} else {
						registerOutputParameter(stmt,
								this.outputParamList[i], this.outputIndices[i]);
					}
				}
				for (int i = 0; i < this.inOutputParamList.length; i++) {
					registerOutputParameter(stmt,
							this.inOutputParamList[i],
							this.inOutputIndices[i]);
				}
			} else if (this.oracleResultSet) {
				stmt.registerOutParameter(1, -10);
			}
			
			// The previous auto-commit setting is restored in finally, even when the call fails.
			if( forceAutoCommit ){
				boolean autoCommit = connection.getAutoCommit();
				try{
					connection.setAutoCommit(true);
					stmt.execute();
				} finally{
					connection.setAutoCommit(autoCommit);
				}
			} else{
				stmt.execute();
			}

			List dataList = new ArrayList();
			// Plain modes produce a single row; each result-set column becomes one Object[] keyed
			// by its column id, holding one element per fetched row.
			if (this.plainResult || this.plainMySQLFunction) {
				Map data = new HashMap();
				for (int i = 0; i < this.outputParamList.length; i++) {
					if ("resultSet".equals(this.outputParamList[i][TYPE])) {
						ResultSet rs = (ResultSet) stmt
						.getObject(this.outputIndices[i]);
						ResultSetParameter p = (ResultSetParameter) this.resultSetMap
						.get(new Integer(this.outputIndices[i]));
						List[] outputLists = new List[p.outputParamList.length];
						for (int j = 0; j < outputLists.length; j++) {
							outputLists[j] = new ArrayList();
						}
						// When the driver returns no result set, no keys are stored for its
						// columns, so the bean later gets null for them.
						if (rs != null) {
							while (rs.next()) {
								for (int j = 0; j < p.outputParamList.length; j++) {
									Object value = invokeResultSetGetter(
											p.outputParamList[j][TYPE], rs,
											p.outputIndices[j],
											operationContext);
									// Blobs are copied to temp files at once, while the cursor
									// still points at their row.
									if (value instanceof Blob) {
										Blob blob = (Blob) value;
										value = toBLOBData(operationContext,
												blob);
									}
									outputLists[j].add(value);
								}
							}
							Object[][] outputArrays = new Object[outputLists.length][];
							for (int j = 0; j < outputLists.length; j++) {
								outputArrays[j] = new Object[outputLists[j]
								                                         .size()];
								for (int k = 0; k < outputLists[j]
								                                .size(); k++) {
									outputArrays[j][k] = outputLists[j]
									                                 .get(k);
								}
								data.put(p.outputParamList[j][NAME],
										outputArrays[j]);
							}
						}
					} else {
						// Scalar outputs go through the getter chosen by their type name; getInt
						// and getBoolean give 0 or false for SQL NULL as JDBC defines.
						Object value = invokeStatementGetter(
								this.outputParamList[i][TYPE], stmt,
								this.outputIndices[i]);
						if (value instanceof Blob) {
							Blob blob = (Blob) value;
							value = toBLOBData(operationContext, blob);
						}
						data.put(this.outputParamList[i][NAME],
								value);
						logOutput(this.outputParamList[i],
								this.outputIndices[i], value);
					}
				}

				for (int i = 0; i < this.inOutputParamList.length; i++) {
					Object value = invokeStatementGetter(
							this.inOutputParamList[i][TYPE], stmt,
							this.inOutputIndices[i]);
					if (value instanceof Blob) {
						Blob blob = (Blob) value;
						value = toBLOBData(operationContext, blob);
					}
					data.put(this.inOutputParamList[i][NAME],
							value);
					logOutput(this.inOutputParamList[i],
							this.inOutputIndices[i], value);
				}

				dataList.add(data);
			} else {
				// Result-set mode builds one map per row: an output whose position is a result-set
				// key has its nested columns read, any other output and each input/output
				// parameter is read as a column at its own position.
				if (this.oracleResultSet) {
					resultSet = (ResultSet) stmt.getObject(1);					
				} else {
					resultSet = stmt.getResultSet();
				}
				if (resultSet != null) {
					while (resultSet.next()) {
						Map data = new HashMap();
						for (int i = 0; i < this.outputParamList.length; i++) {
							ResultSetParameter rsp = (ResultSetParameter) this.resultSetMap
							.get(new Integer(this.outputIndices[i]));
							if (rsp != null) {
								for (int j = 0; j < rsp.outputParamList.length; j++) {
									Object value = invokeResultSetGetter(
											rsp.outputParamList[j][TYPE], resultSet,
											rsp.outputIndices[j], operationContext);
									if (value instanceof Blob) {
										Blob blob = (Blob) value;
										value = toBLOBData(operationContext, blob);
									}
									data.put(rsp.outputParamList[j][NAME],
											value);										
									logOutput(rsp.outputParamList[j],
											rsp.outputIndices[j], value);
								}
							} else {
								Object value = invokeResultSetGetter(
										this.outputParamList[i][TYPE], resultSet,
										this.outputIndices[i], operationContext);
								if (value instanceof Blob) {
									Blob blob = (Blob) value;
									value = toBLOBData(operationContext, blob);
								}
								data.put(this.outputParamList[i][NAME],
										value);										
								logOutput(this.outputParamList[i],
										this.outputIndices[i], value);
							}

						}

						for (int i = 0; i < this.inOutputParamList.length; i++) {
							Object value = invokeResultSetGetter(
									this.inOutputParamList[i][TYPE], resultSet,
									this.inOutputIndices[i], operationContext);
							if (value instanceof Blob) {
								Blob blob = (Blob) value;
								value = toBLOBData(operationContext, blob);
							}
							data.put(this.inOutputParamList[i][NAME],
									value);
							logOutput(this.inOutputParamList[i],
									this.inOutputIndices[i], value);
						}
						dataList.add(data);
					}
				}
			}
			// Each name becomes an Object[] with one element per row; three rows give Object[3],
			// while plain mode gives Object[1], whose single element is itself the column array
			// for result-set columns.
			ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
			for (int j = 0; j < this.outputParamList.length; j++) {
				if ("resultSet".equals(this.outputParamList[j][TYPE])) {
					ResultSetParameter p = (ResultSetParameter) this.resultSetMap.get(new Integer(
							this.outputIndices[j]));
					for (int k = 0; k < p.outputParamList.length; k++) {
						String name = p.outputParamList[k][NAME];
						Object[] values = new Object[dataList.size()];
						for (int t = 0; t < dataList.size(); t++) {
							Map map = (Map) dataList.get(t);
							values[t] = map.get(name);
						}
						bean.put(name, values);
					}
				} else {
					String name = this.outputParamList[j][NAME];
					Object[] values = new Object[dataList.size()];
					for (int i = 0; i < dataList.size(); i++) {
						Map map = (Map) dataList.get(i);
						values[i] = map.get(name);
					}
					bean.put(name, values);
				}	
			}
			for (int j = 0; j < this.inOutputParamList.length; j++) {
				String name = this.inOutputParamList[j][NAME];
				Object[] values = new Object[dataList.size()];
				for (int i = 0; i < dataList.size(); i++) {
					Map map = (Map) dataList.get(i);
					values[i] = map.get(name);
				}
				bean.put(name, values);

			}
			bean
			.put("resultCode", "success");
			// Commit happens only after the bean is complete, so a failure while reading outputs
			// still reaches the rollback below.
			commit(hbSession, !inTransaction);
			return bean;
		} catch (Throwable e) {
			rollback(hbSession, !inTransaction);
			logError(
					"Unable to execute the stored procedure unit service",
					e);
			ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean(
					false);
			bean.setErrorMessage(e.getLocalizedMessage());
			bean.setException(e);
			return bean;
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					logError("Unable to close the result set", e);
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					logError("Unable to close the statement", e);
				}
			}
			close(closeables);
			close(hbSession, !inTransaction);
		}
	}

	/**
	 * Works through the blob's binary stream, so the returned data no longer depends on the open
	 * statement.
	 */
	protected RTXBLOBData toBLOBData(Map operationContext, Blob blob)
	throws SQLException, IOException, FileNotFoundException, RTXException {
		return toBLOBData(operationContext, blob.getBinaryStream());
	}

	/**
	 * Copies the stream into a temp file named with "wr-blob" and "blob" and registered with the
	 * operation context through BLOBHelper; a null stream gives null, and the input stream is
	 * closed here in every case.
	 */
	protected RTXBLOBData toBLOBData(Map operationContext,
			InputStream inStream) throws SQLException, IOException,
			FileNotFoundException, RTXException {
		RTXBLOBData blobData = null;
		OutputStream outStream = null;
		try {
			if (inStream != null) {
				File tempFile = File.createTempFile("wr-blob", "blob");
				BLOBHelper.registerVirtualFile(operationContext, tempFile);
				outStream = new FileOutputStream(tempFile);
				IOUtils.copy(inStream, outStream);
				blobData = new ExternalBLOBData(tempFile, getManager());
			}
		} finally {
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(outStream);
		}
		return blobData;
	}

	/**
	 * Input and output streams are closed quietly; Blob entries are freed through
	 * oracle.sql.BLOB.freeTemporary, found by reflection, only when the oracle flag is set, with
	 * failures logged; other objects are ignored.
	 */
	protected void close(List closeables) {
		Iterator i = closeables.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			if (obj instanceof InputStream) {
				IOUtils.closeQuietly((InputStream) obj);
			} else if (obj instanceof OutputStream) {
				IOUtils.closeQuietly((OutputStream) obj);
			} else if (obj instanceof Blob) {
				if (this.oracle) {
					try {
						Class blobClass = Class.forName("oracle.sql.BLOB");
						Method freeTemporaryMethod = blobClass
						.getMethod("freeTemporary",
								new Class[] { blobClass });
						freeTemporaryMethod.invoke(null, new Object[] { obj });
					} catch (Throwable e) {
						logError("Unable to free temporary BLOB", e);
					}
				}
			}
		}
	}

	/**
	 * The message is built only when trace logging is on, so array formatting costs nothing
	 * otherwise.
	 */
	protected void logOutput(String[] param, int index, Object value) {
		if (getLog().isTraceEnabled()) {
			logTrace((new StringBuffer("Output value: ")).append(
					ArrayUtils.toString(param)).append("[index:").append(index)
					.append("]=").append(ArrayUtils.toString(value)).toString());
		}
	}

	/**
	 * Same type mapping as the String[] overload, reading the type attribute from a descriptor
	 * element instead.
	 */
	protected void registerOutputParameter(CallableStatement stmt,
			Element outputParam, int outputIndex) throws SQLException {
		Integer intObj = (Integer) XOPEN_TYPES.get(outputParam
				.attributeValue("type"));
		// Examples: "integer" registers INTEGER, "decimal" registers VARCHAR when numeric output
		// is unsupported, and an unlisted name such as "money" registers VARCHAR.
		int type = intObj != null ? intObj.intValue() : Types.VARCHAR;
		if (!this.supportsBooleanOutput && type == Types.BOOLEAN) {
			type = Types.BIT;
		} else if (!this.supportsNumericOutput && type == Types.NUMERIC) {
			type = Types.VARCHAR;
		}
		stmt.registerOutParameter(outputIndex, type);
	}

	/**
	 * Looks up the one-int-argument method of that name on both CallableStatement and ResultSet; a
	 * missing method prints a stack trace and leaves the type without an entry, so it falls back
	 * to the "" getter.
	 */
	private static void registerGetterMethods(String webmlType,
			String methodName) {
		try {
			Method method = CallableStatement.class.getMethod(methodName,
					new Class[] { Integer.TYPE });
			STATEMENT_GETTER_METHODS.put(webmlType, method);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		try {
			Method method = ResultSet.class.getMethod(methodName,
					new Class[] { Integer.TYPE });
			RESULT_SET_GETTER_METHODS.put(webmlType, method);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The signature is (int, class from JAVA_TYPES), so "integer" resolves setInt(int, int) and an
	 * unlisted name resolves the String overload.
	 */
	private static void registerSetterMethods(String webmlType,
			String methodName) {
		try {
			Class javaType = (Class) JAVA_TYPES.get(webmlType);
			if (javaType == null) {
				javaType = String.class;
			}

			Method method = PreparedStatement.class.getMethod(methodName, new Class[] {
					Integer.TYPE, javaType });			
			STATEMENT_SETTER_METHODS.put(webmlType, method);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	protected void setParameterValue(PreparedStatement stmt, String[] inputParam, int inputIndex, 
			Map operationContext, Map sessionContext, List streams) throws RTXException,
			SQLException, IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, SecurityException,
			ClassNotFoundException, NoSuchMethodException, IOException {
		Object valueObj = operationContext.get((new StringBuffer(
				String.valueOf(getId()))).append(".").append(inputParam[NAME])
				.toString());
		if ("blob".equals(inputParam[TYPE])) {
			RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(valueObj,
					getManager());
			if (BLOBHelper.isEmpty(blobData)) {
				stmt.setNull(inputIndex, Types.BLOB);
			} else if (this.oracle) {
				// Added to streams so that close frees the temporary blob after the call.
				Blob blob = prepareTemporaryOracleBlob(stmt, blobData, streams);
				streams.add(blob);
				stmt.setBlob(inputIndex, blob);
			} else {
				// The length is narrowed to int for setBinaryStream, so this path expects files
				// under 2 GB.
				InputStream inStream = blobData.openFileInputStream();
				streams.add(inStream);
				stmt.setBinaryStream(inputIndex, inStream, (int) blobData
						.getLength());
			}
		} else {
			// Non-blob values go through their string form and are converted back to the target
			// class in invokeStatementSetter.
			String value = BeanHelper.asString(valueObj);
			if (getLog().isTraceEnabled()) {
				logTrace((new StringBuffer("Setting parameter ")).append(
						ArrayUtils.toString(inputParam)).append("[index:")
						.append(inputIndex).append("]=").append(
								ArrayUtils.toString(value)).toString());
			}
			// Null and empty values are bound as SQL null, using the code XOPEN_TYPES holds for
			// the declared type, or the string code for unlisted types.
			if (StringUtils.isEmpty(value)) {
				Integer nullType = (Integer) XOPEN_TYPES.get(inputParam[TYPE]);
				stmt.setNull(inputIndex, nullType != null ? nullType.intValue() : Types.VARCHAR);
			} else {	
				invokeStatementSetter(value, inputParam[TYPE], stmt, inputIndex);
			}
		}
	}

	/**
	 * Unwraps the pooled connection before calling the driver's createTemporary: first the
	 * Hibernate borrowed proxy, then DBCP's innermost delegate, or else two reflective unwrapping
	 * attempts; the file's bytes are then copied into the blob's binaryOutputStream.
	 */
	private Blob prepareTemporaryOracleBlob(PreparedStatement stmt,
			RTXBLOBData blobData, List streams) throws ClassNotFoundException,
			SecurityException, NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException, RTXException,
			IOException, SQLException {
		Class blobClass = Class.forName("oracle.sql.BLOB");
		Class parameterTypes[] = new Class[3];
		parameterTypes[0] = Connection.class;
		parameterTypes[1] = Boolean.TYPE;
		parameterTypes[2] = Integer.TYPE;
		Method createTemporaryMethod = blobClass.getMethod("createTemporary",
				parameterTypes);
		Connection conn = stmt.getConnection();
		conn = BorrowedConnectionProxy.getWrappedConnection(conn);
		if (conn instanceof DelegatingConnection) {
			conn = ((DelegatingConnection) conn).getInnermostDelegate();
		} else {
			conn = getDelegateThroughReflection("getInnermostDelegate", conn);
			conn = getDelegateThroughReflection("getUnderlyingConnection",
					conn);
		}

		Blob blob = (Blob) createTemporaryMethod.invoke(null, new Object[] { conn,
				Boolean.FALSE, new Integer(10) });

		OutputStream outStream = null;
		InputStream inStream = null;
		try {
			inStream = blobData.openFileInputStream();
			outStream = (OutputStream) BeanHelper.getBeanProperty(blob,
					"binaryOutputStream", this);
			IOUtils.copy(inStream, outStream);
		} finally {
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(outStream);
		}
		return blob;
	}

	/**
	 * Calls a no-argument method by name and returns its result only when it is a Connection; a
	 * missing method, an access failure or a thrown exception returns conn unchanged, so the two
	 * chained calls in prepareTemporaryOracleBlob are harmless when they do not apply.
	 */
	private Connection getDelegateThroughReflection(String methodName,
			Connection conn) {
		try {
			Method method = conn.getClass().getMethod(methodName);
			Object result = method.invoke(conn);
			if (!(result instanceof Connection)) {
				return conn;
			}
			return (Connection) result;
		} catch (SecurityException e) {
			return conn;
		} catch (NoSuchMethodException e) {
			return conn;
		} catch (IllegalAccessException e) {
			return conn;
		} catch (InvocationTargetException e) {
			return conn;
		}
	}

	/**
	 * Unlisted types use the "" setter with a String; for "integer", the text "42" becomes Integer
	 * 42, which reflection unboxes for setInt.
	 */
	private Object invokeStatementSetter(String value, String webmlType,
			PreparedStatement stmt, int inputIndex)
			throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		Method method = (Method) STATEMENT_SETTER_METHODS.get(webmlType);
		if (method == null) {
			method = (Method) STATEMENT_SETTER_METHODS.get("");
		}
		Integer indexObj = new Integer(inputIndex);
		Class javaType = (Class) JAVA_TYPES.get(webmlType);
		if (javaType == null) {
			javaType = String.class;
		}
		return method.invoke(stmt, new Object[] { indexObj,
				ConvertUtils.convert(value, javaType) });
	}

	protected void registerOutputParameter(CallableStatement stmt,
			String[] outputParam, int outputIndex) throws SQLException {
		Integer intObj = (Integer) XOPEN_TYPES.get(outputParam[TYPE]);
		int type = intObj != null ? intObj.intValue() : Types.VARCHAR;
		if (!this.supportsBooleanOutput && type == Types.BOOLEAN) {
			type = Types.BIT;
		} else if (!this.supportsNumericOutput && type == Types.NUMERIC) {
			type = Types.VARCHAR;
		}
		stmt.registerOutParameter(outputIndex, type);
	}

	/**
	 * Unlisted types fall back to the "" getter; primitive results come back boxed, for example
	 * getInt yields an Integer.
	 */
	protected Object invokeStatementGetter(String webmlType,
			CallableStatement stmt, int index) throws IllegalAccessException,
			InvocationTargetException {
		Method method = (Method) STATEMENT_GETTER_METHODS.get(webmlType);
		if (method == null) {
			method = (Method) STATEMENT_GETTER_METHODS.get("");
		}
		Integer indexObj = new Integer(index);
		return method.invoke(stmt, new Object[] { indexObj });
	}

	/**
	 * Same lookup as invokeStatementGetter, but the index is a column of the current row, so the
	 * caller must have moved the cursor with next first.
	 */
	protected Object invokeResultSetGetter(String webmlType,
			ResultSet resultSet, int index, Map operationContext)
	throws IllegalAccessException, InvocationTargetException,
	RTXException, FileNotFoundException, SQLException,
	IOException {
		Method method = (Method) RESULT_SET_GETTER_METHODS.get(webmlType);
		if (method == null) {
			method = (Method) RESULT_SET_GETTER_METHODS.get("");
		}
		Integer indexObj = new Integer(index);
		return method.invoke(resultSet, new Object[] { indexObj });

	}

	/**
	 * Nothing to release: statements, streams and sessions are closed at the end of each execute.
	 */
	public void dispose() {
	}

	static {
		// Entries must stay aligned with JAVA_TYPES and the getter and setter registrations, since
		// each use looks up the same type name in these maps.
		XOPEN_TYPES.put("decimal", new Integer(Types.NUMERIC));
		XOPEN_TYPES.put("blob", new Integer(Types.BLOB));
		XOPEN_TYPES.put("boolean", new Integer(Types.BOOLEAN));
		XOPEN_TYPES.put("date", new Integer(Types.DATE));
		XOPEN_TYPES.put("float", new Integer(Types.DOUBLE));
		XOPEN_TYPES.put("integer", new Integer(Types.INTEGER));
		XOPEN_TYPES.put("password", new Integer(Types.VARCHAR));
		XOPEN_TYPES.put("string", new Integer(Types.VARCHAR));
		XOPEN_TYPES.put("text", new Integer(Types.LONGVARCHAR));
		XOPEN_TYPES.put("time", new Integer(Types.TIME));
		XOPEN_TYPES.put("timestamp", new Integer(Types.TIMESTAMP));
		XOPEN_TYPES.put("url", new Integer(Types.VARCHAR));

		JAVA_TYPES.put("decimal",
				BigDecimal.class);
		JAVA_TYPES.put("blob", String.class);
		JAVA_TYPES.put("boolean",
				Boolean.TYPE);
		JAVA_TYPES.put("date", Date.class);
		JAVA_TYPES.put("float",
				Float.TYPE);
		JAVA_TYPES.put("integer",
				Integer.TYPE);
		JAVA_TYPES.put("password", String.class);
		JAVA_TYPES.put("string", String.class);
		JAVA_TYPES.put("text", String.class);
		JAVA_TYPES.put("time", Time.class);
		JAVA_TYPES.put("timestamp", Timestamp.class);
		JAVA_TYPES.put("url", String.class);
		registerGetterMethods("", "getString");
		registerGetterMethods("decimal", "getBigDecimal");
		registerGetterMethods("blob", "getBlob");
		registerGetterMethods("boolean", "getBoolean");
		registerGetterMethods("date", "getDate");
		registerGetterMethods("float", "getDouble");
		registerGetterMethods("integer", "getInt");
		registerGetterMethods("password", "getString");
		registerGetterMethods("string", "getString");
		registerGetterMethods("text", "getString");
		registerGetterMethods("time", "getTime");
		registerGetterMethods("timestamp", "getTimestamp");
		registerGetterMethods("url", "getString");
		// Setters are registered after JAVA_TYPES is complete because each setter's signature is
		// taken from that map.
		registerSetterMethods("", "setString");
		registerSetterMethods("decimal", "setBigDecimal");
		registerSetterMethods("boolean", "setBoolean");
		registerSetterMethods("date", "setDate");
		registerSetterMethods("float", "setFloat");
		registerSetterMethods("integer", "setInt");
		registerSetterMethods("password", "setString");
		registerSetterMethods("string", "setString");
		registerSetterMethods("text", "setString");
		registerSetterMethods("time", "setTime");
		registerSetterMethods("timestamp", "setTimestamp");
		registerSetterMethods("url", "setString");
	}

	/**
	 * Column [id, type] pairs and column indexes read from each row of one result set, built by
	 * the constructor and looked up in execute through resultSetMap.
	 */
	class ResultSetParameter {
		protected String[][] outputParamList;

		protected int[] outputIndices;
	}
}
