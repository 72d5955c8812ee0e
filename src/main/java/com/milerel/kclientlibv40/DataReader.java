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
	ScanState rows;
	int row = -1;

	/**
	 * The rows of the statement that conn (local or remote) has just run, read through its
	 * accessors as CUtil.readCellValue reads them (CUtil.loadTableResults): a local reader or a
	 * remote record set. conn is then disconnected but keeps its configuration.
	 */
	static ScanState takeRows(DatabaseConnection conn)
	{
		ScanState rows = new ScanState();
		rows.active = !conn.useLocal;
		rows.payload = conn.getRecordSet();
		// The counts go into rowIndex and columnIndex, which getRowCount and getColumnCount read
		// back.
		rows.rowIndex = conn.getRowCount();
		rows.columnIndex = conn.getColumnCount();
		rows.count = -1;
		conn.localQuery = null;
		conn.disconnect();
		return rows;
	}

	/**
	 * Takes the rows of the statement that conn has just run (sql), in place of the rows held so
	 * far (takeRows), so the statement can run again. The current row is then before the first row.
	 */
	void attach(DatabaseConnection conn, String sql)
	{
		rows = takeRows(conn);
		connection = conn;
		statement = sql;
		// The position is reset on every attach, so a re-run starts before the first row.
		row = -1;
	}

	int getRowCount()
	{
		// A closed reader, or one never attached, reports 0 rows, so hasRow, moveTo and read all
		// fail.
		return (rows == null) ? 0 : rows.rowIndex;
	}

	int getColumnCount()
	{
		return (rows == null) ? 0 : rows.columnIndex;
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
		if (r < 0 || r >= getRowCount()) {
			return "";
		}
		return CUtil.readCellValue(rows, col, r);
	}

	void close()
	{
		// Only rows and position are dropped; connection and statement stay.
		rows = null;
		row = -1;
	}
}
