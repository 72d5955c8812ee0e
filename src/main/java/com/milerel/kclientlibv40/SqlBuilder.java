package com.milerel.kclientlibv40;

/**
 * Evaluates the expressions of a form's scripts and control definitions, and builds the SQL
 * clauses they describe.
 */
public class SqlBuilder
{
	final CMyFormDlg form;

	public SqlBuilder(CMyFormDlg form)
	{
		this.form = form;
	}
}
