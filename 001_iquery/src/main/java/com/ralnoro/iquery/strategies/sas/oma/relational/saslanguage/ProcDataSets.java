package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

/**
 * Writes PROC DATASETS code that works on whole tables.
 */
public final class ProcDataSets
{
    private ProcDataSets()
    {
    }

    /**
     * Writes the renaming of a table. Both names are "libref.member" or a member of WORK. A table
     * renamed within its library is changed by PROC DATASETS; a table moved to another library is
     * copied by a DATA step and the original deleted.
     *
     * @param fromTableName the table to rename.
     * @param toTableName its new name.
     * @return the code.
     */
    public static String generateRename(String fromTableName, String toTableName)
    {
        String fromLibrary = getLibrary(fromTableName);
        String toLibrary = getLibrary(toTableName);
        StringBuffer code = new StringBuffer();
        // SAS librefs are not case sensitive, so "Work" and "WORK" count as the same library and
        // are renamed in place.
        if (fromLibrary.equalsIgnoreCase(toLibrary))
        {
            code.append("proc datasets lib=").append(fromLibrary).append(" nolist nowarn;\n");
            code.append("   change ").append(getMember(fromTableName)).append('=').append(getMember(toTableName)).append(";\n");
            code.append("run;\nquit;\n");
        }
        else
        {
            // A rename cannot cross libraries, so the table is copied and the source deleted, in
            // that order.
            code.append("data ").append(toTableName).append(";\n   set ").append(fromTableName).append(";\nrun;\n");
            code.append("proc delete data=").append(fromTableName).append(";\nrun;\n");
        }
        return code.toString();
    }

    /**
     * Gets the library of a table name.
     *
     * @param tableName "libref.member" or "member".
     * @return the libref, WORK for a one-level name.
     */
    public static String getLibrary(String tableName)
    {
        int dot = tableName.indexOf('.');
        // Example: "sales.orders" gives "sales"; "orders" gives WORK.
        return (dot < 0) ? "WORK" : tableName.substring(0, dot).trim();
    }

    /**
     * Gets the member of a table name.
     *
     * @param tableName "libref.member" or "member".
     * @return the member name.
     */
    public static String getMember(String tableName)
    {
        int dot = tableName.indexOf('.');
        // Example: "sales.orders" gives "orders". Spaces around the dot are trimmed on both sides.
        return (dot < 0) ? tableName.trim() : tableName.substring(dot + 1).trim();
    }
}
