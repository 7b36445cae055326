package com.ralnoro.iquery.util.impl;

import java.util.Locale;

/**
 * A MessageFormatter that renders an array of objects as a list, each item localized on its own
 * (nested formatters, reasons, expressions and exceptions are shown in the locale asked for).
 * The style decides how the items are put together:
 * <ul>
 *   <li>0 - items separated by commas: <code>a, b, c</code></li>
 *   <li>1 - quoted items separated by commas: <code>"a", "b", "c"</code></li>
 *   <li>2 - one item per line</li>
 * </ul>
 * An optional item count per line breaks a long comma list into lines.
 */
public class ArrayMessageFormatter extends MessageFormatter
{
  /** Items separated by commas. */
  public static final int STYLE_COMMA_LIST = 0;
  /** Quoted items separated by commas. */
  public static final int STYLE_QUOTED_LIST = 1;
  /** One item per line. */
  public static final int STYLE_LINES = 2;

  private static final String COMMA = ", ";
  private static final String NEWLINE = "\n";

  /** How the items are put together. */
  private final int _style;
  /** How many items go on one line before a line break; 0 for no limit. */
  private final int _itemsPerLine;

  /**
   * Creates the formatter.
   * @param style the list style (0, 1 or 2)
   * @param items the items to list, may be null for an empty text
   */
  public ArrayMessageFormatter(final int style, final Object[] items)
  {
    this(style, items, 0);
  }

  /**
   * Creates the formatter with a limit of items per line.
   * @param style the list style (0, 1 or 2)
   * @param items the items to list, may be null for an empty text
   * @param itemsPerLine how many items go on one line before a line break; 0 or less for no limit
   */
  public ArrayMessageFormatter(final int style, final Object[] items, final int itemsPerLine)
  {
    super(items);
    _style = style;
    // A negative count is stored as 0, so the modulo in separatorBefore never runs with a divisor
    // below 1.
    _itemsPerLine = Math.max(itemsPerLine, 0);
  }

  /**
   * Builds a MessageFormat pattern with one placeholder per item, joined in the style of this
   * formatter. Without items the pattern is empty.
   */
  @Override
  protected String getTemplate(Locale locale)
  {
    // Both a null and an empty array give an empty pattern, since the loop adds nothing for zero
    // items.
    if (_messageArguments == null) {
      return "";
    }
    StringBuilder template = new StringBuilder();
    for (int i = 0; i < _messageArguments.length; i++) {
      if (i > 0) {
        template.append(separatorBefore(i));
      }
      // Any style other than the quoted one gets bare placeholders. A double quote has no special
      // meaning in a MessageFormat pattern, so it comes out as written.
      if (_style == STYLE_QUOTED_LIST) {
        template.append('"').append('{').append(i).append('}').append('"');
      } else {
        template.append('{').append(i).append('}');
      }
    }
    return template.toString();
  }

  /**
   * Returns the text put between item i-1 and item i.
   */
  private String separatorBefore(int i)
  {
    if (_style == STYLE_LINES) {
      return NEWLINE;
    }
    // The line break comes before every item whose index is a multiple of the count. Five items at
    // two per line give "{0}, {1},\n{2}, {3},\n{4}". The lines style ignores the count.
    if (_itemsPerLine > 0 && i % _itemsPerLine == 0) {
      return "," + NEWLINE;
    }
    return COMMA;
  }

  /**
   * Gets the items as plain text, for debugging a message that cannot be formatted.
   */
  @Override
  public String getMessageInfo()
  {
    if (_messageArguments == null) {
      return "";
    }
    StringBuilder info = new StringBuilder();
    for (int i = 0; i < _messageArguments.length; i++) {
      if (i > 0) {
        info.append(separatorBefore(i));
      }
      // Null items show as "null" here, with the same separators as the formatted text.
      info.append(String.valueOf(_messageArguments[i]));
    }
    return info.toString();
  }
}
