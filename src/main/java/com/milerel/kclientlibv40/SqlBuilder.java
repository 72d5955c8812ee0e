package com.milerel.kclientlibv40;

/**
 * Evaluates the expressions of a form's scripts and control definitions, and builds the SQL
 * clauses they describe. An expression is SQL: its variable and control references (TVAR(n),
 * VAR(n), LVAR(n), CTRL(n), DYN_VAR/DYN_LVAR/DYN_CTRL(name)) are replaced by their values, text
 * as quoted literals, and TBL(name) by the table's qualified name; then SQLite computes it. Text
 * that is no computable expression (e.g. a clause naming columns) is its own value.
 */
public class SqlBuilder
{
	final CMyFormDlg form;

	public SqlBuilder(CMyFormDlg form)
	{
		this.form = form;
	}

	/**
	 * Null becomes "". Text is single-quoted with inner quotes doubled, e.g. O'Neil gives
	 * 'O''Neil'. A blank number becomes 0, and any other number is returned untrimmed.
	 */
	private static String literal(String value, boolean isString)
	{
		if (value == null)
			value = "";
		if (isString)
			return "'" + value.replace("'", "''") + "'";
		return value.trim().equals("") ? "0" : value;
	}

	/** The value of a variable or control reference, as an SQL literal; null if name is none. */
	private String reference(String name, String arg, TempVars vars)
	{
		int id;
		if (name.equalsIgnoreCase("TVAR")) {
			id = CUtil.StringToInt(arg);
			// With no vars, or an index outside 0 to K_MAX_FORM_VARIABLES - 1, the value is the
			// empty literal.
			if (vars == null || id < 0 || id >= CDadosCarregados.K_MAX_FORM_VARIABLES)
				return "''";
			return literal(vars.m_variaveis[id], vars.m_variaveisString[id]);
		}
		if (name.equalsIgnoreCase("LVAR") || name.equalsIgnoreCase("DYN_LVAR")) {
			// The length tells LVAR(n), whose argument is the index, from DYN_LVAR(name). For
			// DYN_LVAR the name is evaluated first and then looked up for this form.
			id = name.length() == 4 ? CUtil.StringToInt(arg) : variableIndex("LVRIDV From " + form.currentText + "MFLVR Where LVRIDJ = ? And LVRNOM = ?", new String[] { CUtil.intToText(form.formId), evaluateString(arg, vars, 1, 1, null, true, false, "", null, 0, null, 0) });
			if (id < 0 || id >= CDadosCarregados.K_MAX_FORM_VARIABLES || form.fieldNames == null)
				return "''";
			return literal(form.fieldNames[id], form.flagValues[id]);
		}
		if (name.equalsIgnoreCase("VAR") || name.equalsIgnoreCase("DYN_VAR")) {
			id = name.length() == 3 ? CUtil.StringToInt(arg) : variableIndex("VARIDV From " + form.currentText + "MFVAR Where VARNOM = ?", new String[] { evaluateString(arg, vars, 1, 1, null, true, false, "", null, 0, null, 0) });
			if (id < 0 || id >= CDadosCarregados.K_DB_FIELDS)
				return "''";
			StringArrayHolder values = new StringArrayHolder(null);
			BoolArrayHolder flags = new BoolArrayHolder(null);
			// Values come from the table variables of vars.subProjectPrefix, or of
			// form.currentText when there are no vars.
			CDadosCarregados.getTableVariables(vars != null ? vars.subProjectPrefix : form.currentText, values, flags);
			return literal(values.values[id], flags.values[id]);
		}
		if (name.equalsIgnoreCase("CTRL") || name.equalsIgnoreCase("DYN_CTRL")) {
			id = name.length() == 4 ? CUtil.StringToInt(arg) : form.controls.getTypeByName(evaluateString(arg, vars, 1, 1, null, true, false, "", null, 0, null, 0));
			String value = (form.controls == null) ? "" : form.controls.getQuotedValue(CUtil.intToText(id));
			return value.equals("") ? "''" : value;
		}
		// Null means the word is no reference, so expand copies it unchanged.
		return null;
	}

	/** The index a variable name has in the project (query after "Select"), or -1. */
	private int variableIndex(String query, String[] args)
	{
		DbQuery q = new DbQuery(CDadosCarregados.mainDatabase);
		int id = -1;
		// Only the first row's first column is read. A failed query or no row gives -1.
		if (q.execute("Select " + query, args) && q.moveFirst())
			id = CUtil.StringToInt(q.readString(0));
		q.close();
		return id;
	}

