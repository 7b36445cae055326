/*
 * Base for XML event messages. The String constructor wraps the text in a Root element, parses it,
 * moves Root's content into a DocumentFragment and passes that to the subclass's create, while
 * each subclass writes its own XML in toString. Shared helpers URL-encode and URL-decode values as
 * UTF-8, wrap text in CDATA markers, and look up localized text and formatters from the metadata
 * resource bundle.
 */
package com.ralnoro.iquery.metadata.business.impl.security.ses;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.util.XMLUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BaseEventMessage
{
	public static final String UTF8_ENCODING = "UTF-8";

	public static final String XML_PROCESS = "<?xml version=\"1.0\" encoding=\""+UTF8_ENCODING+"\" ?>";
	public static final String ELEMENT_ROOT = "Root";
	public static final String ATTRIBUTE_NAME = "name";
	
	public static final String CDATA_BEGIN = "<![CDATA[";
	public static final String CDATA_END = "]]>";
		
	public static final String EMPTY_ELEMENT = "";
	
	public BaseEventMessage() {}
	/**
	 * create runs inside super(), before the subclass's field initializers. Any field with an
	 * initializer, such as a boolean set to false, is reset after create returns.
	 */
	public BaseEventMessage( String message ) throws MetadataException
	{
		DocumentFragment docfrag = getMessageAsDocumentFragment( message );
		create( docfrag );
	}

	public abstract String toString();
	protected abstract void create( DocumentFragment docfrag ) throws MetadataException;
	
	/**
	 * Returns a DocumentFragment argument unchanged and parses a String; any other type, null
	 * included, gives null. Wrapping in Root lets several top-level elements or bare text parse as
	 * one document. Any failure is logged and rethrown as MetadataException, with the concrete
	 * class name in the message.
	 */
	public DocumentFragment getMessageAsDocumentFragment( Object message ) throws MetadataException
	{
		DocumentFragment documentFragment = null;		
		_logger.debug("Creating DocumentFragment from passed in message.");			
		if ( message instanceof DocumentFragment)
		{
			documentFragment = (DocumentFragment) message;
		}
		else if (message instanceof String)
		{		
			String body = (String) message;
			if (_logger.isDebugEnabled())
			{
				_logger.debug("Initial body is: " + body);				
			}
		
			Document doc = null;
			try
			{
				StringBuffer buffer = new StringBuffer();
				// The first ?> ends the prolog, so Root goes right after it: '<?xml
				// version="1.0"?><A/>' becomes '<?xml version="1.0"?><Root><A/></Root>'.
				int index = body.indexOf("?>");
				if (index != -1)
				{
					buffer.append(body.substring(0, index+2));
					buffer.append("<Root>");
					buffer.append(body.substring(index+2));
					buffer.append("</Root>");
				}
				else
				{
					buffer.append("<Root>");
					buffer.append(body);
					buffer.append("</Root>");
				}

				body = buffer.toString();
				if (_logger.isDebugEnabled())
				{
					_logger.debug("2nd Body is " + body);
				}
				
				doc = XMLUtil.convertStringToDocument(body);
				documentFragment = doc.createDocumentFragment();
				Element root = doc.getDocumentElement();
				// The fragment is filled from this deep copy of Root, not from root itself.
				Node cloned = root.cloneNode(true);
				NodeList nodeList = root.getChildNodes();
				if (_logger.isDebugEnabled())
					_logger.debug("nodeList: " + nodeList);
				
				int listLength = nodeList.getLength();
				if (_logger.isDebugEnabled())
					_logger.debug("listLength: " + listLength);				
				
				// Only element and text children of the live root are collected; comments and
				// processing instructions stay attached.
				Vector nodes = new Vector();
				for (int i=0; i<listLength; i++)
				{
					Node node = nodeList.item(i);
					if (_logger.isDebugEnabled())
						_logger.debug("Node name: " + node.getNodeName());			
					
					if (node == null)
					{
						continue;
					}					
					else if (node.getNodeType() == Node.ELEMENT_NODE ||
							 node.getNodeType() == Node.TEXT_NODE)
					{
						nodes.add(node);
					}
				}
				
				// Each pass detaches the clone's first child and appends it, so nodes of every
				// type move in document order until the clone is empty.
				while (cloned.hasChildNodes())
				{
					documentFragment.appendChild(cloned.removeChild(cloned.getFirstChild()));
				}

				for (Iterator nodeIter = nodes.iterator();nodeIter.hasNext(); )
				{
					// Detaches each collected node from the live tree; these nodes belong to the
					// live tree, not the clone, and the fragment already holds the cloned content.
					root.removeChild((Node)nodeIter.next());	
				}
			}
			catch (Throwable t)
			{
				MessageFormatter msg = getMessageFormatter("BaseEventMessage.cannot.parse.string.exception.txt",
											   			   new Object[]{ getClass().getName()});
								
				if ( _logger.isEnabledFor(Level.ERROR))
					_logger.error( msg.toString(), t);
				
				throw new MetadataException(msg, t);
			}
		}
		return documentFragment;
	}
	

	/**
	 * null gives the empty string. Spaces become '+', so 'a b&c' gives 'a+b%26c'. If UTF-8 is
	 * unsupported, the input is returned unchanged after a warning.
	 */
	protected String encode( String itemToEncode )
	{
		if ( itemToEncode == null )
			return "";
			
		try
		{	
			return (URLEncoder.encode( itemToEncode, UTF8_ENCODING));
		}
		catch (UnsupportedEncodingException uee)
		{
			if ( _logger.isEnabledFor(Level.WARN))
				_logger.warn(uee.getLocalizedMessage(), uee );
		}
		return itemToEncode;
	}
	
	/**
	 * Reverses encode, so 'a+b%26c' gives 'a b&c'. If UTF-8 is unsupported, the value is returned
	 * undecoded.
	 */
	protected String decode( String value )
	{
		try
		{
			value = URLDecoder.decode( value, UTF8_ENCODING );
		}
		catch (UnsupportedEncodingException e)
		{
			if ( _logger.isEnabledFor(Level.WARN))
				_logger.warn(e.getLocalizedMessage(), e );
		}
		return value;
	}
	
	/**
	 * The item is appended as is; a null item puts the text null between the markers.
	 */
	protected String wrapCDATA( String item )
	{
		StringBuffer sb = new StringBuffer();
		sb.append(CDATA_BEGIN);
		sb.append(item);
		sb.append(CDATA_END);
		return sb.toString();
	}
			
	
	/**
	 * Plain lookup of a localized string; the overload with args fills its placeholders.
	 */
	protected static String getMessage( String key )
	{
		return IQMetadataResourceBundle.getStringResource( key );
	}
		
	protected static String getMessage( String key, Object[] args )
	{
		return IQMetadataResourceBundle.getMessageString( key, args );
	}
		
	/**
	 * Both overloads return a formatter rather than text, which MetadataException accepts
	 * directly.
	 */
	protected static MessageFormatter getMessageFormatter(String key)
	{
		return IQMetadataResourceBundle.getMessageFormatter(key);
	}	

	protected static MessageFormatter getMessageFormatter(String key, Object[] args)
	{
		return IQMetadataResourceBundle.getMessageFormatter(key, args);
	}	
	
	private static final Logger _logger = Logger.getLogger( BaseEventMessage.class );
}
