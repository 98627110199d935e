package example;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * The stored procedures of the example database, Java functions that seed.sql declares to H2
 * (CREATE ALIAS). H2 gives a procedure's OUT and INOUT parameters from the columns of the one
 * row it returns, at their positions; so a procedure takes a parameter at each position and
 * returns a row holding its outputs there.
 */
public class Procedures {

	/**
	 * CATEGORY_TOTAL(category IN, count OUT, amount INOUT): the number of products of the
	 * category, and their total price less amount percent. The category is required.
	 */
	public static ResultSet categoryTotal(Connection conn, String category, Integer count, BigDecimal amount)
			throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("CATEGORY", Types.VARCHAR, 255, 0);
		rs.addColumn("PRODUCT_COUNT", Types.INTEGER, 10, 0);
		rs.addColumn("AMOUNT", Types.DECIMAL, 20, 2);
		if (conn.getMetaData().getURL().equals("jdbc:columnlist:connection")) {
			return rs;
		}
		if (category == null) {
			throw new SQLException("CATEGORY_TOTAL needs a category");
		}
		PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*), COALESCE(SUM(P.PRICE), 0) FROM PRODUCT P"
				+ " JOIN CATEGORY C ON P.CATEGORY_OID = C.OID WHERE C.NAME = ?");
		stmt.setString(1, category);
		ResultSet totals = stmt.executeQuery();
		totals.next();
		BigDecimal discount = amount == null ? BigDecimal.ZERO : amount;
		rs.addRow(new Object[] { category, new Integer(totals.getInt(1)), totals.getBigDecimal(2).multiply(
				new BigDecimal(100).subtract(discount)).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP) });
		stmt.close();
		return rs;
	}

	/** PRODUCT_COUNT(category): the number of products of the category, a function. */
	public static int productCount(Connection conn, String category) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM PRODUCT P JOIN CATEGORY C ON P.CATEGORY_OID = C.OID"
				+ " WHERE C.NAME = ?");
		stmt.setString(1, category);
		ResultSet rs = stmt.executeQuery();
		rs.next();
		int count = rs.getInt(1);
		stmt.close();
		return count;
	}

	/** LIST_PRODUCTS(category): the name and price of the products of the category (of all when null), by key. */
	public static ResultSet listProducts(Connection conn, String category) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement("SELECT P.NAME, P.PRICE FROM PRODUCT P LEFT JOIN CATEGORY C"
				+ " ON P.CATEGORY_OID = C.OID WHERE CAST(? AS VARCHAR) IS NULL OR C.NAME = ? ORDER BY P.OID");
		stmt.setString(1, category);
		stmt.setString(2, category);
		return stmt.executeQuery();
	}
}
