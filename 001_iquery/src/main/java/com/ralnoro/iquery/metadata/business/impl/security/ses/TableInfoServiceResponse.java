/*
 * Holds the answer to a table-information request (table identity, authorization and session
 * flags, an optional error, a row filter and the permitted columns) and converts it to and from
 * XML. toString builds the markup from the fields, masks the access password and splits a long
 * filter into several Filter elements. create walks a DOM fragment, finds the
 * TableInfoServiceResponse element and fills the same fields back, joining those Filter pieces
 * again. The error flag steers output: while it is set, toString drops the filter and the columns.
 * IsAuthorized is written only after setAuthorized has run, which create also calls when it reads
 * that element.
 */
package com.ralnoro.iquery.metadata.business.impl.security.ses;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//toString() writes and create() reads this XML structure:
//TableInfoServiceResponse
//-IsAuthorized
//-IsSessionAvailable
//-Filter
//-Error
//-AuthorizedColumns
//   Column
//    -attributes : label, type, length, format, informat; text : name
class TableInfoServiceResponse extends BaseEventMessage
{

    public static final String RB_KEY = "TableInfoServiceResponse.";

    // Constants
    public static final String ELEMENT_INFO_RESPONSE = "TableInfoServiceResponse"; //$NON-NLS-1$
    public static final String ELEMENT_IS_AUTHORIZED = "IsAuthorized"; //$NON-NLS-1$
    public static final String ELEMENT_FILTER = "Filter"; //$NON-NLS-1$
    public static final String ELEMENT_AUTHORIZED_COLS = "AuthorizedColumns"; //$NON-NLS-1$
    public static final String ELEMENT_COLUMN="Column"; //$NON-NLS-1$
    public static final String ELEMENT_IS_SESSION_UP ="IsSessionAvailable";
    public static final String ELEMENT_ERROR ="Error";
    
    // Attributes
    public static final String ATTRIBUTE_TABLE              = "table"; //$NON-NLS-1$
    public static final String ATTRIBUTE_LIBREF             = "libref"; //$NON-NLS-1$
    public static final String ATTRIBUTE_PATH               = "path"; //$NON-NLS-1$
    public static final String ATTRIBUTE_ACCESS_ID          = "accessID"; //$NON-NLS-1$
    /**
     * Read by create, but toString always writes a fixed mask in this attribute instead of the
     * stored password.
     */
    public static final String ATTRIBUTE_ACCESS_PWD         = "accessPassword"; //$NON-NLS-1$
    public static final String ATTRIBUTE_REPOSITORYID       = "reposID"; //$NON-NLS-1$
    public static final String ATTRIBUTE_REPOSITORYNAME     = "reposName"; //$NON-NLS-1$
   
    public static final String ATTRIBUTE_LABEL              = "label"; //$NON-NLS-1$
    public static final String ATTRIBUTE_TYPE               = "type"; //$NON-NLS-1$
    public static final String ATTRIBUTE_LENGTH             = "length"; //$NON-NLS-1$
    public static final String ATTRIBUTE_FORMAT             = "format"; //$NON-NLS-1$
    public static final String ATTRIBUTE_INFORMAT           = "informat"; //$NON-NLS-1$

    private static final Logger _logger = Logger.getLogger(TableInfoServiceResponse.class);
	
	
    /**
     * Joined text of all Filter elements; null means none was set or read.
     */
    private String filter;

    private String tableName; //the table name
    /**
     * The getters for this value, the path, the access ID and the access password return an empty
     * string for null, so toString writes an empty attribute for them.
     */
    private String tableLibref; //optional attribute
    private String tablePath;  //optional attribute
    private String tableAccessID; //optional attribute
    private String tableAccessPassword; //optional attribute
    /**
     * Repository ID and name have no null guard in their getters, so toString writes a null one as
     * the text null through escapeXml.
     */
    private String repositoryID;
    private String repositoryName;
    
    //the table columns
    private List columns;
    private String error;
    /**
     * Set by findTableInfoServiceResponseNode and read only inside create.
     */
    private Node startNode;
    private boolean sessionAvailable;
    private boolean authorized;
    /**
     * Becomes true once setAuthorized runs; it decides whether toString writes IsAuthorized, so a
     * response that was never given a value omits the element rather than reporting false.
     */
    private boolean requestedIsAuthorized;