	/**
	 * The expression with its references replaced; quoteNames quotes the table names of TBL(name),
	 * noLock adds the no-lock hint after them and schemaPrefix goes before them.
	 */
	String expand(String expression, TempVars vars, boolean quoteNames, boolean noLock, String schemaPrefix)
	{
		if (expression == null)
			return "";
		StringBuilder out = new StringBuilder();
		int n = expression.length();
		int i = 0;
		while (i < n) {
			char c = expression.charAt(i);
			// Quoted text is copied unchanged. A doubled quote counts as part of the text, so
			// 'it''s' is copied whole. An unclosed quote runs to the end.
			if (c == '\'' || c == '"') {
				int j = i + 1;
				while (j < n && !(expression.charAt(j) == c && (j + 1 >= n || expression.charAt(j + 1) != c)))
					j += (expression.charAt(j) == c) ? 2 : 1;
				out.append(expression, i, Math.min(j + 1, n));
				i = j + 1;
				continue;
			}
			if (Character.isLetter(c) || c == '_') {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(expression.charAt(j)) || expression.charAt(j) == '_'))
					j++;
				String word = expression.substring(i, j);
				int k = j;
				while (k < n && expression.charAt(k) == ' ')
					k++;
				int close = (k < n && expression.charAt(k) == '(') ? matchingParenthesis(expression, k) : -1;
				// A word followed by optional spaces and a balanced (...) may be a reference. If
				// it is not, the word is copied and the parenthesis is scanned as plain text.
				if (close > 0) {
					String arg = expression.substring(k + 1, close);
					String value;
					if (word.equalsIgnoreCase("TBL"))
						value = schemaPrefix + (quoteNames ? "\"" + arg.replace("\"", "\"\"") + "\"" : arg) + (noLock ? " (nolock)" : "");
					else
						value = reference(word, word.startsWith("DYN_") || word.startsWith("dyn_") ? arg : expand(arg, vars, quoteNames, noLock, schemaPrefix).trim(), vars);
					if (value != null) {
						out.append(value);
						i = close + 1;
						continue;
					}
				}
				out.append(word);
				i = j;
				continue;
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	private static int matchingParenthesis(String s, int open)
	{
		int depth = 0;
		char quote = 0;
		for (int i = open; i < s.length(); i++) {
			char c = s.charAt(i);
			// Parentheses inside quotes are not counted. -1 means the parenthesis has no match.
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	/** What SQLite computes for the expanded expression, or the expanded text when it computes nothing. */
	private String compute(String expanded)
	{
		if (expanded.trim().equals(""))
			return "";
		DbQuery q = new DbQuery(CDadosCarregados.mainDatabase);
		String value = expanded;
		// If the Select fails, as it does for bare column names, the expanded text is its own
		// value. Example: 1+2 gives 3.
		if (q.execute("Select (" + expanded + ")") && q.moveFirst())
			value = q.readString(0);
		q.close();
		return value;
	}

	/**
	 * An expression's value as text. query holds the statement the expression becomes part of;
	 * quoteNames, noLock and schemaPrefix say how TBL(name) references are written.
	 */
	String evaluateString(String expression, TempVars vars, int start, int kind, StringHolder query, boolean quoteNames,
			boolean noLock, String schemaPrefix, Object unused1, int unused2, Object unused3, int unused4)
	{
		// start, kind, query and the last four parameters are not read.
		return compute(expand(expression, vars, quoteNames, noLock, schemaPrefix));
	}

	/**
	 * An expression's value as a number in text; an empty expression is 0.
	 */
	String evaluateNumeric(String expression, TempVars vars, int start, int kind, Object unused1, int unused2, Object unused3,
			int unused4)
	{
		// TBL names are always quoted here, with no no-lock hint and no prefix.
		String value = compute(expand(expression, vars, true, false, ""));
		return value.equals("") ? "0" : value;
	}

	/**
	 * A clause (a where or order part) with its references replaced, not computed.
	 */
	String buildClause(String clause, StringHolder query, boolean quoteNames, boolean noLock, String schemaPrefix,
			TempVars vars)
	{
		return expand(clause, vars, quoteNames, noLock, schemaPrefix);
	}

	String buildClause(String clause, StringHolder query, boolean quoteNames, boolean noLock, int clauseMode, TempVars vars)
	{
		// clauseMode is not read, and no schema prefix is used.
		return expand(clause, vars, quoteNames, noLock, "");
	}
}
