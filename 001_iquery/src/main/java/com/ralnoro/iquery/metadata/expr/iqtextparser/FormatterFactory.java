package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * Creates the formatters of parsed node trees.
 */
final class FormatterFactory {

    /**
     * Only the static factory method is used; no instances are made.
     */
    private FormatterFactory() {
    }

    /**
     * @return a new formatter that writes a tree back as expression text
     */
    static Formatter newRetextualizer() {
        return new FormatterRetextualizer();
    }
}