    /**
     * Kept apart from the error text so setInError can change it alone; resetError clears both
     * together.
     */
    private boolean inError;

    public TableInfoServiceResponse()
    {
        super();
    }
    
    public TableInfoServiceResponse(String xmlMessage) throws MetadataException
    {
    	super(xmlMessage);
    }

    public boolean isAuthorized()
    {
    	return this.authorized;
    }
    
   public boolean hasRequestedIsAuthorized()
   {
       return requestedIsAuthorized;
   }
   
    private void setRequestedIsAuthorized(boolean b)
   {
       requestedIsAuthorized = b;
   }
    
    public List getColumns() {
		return columns;
	}
    
    public String getFilter()
    {
    	return filter;
    }
    
    public boolean isSessionAvailable() {
    	return sessionAvailable;
    }
    
    /**
     * Any call, even with false, marks authorization as requested, so toString will then emit
     * IsAuthorized.
     */
    public void setAuthorized(boolean authorized)
    {
    	this.setRequestedIsAuthorized(true);
    	this.authorized = authorized;
    }
    
    public void setRepositoryID(String repName)
    {
    	repositoryID = repName;
    }

    public String getRepositoryID()
    {
    	return repositoryID;
    }
    
    public void setRepositoryName(String repoName)
    {
    	repositoryName = repoName;
    }

    public String getRepositoryName()
    {
    	return repositoryName;
    }

    public void setColumns(List columns)
    {
    	this.columns = columns;
    }
        
    public void setFilter(String filter)
    {
    	this.filter = filter;
    }
    
    public void setSessionAvailable(boolean sessionAvailable)
    {
    	this.sessionAvailable = sessionAvailable;
    }
    
    public String getError()
    {
    	return error;
    }
    
    public boolean isInError() {
    	return inError;
    }
    
    /**
     * Any call, even with null, puts the response in error, which makes toString leave out the
     * filter and the columns.
     */
    public void setError(String error)
    {
    	this.error = error;
    	setInError(true);
    }
    
    public void resetError()
    {
    	this.error = null;
    	setInError(false);
    }
    
    public void setInError(boolean b) {
    	this.inError = b;
    }
    
    public void setTableName(String tblName) {
    	this.tableName = tblName;
    }
    
    public String getTableName() {
    	return this.tableName;
    }
    
    public void setTableLibref(String libref) {
    	this.tableLibref = libref;
    }

    public String getTableLibref() {
    	return (this.tableLibref == null ? "" : this.tableLibref);
    }
    
    public void setTablePath(String path) {
    	this.tablePath = path;
    }
    
    public String getTablePath() {
    	return (this.tablePath == null ? "" : this.tablePath);
    }

    public void setTableAccessID(String accessID) {
    	this.tableAccessID = accessID;
    }
    
    public String getTableAccessID() {
    	return (this.tableAccessID == null ? "" : this.tableAccessID);
    }

    public void setTableAccessPassword(String accessPwd) {
    	this.tableAccessPassword = accessPwd;
    }
    
    public String getTableAccessPassword() {
    	return (this.tableAccessPassword == null ? "" : this.tableAccessPassword);
    }

    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
		
		String colsXML = null;
		// Columns are rendered before the header but appended only when not in error; a null or
		// empty list writes no AuthorizedColumns element.
		if ((this.columns != null) && !this.columns.isEmpty())
		{	
			colsXML = buildColumnElements();
		}
		
		sb.append("<TableInfoServiceResponse table=\"" + escapeXml(getTableName()) + "\"");
		sb.append(" libref=\"" + escapeXml(getTableLibref()) + "\"");
		sb.append(" path=\"" + escapeXml(getTablePath()) + "\"");
		sb.append(" accessID=\"" + escapeXml(getTableAccessID()) + "\"");
		sb.append(" accessPassword=\"**************\"");
		sb.append(" reposID=\"" + escapeXml(getRepositoryID()) + "\"");
		sb.append(" reposName=\"" + escapeXml(getRepositoryName()) + "\"");
		sb.append(">\n");
		
