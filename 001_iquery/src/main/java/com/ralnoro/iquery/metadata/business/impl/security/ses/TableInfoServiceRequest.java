/*
 * Request message for a table information service. It holds either a session context with a lock
 * ID or a userid, password and domain, plus a table name, a repository and a list of action codes.
 * toString writes these as a TableInfoServiceRequest element, and create, called by the parsing
 * constructor, reads the same elements back from a fragment. Parsing needs a complete session pair
 * or a full set of credentials, or it throws MetadataException.
 */
package com.ralnoro.iquery.metadata.business.impl.security.ses;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a request to the TableInfoService
 * 
 */

class TableInfoServiceRequest extends BaseEventMessage
{
	/**
	 * toString and create share these element names, so renaming one changes both the written
	 * format and the accepted format.
	 */
	public static final String ELEMENT_INFO_REQUEST  = "TableInfoServiceRequest";
	public static final String ELEMENT_SESSION       = "SessionContext";
	public static final String ELEMENT_SESSION_LOCK  = "SessionLockID";	
	public static final String ELEMENT_USERID        = "Userid";
	public static final String ELEMENT_PASSWORD      = "Password";
	public static final String ELEMENT_DOMAIN        = "Domain";
	public static final String ELEMENT_TABLE_NAME    = "TableName";
	public static final String ELEMENT_REPOSITORY    = "Repository";

	public static final String ELEMENT_ACTIONS       = "Actions";
	public static final String ELEMENT_IS_AUTHORIZED = "IsUserAuthorized";
	public static final String ELEMENT_GET_FILTER    = "GetFilter";
	public static final String ELEMENT_GET_COLUMNS   = "GetColumnNames";
	public static final String ELEMENT_UNLOCK        = "UnlockSession";
	
	/**
	 * Codes stored as Integer in the actions list. toString skips any other value, and create only
	 * ever adds these four.
	 */
	public static final int IS_AUTHORIZED = 0;
	public static final int GET_FILTER = 1;
	public static final int GET_COLUMNS = 2;
	public static final int UNLOCK = 99;

	private String tableName;
	private String repository;
	private String sessionContext;
	private String sessionLockID;
	private String userid;
	private String password;
	private String domain;
	/**
	 * Holds Integer action codes. It stays null when parsing finds no known action element.
	 */
	private List actions;
	/**
	 * Neither toString nor create reads or writes this flag; the UNLOCK code travels separately in
	 * actions.
	 */
	private boolean unlock = false;
	
	public TableInfoServiceRequest () {}
	
	public TableInfoServiceRequest (String message) throws MetadataException
	{
		super(message);
	}
	
	public List getActions()
	{
		return actions;
	}
	
	public String getRepository()
	{
		return repository;
	}
	
	public String getTableName()
	{
		return tableName;
	}
	
	public boolean isUnlock()
	{
		return unlock;
	}
	
	public void setActions(List list)
	{
		actions = list;
	}
	
	public void setRepository(String repos)
	{
		repository = repos;
	}
	
	public void setTableName(String table)
	{
		tableName = table;
	}
	
	public void setUnlock(boolean flag)
	{
		unlock = flag;
	}
	
