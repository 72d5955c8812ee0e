package com.milerel.kclientlibv40;

/**
 * A data reader open on a query (CDadosCarregados.dataReader): the rows the query returned, the
 * connection and statement that read them, so that the query can be run again, and the current
 * row: -1 before the first row, getRowCount() past the last one.
 */
public class DataReader
{
	DatabaseConnection connection;
	String statement = "";
	DbQuery rows;
	int row = -1;

	/**
	 * Takes the rows of the statement that conn has just run (sql), in place of the rows held so
	 * far; conn is disconnected but keeps its configuration, so the statement can run again. The
	 * current row is then before the first row.
	 */
	void attach(DatabaseConnection conn, String sql)
	{
		DbQuery taken = conn.localQuery;
		conn.localQuery = null;
		conn.disconnect();
		if (rows != null && rows != taken) {
			rows.close();
		}
		rows = taken;
		connection = conn;
		statement = sql;
		row = -1;
	}

	int getRowCount()
	{
		return (rows == null) ? 0 : rows.getRowCount();
	}

	int getColumnCount()
	{
		return (rows == null) ? 0 : rows.getColumnCount();
	}

	/** True when the current row is one of the rows. */
	boolean hasRow()
	{
		return row >= 0 && row < getRowCount();
	}

	/** Makes row i (0 for the first) the current one; false, and no move, when there is no row i. */
	boolean moveTo(int i)
	{
		if (i < 0 || i >= getRowCount()) {
			return false;
		}
		row = i;
		return true;
	}

	/** Column col (0 for the first) of row r as text; "" for NULL or no such row or column. */
	String read(int r, int col)
	{
		if (rows == null || !rows.moveTo(r)) {
			return "";
		}
		return rows.readString(col);
	}

	void close()
	{
		if (rows != null) {
			rows.close();
		}
		rows = null;
		row = -1;
	}
}