		// only written when the authorization has been set
        if (hasRequestedIsAuthorized())
        {
		    sb.append("<" + ELEMENT_IS_AUTHORIZED + ">" + "\n");
		    sb.append(Boolean.toString(isAuthorized()));
		    sb.append("</" + ELEMENT_IS_AUTHORIZED + ">" + "\n");
		}
        
        // Error text is escaped, without CDATA wrapping.
        if (isInError()) {
			// Written after a newline that create removes by trimming, so whitespace at either end
			// of the message is lost on a round trip.
			sb.append("<" + ELEMENT_ERROR + ">" + "\n" + escapeXml(getError()) + "</" + ELEMENT_ERROR + ">" + "\n");
        }
        
        // The filter is skipped while in error, and an empty filter writes no Filter element.
        if (this.filter != null && !this.isInError()) 
        {
			if (this.filter.length() > 0) 
			{
				String s = this.getFilter();
				String ss = "";
				int i = 0;
				// Example: a 12000-character filter gives blocks 0-5000, 5000-10000 and
				// 10000-12000; the fourth pass asks for substring(15000, 12000), which throws, so
				// the block is empty and the loop ends. At exactly 10000 characters the third pass
				// returns an empty substring and ends it the same way.
				int size = 5000;
				
				// the filter is written in blocks of at most size characters
				do {
					try {
						ss = s.substring(i * size, Math.min(s.length(), (i + 1) * size));
					} catch (IndexOutOfBoundsException e) {
						ss = "";
					}
					if (!ss.equals(""))
					{
				        // Each block becomes its own Filter element, and create concatenates them
				        // in document order.
				        sb.append("<" + ELEMENT_FILTER + ">" + "\n" + 
				                   wrapCDATA(ss) + 
				                   "</" + ELEMENT_FILTER + ">" + "\n");
					}
					
					i++;
				} while (!ss.equals(""));
			}
        }
		
		// Written in every case, so the reader gets the session flag even when it is false or the
		// response is in error.
		sb.append("<" + ELEMENT_IS_SESSION_UP + ">" + "\n");
		sb.append(Boolean.toString(this.isSessionAvailable()));
		sb.append("</" + ELEMENT_IS_SESSION_UP + ">" + "\n");
		
		if ((colsXML != null) && !isInError()) {
			sb.append(colsXML);   
		}
		//TODO: if there are no columns, is that an error?
		//      should we add text to the creating method in the SES that describes it?
		
		sb.append("</TableInfoServiceResponse>" + "\n");
		
