package com.milerel.kclientlibv40;

/**
 * Variables of a running script: its 100 local variables with their is-string flags, the
 * project's global variables, and where the steps report their status.
 */
public class TempVars
{
    String[] m_variaveis = new String[CDadosCarregados.K_MAX_FORM_VARIABLES];
    boolean[] m_variaveisString = new boolean[CDadosCarregados.K_MAX_FORM_VARIABLES];
    /**
     * Unlike the local arrays, the project arrays are not allocated here and stay null until
     * assigned.
     */
    String[] variaveisProject;
    boolean[] variaveisStringProject;
    String subProjectPrefix = "";
    CodeEntry errorState;
    IntHolder recordCount;
    IntHolder popup;
}
