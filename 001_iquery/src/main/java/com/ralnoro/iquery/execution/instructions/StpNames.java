package com.ralnoro.iquery.execution.instructions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Names given to the data files and filerefs of the stored processes run for a query. A stored
 * process parameter naming a data source or target is bound either to a name set here or, for
 * data files, to a member of the library of these names named after the parameter.
 */
public class StpNames {

    /** Library of the stored process data files when none is given. */
    public static final String DEFAULT_LIBREF = "WORK"; //$NON-NLS-1$

    /**
     * A fileref is at most 8 characters long; made-up names are cut to fit.
     */
    private static final int MAX_FILEREF_LENGTH = 8;

    private final String _libref;
    /**
     * Keys are upper-cased parameter names, so lookups ignore case; the maps keep binding order
     * for toString.
     */
    private final Map<String, String> _fileRefNames = new LinkedHashMap<String, String>();
    private final Map<String, String> _dataFileNames = new LinkedHashMap<String, String>();

    /**
     * Creates names whose data files go to the WORK library.
     */
    public StpNames() {
        this(DEFAULT_LIBREF);
    }

    /**
     * Creates names whose data files go to the given library.
     *
     * @param libref the library of the data files
     */
    public StpNames(String libref) {
        // A null or blank libref falls back to WORK; others are trimmed.
        _libref = (libref == null || libref.trim().length() == 0) ? DEFAULT_LIBREF : libref.trim();
    }

    /**
     * Returns the library of the data files.
     *
     * @return the libref
     */
    public String getLibref() {
        return _libref;
    }

    /**
     * Binds a parameter to a fileref.
     *
     * @param parameterName the stored process parameter
     * @param fileRefName the fileref
     */
    public void setStpFileRefName(String parameterName, String fileRefName) {
        // Binding a parameter again replaces its earlier fileref.
        _fileRefNames.put(key(parameterName), fileRefName);
    }

    /**
     * Binds a parameter to a data file (a member of the library, or a qualified
     * <code>libref.member</code> name).
     *
     * @param parameterName the stored process parameter
     * @param dataFileName the data file
     */
    public void setStpDataFileName(String parameterName, String dataFileName) {
        _dataFileNames.put(key(parameterName), dataFileName);
    }

    /**
     * Returns the fileref bound to a parameter.
     *
     * @param parameterName the stored process parameter
     * @param create true to make up a fileref from the parameter name when none is bound
     * @return the fileref, or null when none is bound and none is to be made up
     */
    public String getStpFileRefName(String parameterName, boolean create) {
        String name = _fileRefNames.get(key(parameterName));
        // With a null parameter name, nothing is made up and null is returned.
        if (name == null && create && parameterName != null) {
            // Characters other than letters, digits and "_" become "_"; a leading digit gets a "_"
            // in front. "1-ab" gives "_1_ab", and "my-data file" gives "my_data_" once cut to 8
            // characters.
            name = parameterName.replaceAll("[^A-Za-z0-9_]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
            if (name.length() == 0 || Character.isDigit(name.charAt(0))) {
                name = "_" + name; //$NON-NLS-1$
            }
            if (name.length() > MAX_FILEREF_LENGTH) {
                name = name.substring(0, MAX_FILEREF_LENGTH);
            }
            String base = name;
            // Clashes are checked case-insensitively against every bound fileref, including ones
            // set explicitly. The suffix replaces the tail: when "my_data_" is taken, the next
            // tries are "my_data1", "my_data2", and at 10 "my_dat10".
            for (int i = 1; isFileRefUsed(name); i++) {
                String suffix = String.valueOf(i);
                name = base.substring(0, Math.min(base.length(), MAX_FILEREF_LENGTH - suffix.length())) + suffix;
            }
            // The made-up name is bound, so later calls for the parameter return the same fileref.
            _fileRefNames.put(key(parameterName), name);
        }
        return name;
    }

    /**
     * Returns the data file bound to a parameter, or else the member named after the parameter.
     *
     * @param context the context the stored process runs in, whose temporary table name
     *            prefixes a member made up here; may be null
     * @param parameterName the stored process parameter
     * @param qualified true to qualify the member with the library
     * @return the data file name
     */
    public String getStpDataFileName(ExecutionContext context, String parameterName, boolean qualified) {
        String member = _dataFileNames.get(key(parameterName));
        if (member == null) {
            String tableName = (context == null) ? null : context.getTemporaryTableName();
            // A member made up here is prefixed with the temporary table name: "T1" and parameter
            // "OUT" give "T1_OUT"; with no temporary table name it is "OUT".
            member = (tableName == null || tableName.length() == 0) ? parameterName : tableName + "_" + parameterName; //$NON-NLS-1$
        }
        if (member == null) {
            return null;
        }
        // A name with a dot is taken as already qualified and returned as it is; otherwise
        // qualifying gives, for example, "WORK.T1_OUT".
        if (!qualified || member.indexOf('.') >= 0) {
            return member;
        }
        return _libref + "." + member; //$NON-NLS-1$
    }

    private boolean isFileRefUsed(String fileRefName) {
        for (String used : _fileRefNames.values()) {
            if (fileRefName.equalsIgnoreCase(used)) {
                return true;
            }
        }
        return false;
    }

    private static String key(String parameterName) {
        // Upper-casing with a fixed locale keeps lookups the same whatever the default locale is.
        return (parameterName == null) ? "" : parameterName.toUpperCase(Locale.ENGLISH); //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return "StpNames[libref=" + _libref + ", filerefs=" + _fileRefNames + ", dataFiles=" + _dataFileNames + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