	public String getDomain()
	{
		return domain;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public String getSessionContext()
	{
		return sessionContext;
	}		
	
	public String getSessionLockID()
	{
		return sessionLockID;
	}	
	
	public String getUserid()
	{
		return userid;
	}
	
	public void setDomain(String dom)
	{
		domain = dom;
	}
	
	public void setPassword( String pwd )
	{
		password = pwd;
	}

	public void setSessionContext( String key )
	{
		sessionContext = key;
	}	
	
	public void setSessionLockID( String lock )
	{
		sessionLockID = lock;
	}

	public void setUserid( String userid )
	{
		this.userid = userid;
	}
		
	/**
	 * Both parts are needed. A context without a lock ID counts as absent, and toString then
	 * writes neither.
	 */
	public boolean hasSessionContext()
	{
		if (sessionContext!=null && sessionLockID!=null)
			return true;
		return false;
	}	
	
	/**
	 * True only when all three are non-null; empty strings count as present.
	 */
	public boolean hasUserCredentials()
	{
		if (userid!=null && password!=null && domain!=null)
			return true;
		return false;			
	}
	
	/**
	 * The table and repository names are escaped; the other values are inserted as is, so text
	 * holding markup characters there yields XML that will not parse back. Groups lacking a
	 * required part are left out.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<"+ELEMENT_INFO_REQUEST+">");
		
		if (hasSessionContext())
		{
			sb.append("<"+ELEMENT_SESSION+">");
			sb.append( getSessionContext());
			sb.append("</"+ELEMENT_SESSION+">");
			sb.append("<"+ELEMENT_SESSION_LOCK+">");
			sb.append( getSessionLockID());
			sb.append("</"+ELEMENT_SESSION_LOCK+">");
		}			
		if (hasUserCredentials())
		{
			sb.append("<"+ELEMENT_USERID+">");
			sb.append( getUserid());
			sb.append("</"+ELEMENT_USERID+">");
			sb.append("<"+ELEMENT_PASSWORD+">");
			sb.append( getPassword());
			sb.append("</"+ELEMENT_PASSWORD+">");
			sb.append("<"+ELEMENT_DOMAIN+">");
			sb.append( getDomain());
			sb.append("</"+ELEMENT_DOMAIN+">");
		}
		if (tableName != null)
		{
			sb.append("<"+ELEMENT_TABLE_NAME+">");
			sb.append( TableInfoServiceResponse.escapeXml(getTableName()));
			sb.append("</"+ELEMENT_TABLE_NAME+">");
		}
		if (repository != null)
		{
			sb.append("<"+ELEMENT_REPOSITORY+">");
			sb.append( TableInfoServiceResponse.escapeXml(getRepository()));
			sb.append("</"+ELEMENT_REPOSITORY+">");			
		}
		// Actions are written in list order, duplicates included: [2, 0] gives
		// <Actions><GetColumnNames/><IsUserAuthorized/></Actions>. An empty list writes no Actions
		// element, so parsing that output leaves actions null.
		if (actions!= null && !actions.isEmpty())
		{
			sb.append("<"+ELEMENT_ACTIONS+">");
			for (Iterator iter = actions.iterator(); iter.hasNext(); )
			{
				// Entries must be Integer; anything else fails this cast with ClassCastException.
				Integer action = (Integer)iter.next();
				switch (action.intValue())
				{
					case IS_AUTHORIZED:
						sb.append("<" + ELEMENT_IS_AUTHORIZED + "/>");
						break;
					case GET_FILTER:
						sb.append("<" + ELEMENT_GET_FILTER + "/>");
						break;
					case GET_COLUMNS:
						sb.append("<" + ELEMENT_GET_COLUMNS + "/>");
						break;
					case UNLOCK:
						sb.append("<" + ELEMENT_UNLOCK + "/>");
						break;
					default:
						break;
				}
			}
			sb.append("</"+ELEMENT_ACTIONS+">");
		}		
		sb.append("</"+ELEMENT_INFO_REQUEST+">");
		return sb.toString();
	}	

	/**
	 * Finds the TableInfoServiceRequest element among the fragment's top-level children and reads
	 * its child elements. Unknown elements and non-element nodes are ignored, and a repeated
	 * element overwrites the earlier value.
	 */
	protected void create(DocumentFragment doc) throws MetadataException
	{
		Node node  = null;
		NodeList items = doc.getChildNodes();
		boolean found = false;
		for ( int i = 0; i < items.getLength(); i++)
		{
			node = items.item(i);
			// Only the first match is used. items is rebound to that element's children, so the
			// next loop walks the request's contents.
			if ( ELEMENT_INFO_REQUEST.equals( node.getNodeName() ) )
			{
				items = node.getChildNodes();
				found = true;
				break;
			}
		}

		// if the elements are not found, throw an exception!
		if ( !found )
		{
			String[] msgArgs = {};
			MessageFormatter msg = getMessageFormatter("TableInfoServiceRequest.ErrorDocumentFragmentInvalid.txt",
					   msgArgs);
			throw new MetadataException(msg);
		}

		for ( int i = 0; i < items.getLength(); i++)
		{
			node = items.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{	
				String tagName = node.getNodeName();
				
				if (tagName.equals(ELEMENT_SESSION))
				{
					// Only the first child's value is read. An empty element such as
					// <SessionContext/> has no child and throws NullPointerException, and text
					// split by a comment keeps only its first piece. The same holds for each
					// single-value element below.
					String text = node.getFirstChild().getNodeValue();
					setSessionContext(text);
				}
				
				if (tagName.equals(ELEMENT_SESSION_LOCK))
				{
					String text = node.getFirstChild().getNodeValue();
					setSessionLockID(text);				
				}
				
				if (tagName.equals(ELEMENT_USERID))
				{
					String text = node.getFirstChild().getNodeValue();
					setUserid(text);	
				}
				
				if (tagName.equals(ELEMENT_PASSWORD))
				{
					String text = node.getFirstChild().getNodeValue();
					setPassword(text);		
				}	
				
				if (tagName.equals(ELEMENT_DOMAIN))
				{
					String text = node.getFirstChild().getNodeValue();
					setDomain(text);			
				}	
					
				if (tagName.equals(ELEMENT_TABLE_NAME))
				{
					String text = node.getFirstChild().getNodeValue();
					setTableName(text);
				}
				
				if (tagName.equals(ELEMENT_REPOSITORY))
				{
					String text = node.getFirstChild().getNodeValue();
					setRepository(text);		
				}
				
				if (tagName.equals(ELEMENT_ACTIONS))
				{
					NodeList condInfo = node.getChildNodes();
					ArrayList list = new ArrayList();
					
					// Keeps the order and duplicates of the action elements and drops any
					// unrecognised ones, so <Actions><GetFilter/><Foo/><GetFilter/></Actions>
					// gives [1, 1].
					for (int ii = 0; ii < condInfo.getLength(); ii++)
					{
						Node n = condInfo.item(ii);
						if (n.getNodeType() == Node.ELEMENT_NODE)
						{
							String subName = n.getNodeName();
							if (subName.equals(ELEMENT_IS_AUTHORIZED))
							{
								list.add(Integer.valueOf(IS_AUTHORIZED));
							}
							else if (subName.equals(ELEMENT_GET_FILTER))
							{
								list.add(Integer.valueOf(GET_FILTER));
							}
							else if (subName.equals(ELEMENT_GET_COLUMNS))
							{
								list.add(Integer.valueOf(GET_COLUMNS));
							}
							else if (subName.equals(ELEMENT_UNLOCK))
							{
								list.add(Integer.valueOf(UNLOCK));
							}
						}
					}
					// An Actions element with no recognised children leaves actions as it was,
					// null unless an earlier Actions element set it.
					if (!list.isEmpty())
						setActions(list);
					
				}	
				
			}	
		}
		
		// Check to see if valid information was provided.  
		// At the very least, the userid/password/domain combo  
		// or a session context must be set.
		if (!hasSessionContext() && !hasUserCredentials())
		{
			// Table name, repository and actions are optional here; only this identity check can
			// reject a parsed request.
			String[] msgArgs = {};
			MessageFormatter msg = getMessageFormatter("TableInfoServiceRequest.missing.session.or.user.txt",
					   msgArgs);
			throw new MetadataException(msg);
		}
	}
}