		return sb.toString();    
    }
    
    /**
     * Each list entry is cast to ColumnTO and becomes one Column element whose text is the column
     * name.
     */
    private String buildColumnElements() {
    	StringBuffer sb = new StringBuffer();
    	sb.append("<" + ELEMENT_AUTHORIZED_COLS + ">"); 
    	Iterator iter = this.columns.iterator();
		while (iter.hasNext()) {
			ColumnTO column = (ColumnTO)iter.next();
			sb.append("<" + ELEMENT_COLUMN);
			sb.append(" label=\"" + escapeXml(column.getLabel()) + "\"");
			sb.append(" type=\"" + escapeXml(column.getType()) + "\"");
			// Numeric, so it needs no escaping.
			sb.append(" length=\"" + Integer.toString(column.getLength()) + "\"");
			sb.append(" format=\"" + escapeXml(column.getFormat()) + "\"");
			sb.append(" informat=\"" + escapeXml(column.getInformat()) + "\">");
		    sb.append(escapeXml(column.getName()));
		    sb.append("</" + ELEMENT_COLUMN + ">" + "\n");
		}
		
		sb.append("</" + ELEMENT_AUTHORIZED_COLS + ">" + "\n"); 
    	return sb.toString();
    }

    /**
     * String.valueOf turns null into the text null, so callers never get an exception here; only
     * &, <, > and double quotes are replaced, and apostrophes stay as they are because every
     * attribute written here is double-quoted.
     */
    static String escapeXml(String s) {
    	String v = String.valueOf(s);
    	StringBuffer out = new StringBuffer(v.length());
    	for (int i = 0; i < v.length(); i++) {
    		char c = v.charAt(i);
    		switch (c) {
    			case '&': out.append("&amp;"); break;
    			case '<': out.append("&lt;"); break;
    			case '>': out.append("&gt;"); break;
    			case '"': out.append("&quot;"); break;
    			default: out.append(c);
    		}
    	}
    	return out.toString();
    }

    /**
     * Depth-first search: a matching node is stored and not searched inside, but its siblings
     * still are, so within one subtree a later match overwrites an earlier one.
     */
    private void findTableInfoServiceResponseNode(Node starter)
    {
    	if (ELEMENT_INFO_RESPONSE.equals(starter.getNodeName()))
      	{
    		this.startNode = starter;
    	}
    	else 
    	{
    		NodeList children = starter.getChildNodes();
    		for (int i=0; i < children.getLength(); ++i)
    		{
    			findTableInfoServiceResponseNode (children.item(i));
    		}       		
    	}
    }
    
    /**
     * Fields are only ever set, never cleared, so calling this on a used instance merges into its
     * state, and the filter text is appended to any filter already held.
     */
    protected void create(DocumentFragment doc) throws MetadataException
    {
    	_logger.debug("Creating TableInfoServiceResponse from XML Document.");
	    NodeList items = doc.getChildNodes();
     
	    // search the fragment's nodes for the TableInfoServiceResponse element
	    _logger.debug("Fetching main TableInfoServiceResponse node.");
	    for (int i=0; i < items.getLength(); ++i)
	    {
	    	// Reset for each top-level node, so the loop stops at the first top-level node whose
	    	// subtree contains a match.
	    	this.startNode = null;
	    	findTableInfoServiceResponseNode(items.item(i));
	    	if (this.startNode != null)
	    	{
	    		break;
	    	}
	    }
    
	    if (this.startNode != null && ELEMENT_INFO_RESPONSE.equals(this.startNode.getNodeName()))
	    {
	        // retrieve attributes
	        NamedNodeMap attrs = this.startNode.getAttributes();
	        if (_logger.isDebugEnabled()) {
	            _logger.debug("Attributes from TableInfoServiceResponse: " + attrs);
	        }
	        
	        // Every attribute is optional; when one is absent, the field keeps its current value.
	        Node n = attrs.getNamedItem(ATTRIBUTE_TABLE);
	        if (n != null) {
	        	this.setTableName(n.getNodeValue());
	            if (_logger.isDebugEnabled()) {
	                _logger.debug("set table: " + n.getNodeValue());
	            }
	        }
	           
	        n = attrs.getNamedItem(ATTRIBUTE_LIBREF);
	        if (n != null) {
	        	this.setTableLibref(n.getNodeValue());
	            if (_logger.isDebugEnabled()) {
	                _logger.debug("set libref: " + n.getNodeValue());
	            }
	        }
	        
	        n = attrs.getNamedItem(ATTRIBUTE_PATH);
	        if (n != null) {
	        	this.setTablePath(n.getNodeValue());
	            if (_logger.isDebugEnabled()) {
	                _logger.debug("set path: " + n.getNodeValue());
	            }
	        }
	        
	        n = attrs.getNamedItem(ATTRIBUTE_ACCESS_ID);
	        if (n != null) {
	        	this.setTableAccessID(n.getNodeValue());
	            if (_logger.isDebugEnabled()) {
	                _logger.debug("set access id: " + n.getNodeValue());
	            }
	        }

	        n = attrs.getNamedItem(ATTRIBUTE_ACCESS_PWD);
	        if (n != null) {
	        	this.setTableAccessPassword(n.getNodeValue());
	            if (_logger.isDebugEnabled()) {
	                _logger.debug("set access pwd: **************");
	            }
	        }

	        n = attrs.getNamedItem(ATTRIBUTE_REPOSITORYID);
	        if (n != null) {
	        	this.setRepositoryID(n.getNodeValue());
	            if (_logger.isDebugEnabled()) {
	                _logger.debug("set repository id: " + n.getNodeValue());
	            }
	        }
	        
	        n = attrs.getNamedItem(ATTRIBUTE_REPOSITORYNAME);
	        if (n != null) {
	        	this.setRepositoryName(n.getNodeValue());
	            if (_logger.isDebugEnabled()) {
	                _logger.debug("set repository name: " + n.getNodeValue());
	            }
	        }
	        
	        if (_logger.isDebugEnabled()) {
	            _logger.debug("Done getting attributes from TableInfoServiceResponse.");
	        }
	     
			// Only direct children are examined; unknown element names and whitespace text nodes
			// fall through every branch.
			items = this.startNode.getChildNodes();
			_logger.debug("Retrieved main TableInfoServiceResponse node.");
			
			for (int i=0; i < items.getLength(); ++i)
			{
			    Node node = items.item(i);
			    // node is either a Text Node, or it has children elements (Element Node)
			    // hardcode the nodes we actively use, ignoring others, but this is not optimum
			    String tagName = node.getNodeName();
			    if (_logger.isDebugEnabled()) {
			        _logger.debug("Reading in tagName: " + tagName);
			    }
			 
			    if (tagName.equals(ELEMENT_FILTER))
			    {
			       // get text node: getNodeValue
			       NodeList nl = node.getChildNodes();
			       String text = "";
			       if (_logger.isDebugEnabled()) {
			           _logger.debug("Number of child nodes: " + nl.getLength());
			       }
			       if (nl.getLength() > 0) {
			           // Index 1 takes the node after the newline text that toString writes ahead
			           // of the wrapped block.
			           text = nl.item(1).getNodeValue();
			       }
			       if (_logger.isDebugEnabled()) {
			           _logger.debug("Child node text: " + text);
			       }
			       // Appending rejoins the blocks toString split up; for example, blocks of 5000,
			       // 5000 and 2000 characters give back the 12000-character filter.
			       setFilter(getFilter() == null ? text : getFilter() + text);
			    }
			    else if (tagName.equals(ELEMENT_IS_AUTHORIZED))
			    { 
			       // get text node: getNodeValue
			       NodeList nl = node.getChildNodes();
			       String text = "";
			       if (_logger.isDebugEnabled()) {
			           _logger.debug("Number of child nodes: " + nl.getLength());
			       }
			       if (nl.getLength() > 0) 
			       {
			    	    // Trimmed because toString puts a newline before the value; "true" or
			    	    // "yes" in any letter case means true, anything else means false, and an
			    	    // empty element leaves authorization unrequested.
			    	    text = nl.item(0).getNodeValue().trim();
						if (_logger.isDebugEnabled()) {
						    _logger.debug("Child node text: " + text);
						}
				       if (!(text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes"))) { //$NON-NLS-1$ //$NON-NLS-2$
				    	   this.setAuthorized(false);
				       } else {
				    	   this.setAuthorized(true);
				       }
			       }
			    }
			    else if (tagName.equals(ELEMENT_IS_SESSION_UP))
			    { 
			       // get text node: getNodeValue
			       NodeList nl = node.getChildNodes();
			       String text = "";
			       if (_logger.isDebugEnabled()) {
			           _logger.debug("Number of child nodes: " + nl.getLength());
			       }
			       if (nl.getLength() > 0) 
			       {
			    	    text = nl.item(0).getNodeValue().trim();
						if (_logger.isDebugEnabled()) {
						    _logger.debug("Child node text: " + text);
						}
				       // Same rule as IsAuthorized, but an empty element leaves the session flag
				       // at its current value.
				       if (!(text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes"))) { //$NON-NLS-1$ //$NON-NLS-2$
				    	   this.setSessionAvailable(false);
				       } else {
				    	   this.setSessionAvailable(true);
				       }
			       }
			    }
			    else if (tagName.equals(ELEMENT_ERROR))
			    { 
			       // get text node: getNodeValue
			       NodeList nl = node.getChildNodes();
			       String text = "";
			       if (_logger.isDebugEnabled()) {
			           _logger.debug("Number of child nodes: " + nl.getLength());
			       }
			       // An Error element with no child text is ignored, so the response does not
			       // enter the error state.
			       if (nl.getLength() > 0) 
			       {
			    	    text = nl.item(0).getNodeValue().trim();
						if (_logger.isDebugEnabled()) {
						    _logger.debug("Child node text: " + text);
						}
						setError(text);
						setInError(true);
			       }
			    }
			    else if (tagName.equals(ELEMENT_AUTHORIZED_COLS))
			    {
			    	_logger.debug("Going to get all the column info.");
			    	NodeList condInfo = node.getChildNodes();
			    	ArrayList list = new ArrayList();
			    	for (int ii = 0; ii < condInfo.getLength(); ++ii)
			    	{
			    		Node n1 = condInfo.item(ii);
			    		if (_logger.isDebugEnabled()) {
			    		    _logger.debug("Node " + ii + " type: " + n1.getNodeType());
			    		}

			    		// serves to skip over line feeds for now
			    		if (n1.getNodeType() == Node.ELEMENT_NODE)
			    		{
		    		    	String subName = n1.getNodeName();
		    		    	if (_logger.isDebugEnabled()) {
		    		    	    _logger.debug("subName: " + subName);
		    		    	}
		    		    	if (subName.equals(ELEMENT_COLUMN))
		    		    	{
			    	            // get text node: getNodeValue
			    	            NodeList nl = n1.getChildNodes();
			    	            String name = "";
			    	            String label = "";
			    	            String type = "";
			    	            int length = 0;
			    	            String format = "";
			    	            String informat = "";
			    	           
			    	            if (nl.getLength() > 0) 
			    	            {
			    	         	    // The name is the first child's text, trimmed; a Column with
			    	         	    // no children keeps an empty name.
			    	         	    name = nl.item(0).getNodeValue().trim();
			    	            }
								if (_logger.isDebugEnabled()) {
								    _logger.debug("getting attributes for column: " + name);
								}
			    				NamedNodeMap nodeMap = n1.getAttributes();
			    				Node namedItem = nodeMap.getNamedItem(ATTRIBUTE_LABEL);
			    				if (namedItem != null) {
			    				    label = namedItem.getNodeValue(); 		    				    
			    				}
			    				namedItem = nodeMap.getNamedItem(ATTRIBUTE_TYPE);
			    				if (namedItem != null) {
			    				    type = namedItem.getNodeValue(); 		    				    
			    				}
			    				namedItem = nodeMap.getNamedItem(ATTRIBUTE_LENGTH);
			    				if (namedItem != null) {
			    				    String len = namedItem.getNodeValue();
			    				    try {
			    				        // A non-numeric length becomes 0, for example
			    				        // length="abc"; a missing attribute also leaves 0.
			    				        length = Integer.parseInt(len);
			    				    } catch (Exception e) {
			    				        length = 0;
			    				    }
			    				}
			    				namedItem = nodeMap.getNamedItem(ATTRIBUTE_FORMAT);
			    			    if (namedItem != null) {
			     				    format = namedItem.getNodeValue(); 	
			    			    }
			    			    
			    			    namedItem = nodeMap.getNamedItem(ATTRIBUTE_INFORMAT);
			    			    if (namedItem != null) {
			    			        informat = namedItem.getNodeValue(); 	
			    			    }
			    			    
			    				ColumnTO colTO = new ColumnTO(name, label, type, length, format, informat);
								if (_logger.isDebugEnabled()) {
								    _logger.debug("Got all the column attributes." + colTO);
								}
	    	        		    list.add(colTO);
		    		    	}
			    		}				    	
			    	}
			    	// An AuthorizedColumns element with no Column children leaves columns
			    	// untouched, so on a new instance it stays null and toString then writes no
			    	// column list.
			    	if (!list.isEmpty()) {
			    		this.setColumns(list);
			    	}
			    }  
		   }
	    }
	    else
	    {
	    	// Reached when no TableInfoServiceResponse element exists anywhere in the fragment;
	    	// the message text is looked up by this key.
	    	MessageFormatter msg = getMessageFormatter("TableInfoServiceResponse.ErrorDocumentFragmentInvalid.txt"); //$NON-NLS-1$
	    	if (_logger.isEnabledFor(Level.ERROR)) {
	    	    _logger.error(msg.toString());
	    	}
	    	throw new MetadataException(msg);
	    }
    }

}
