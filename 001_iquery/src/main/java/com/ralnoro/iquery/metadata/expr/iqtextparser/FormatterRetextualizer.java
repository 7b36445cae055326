/*
 * Picks a text template for a parsed node from its numeric type code, for turning a parse tree
 * back into text. getTemplate asks getRetextualizeTemplate first and uses the template inherited
 * from FormatterInfoText only when that returns null. Each template is a string of numbered brace
 * placeholders, and their order, with any literal spaces, commas or parentheses, fixes the node's
 * layout.
 */
package com.ralnoro.iquery.metadata.expr.iqtextparser;

/**
 * @exclude
 *
 */
class FormatterRetextualizer extends FormatterInfoText
{
    /**
     * Looks only at the node's type, its child array and the comment-indent flag; the indent
     * strings and nest level do not change the result. Returns null for any type code without its
     * own case.
     */
    protected String getRetextualizeTemplate(ParsedNode node, String surroundingIndent, String immediateIndent, boolean indentFollowingComments, int nestLevel)
    {
        // A null node yields an empty, non-null template, so nothing is emitted and getTemplate
        // never falls back to the inherited template.
        if (node == null) {
            return "";
        }
        int type = node.getType();
        ParsedNode[] kids = node.getChildren();
        // Codes that share a layout fall through to one return. Placeholder order sets output
        // order: "{1}{0}{2}" emits placeholder 1 before 0.
        switch(type)
            {
            case 0: return "";
            case 1:
            case 4:
                return "{0}{2}{1}";
            case 2:
            case 5:
                // With the flag set, all four placeholders are kept; without it only {1} remains
                // and the rest are left out of the text.
                if (indentFollowingComments) {
                    return "{0}{2}{1}{3}";
                }
                return "{1}";
            case 3:
            case 6:
                // As in the previous pair, but the flag-free template keeps only {0}.
                if (indentFollowingComments) {
                    return "{2}{0}{3}{1}";
                }
                return "{0}";
            case 16: return "{0}({2} {1} {3})";
            case 17:
            case 32:
            case 131073:
            case 131074:
            case 196609:
            case 196610:
            case 196611:
            case 262145:
            case 262146:
            case 262147:
            case 327700:
            case 327720:
            case 393217:
            case 393218:
            case 393219:
            case 393220:
            case 393221:
            case 393222:
            case 393233:
            case 393234:
            case 393235:
            case 393236:
            case 393237:
            case 393238:
                return "{1}{0}{2}";
            case 18: return "{0}";
            case 19: return "{0}({1})";
            case 20: return "{0}({1},{2})";
            case 48:
            case 50:
                return "{0}({1}, {2})";
            case 49:
            case 51:
                return "{0}({2},{1} {3})";
            case 52: return "{0}";
            case 65537:
            case 65538:
                return "{0}{1}";
            case 327681:
                // A null or empty child array gives empty parentheses, so no {1} placeholder
                // appears.
                if (kids == null || kids.length == 0) {
                    return "{0}()";
                }
                return "{0}({1})";
            case 327682:
                {
                    // one placeholder per child, separated by placeholder {0}
                    String delim = "";
                    StringBuffer sb = new StringBuffer();
                    // delim starts empty so the first child has no separator before it. Children
                    // are numbered from 1, which leaves {0} free as the separator: three children
                    // build "{1}{0}{2}{0}{3}", and zero children build "".
                    for (int i=0;i<kids.length;i++){
                        sb.append(delim).append('{').append(i+1).append('}');
                        delim = "{0}";
                    }
                    return sb.toString();
                }
            case 327683:
            case 327695:
                return "{0}";
            case 327684:
            case 327685:
                return "{0}{1}{0}";
            case 327686: return "{0}";
            case 327690:
                // With no children the parentheses stay empty; otherwise only {2} goes inside
                // them.
                if (kids == null || kids.length == 0) {
                    return "{0}()";
                }
                return "{0}({2})";
            case 327691:
            case 327692:
                // With no children only {2} sits inside the parentheses; otherwise {2} and {3} are
                // joined by a space.
                if (kids == null || kids.length == 0) {
                    return "{0}({2})";
                }
                return "{0}({2} {3})";
            case 327693:
            case 327694:
                return "{0}";
            case 327696:
            case 327697:
            case 327698:
            case 327699:
                return "{1}{0}";
            case 327712: return "{0}{2}{1}";
            case 327713: return "{0}";
            case 327714: return "{0}";
            case 327728: return "{0} {2} {3} {1}";
            case 327729: return "{0} {2} {1}";
            case 327730:
            case 327731:
                return "{0} {1} {2}";
            case 327732: return "{0} {1}";
            case 327733: return "{0} {1}";
            case 327744: return "{0}{2}{1}";
            case 327745: return "{0}";
            case 327760: return "{0}";
            case 458753: return "{1} {0} {2}";
            case 458754: return "{2} {0} {1} {3}";
            case 458755:
            case 458763:
                return "{1} {0} {2}";
            case 458756:
            case 458764:
                return "{2} {1} {0} {3}";
            case 458757: return "{2} {0} {3} {1} {4}";
            case 458758: return "{2} {0} {3} {1} {4}";
            case 458759: return "{2} {0} {3} {1} {4}";
            case 458760: return "{3} {0} {1} {4} {2} {5}";
            case 458761: return "{3} {0} {1} {4} {2}";
            case 458762: return "{4} {0} {1} {2} {5} {3}";
            case 524289: return "{0} {1}";
            case 589825:
            case 655362:
            case 655363:
                return "{1} {0} {2}";
            case 655361: return "{0} {1}";
            case 5242961: return "{0}";
            case 16711681: return "{0}";
            case 16711682: return "{1}";
            default:
                // no specific template; caller falls back to the inherited one
                return null;
            }
    }

    @Override
    protected String getTemplate(ParsedNode node, String surroundingIndent, String immediateIndent, boolean indentFollowingComments, int nestLevel) {
        // The local template always wins when it is non-null. An empty string, such as the one for
        // a null node or type 0, counts as a result and is returned without consulting the
        // superclass.
        String tmplt = getRetextualizeTemplate(node, surroundingIndent, immediateIndent, indentFollowingComments, nestLevel);
        if (tmplt == null)
            tmplt =  super.getTemplate(node, surroundingIndent, immediateIndent, indentFollowingComments, nestLevel);
        return tmplt;
    }
}
