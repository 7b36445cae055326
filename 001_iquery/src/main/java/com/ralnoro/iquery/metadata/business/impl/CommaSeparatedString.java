package com.ralnoro.iquery.metadata.business.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins strings with commas and splits them back. A value holding ',' or '"' is wrapped in double
 * quotes, and each '"' inside it is doubled.
 */
public final class
	CommaSeparatedString
{
	//Instances are only created by the static methods.
	private
		CommaSeparatedString()
	{};

	public static String
		combine(String [] componentValues)
	{
		CommaSeparatedString css = new CommaSeparatedString();
		css.combineComponentValues(componentValues);
		return css.getCombinedValue();
	}
	
	public static String
		combine(List <String> componentValues)
	{
		// Throws NullPointerException if the list holds null elements, because needsEncoding calls
		// length() on each one.
		String [] componentValuesArray = componentValues.toArray(new String [componentValues.size()]);
		return combine(componentValuesArray);
	}
	
	public static String []
		split(String commaSeparatedStringValue)
		throws IOException
	{
		CommaSeparatedString css = new CommaSeparatedString();
		css.splitCombinedValue(commaSeparatedStringValue);
		return css.getComponentValues();
	}
	
	public static List <String> 
		splitAsList(String commaSeparatedStringValue)
		throws IOException
	{
		String [] componentValues = split(commaSeparatedStringValue);
		ArrayList <String> outList = new ArrayList <String> (componentValues.length);
		for (int i = 0; i < componentValues.length; i++)
		{
			outList.add(componentValues[i]);
		}
		return outList;
	}

	private String
		getCombinedValue()
	{
		return _commaSeparatedStringValue;
	}
	
	private String []
		getComponentValues()
	{
		return _componentValues;
	}

	// ---- private members

	private String _commaSeparatedStringValue;
	private String [] _componentValues;
	
	// ---- private methods

	private void 
		combineComponentValues(String [] componentValues)
	{
		StringBuffer buf = new StringBuffer();
		// A comma goes between values but not after the last one. For example, {"a","b,c"} gives
		// a,"b,c".
		for (int i = 0; i < componentValues.length; i++)
		{
			String value = componentValues[i];
			buf.append(computeRepresentationWithinCombinedValue(value));
			if (i < componentValues.length - 1)
			{
				buf.append(',');
			}
		}
		
		_commaSeparatedStringValue = buf.toString();
		// The caller's array is stored without copying.
		_componentValues = componentValues;
	}

	protected String
		computeRepresentationWithinCombinedValue(String componentValue)
	{
		String out = componentValue;
		
		if (needsEncoding(componentValue))
		{
			out = encode(componentValue);
		}
		
		return out;
	}
	
	protected boolean
		needsEncoding(String componentValue)
	{
		boolean hasCommaOrDoubleQuote = false;
		
		for (int i = 0; i < componentValue.length() && !hasCommaOrDoubleQuote; i++)
		{
			char c = componentValue.charAt(i);
			if (c == ',' || c == '"')
			{
				hasCommaOrDoubleQuote = true;
			}	
		}
		
		return hasCommaOrDoubleQuote;
	}
	
	protected String
		encode(String componentValue)
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append('"');
		
		final int len = componentValue.length();
		for (int i = 0; i < len; i++)
		{
			final char c = componentValue.charAt(i);
			if (c == '"')
			{
				buf.append("\"\"");		//callout/render a double-double quote instead of a quote.
			}
			else
			{
				buf.append(c);
			}
		}
		
		buf.append('"');
		
		return buf.toString();
	}
	
	protected void
		splitCombinedValue(String combinedValue)
		throws IOException		//should never happen: there's no I/O at work here.
	{
		// Always yields at least one value, so an empty input gives {""} and "a," gives {"a",""}.
		List <String> componentValues = new ArrayList <String> ();
		StringBuffer sbComponentValue = new StringBuffer();
		
		Reader reader = new BufferedReader(new StringReader(combinedValue));
		// A mark of zero followed by reset just stays at the start of the input.
		reader.mark(0);
		reader.reset();		//move to beginning
		int c;
		do
		{
			sbComponentValue.setLength(0);
			readNextComponentValue(reader, sbComponentValue);
			componentValues.add(sbComponentValue.toString());
			c = reader.read();
		}
		while (c != -1);		//the character after each component value is the separating
								//	comma, or -1 at the end of the input.
		_componentValues = componentValues.toArray(new String [componentValues.size()]);
		_commaSeparatedStringValue = combinedValue;
	}
	
	protected void
		readNextComponentValue(Reader in, StringBuffer out)
		throws IOException
	{
		State state = START;
		
		while (state != END)
		{
			state = state.go(in, out);
		}
	}
	
	// ---- private member classes
	
    private static abstract class
    	State
    {
    	protected static final char DOUBLE_QUOTE = '"';
    	
    	public abstract State
    		go(Reader in, StringBuffer out)
    		throws IOException;
    }

    //Parsing machine.
    //1st pass here is reading a character to see: a) how to go further.
	//	b) if the component value includes enclosing double quotes.
    private static final State START =
    	new State()
    	{
			public State
				go(Reader in, StringBuffer out)
				throws IOException
			{
		    	// Marking ahead of one read lets the reset push that character back, so it can
		    	// start an unquoted value.
		    	in.mark(1);		//mark so that the character can be pushed back.
		    	int c = in.read();
		    	if (c == DOUBLE_QUOTE)
		    	{
		    		return Q;
		    	}
		    	else
		    	{
		    		in.reset();	//this character becomes the first one for the next state.
		    		
		        	return UQ;
		    	}
			}
    	};
    
    //Unquoted mode, no double quotes around the component value.
    private static final State UQ =
    	new State()
    	{
			public State
				go(Reader in, StringBuffer out)
				throws IOException
			{
		        while (true)		//read until a comma or end of input stream.
		        {
		        	in.mark(1);
		        	int c = in.read();
		        	if (c == -1 || c == ',')
		        	{
		        		break;
		        	}
		            out.append((char) c);
		        } 
		        // Pushes back the comma, or end of input, so that splitCombinedValue's read() sees
		        // the separator.
		        in.reset();	//this should be a comma or -1; the mark is one char
		        
		        return END;
			}
    	};
    	
	//Quoted mode, all characters get added into the component value until the
	//	double quote that enables changing the state.
	//Note that this state is never entered, even in principle, unless the first
	//	character was in fact a double quote in the reader (otherwise, enter UQ).
	//	Therefore, this implementation does not need to deal with mis-initialization.
    private static final State Q =
    	new State()
    	{
			public State
				go(Reader in, StringBuffer out)
				throws IOException
			{
				while (true)
				{
					int c = in.read();			//use up whatever character is to be read
					if (c == -1)				//premature end of input.
					{
						break;
					}
					else
					{						
						if (c == DOUBLE_QUOTE)
						{
							return QQ;		//next character could be another double quote.
						}
						else
						{
							out.append((char)c);
						}					
					}
				}
				
				// On an unterminated quote this reset goes back to the QQ mark if there was one,
				// or the START mark otherwise. The reader then replays characters, so the
				// splitting of later values changes.
				in.reset();		//go back to the last mark.
				
					//we're here because the EOF was reached (if the closing quote was
					//	found, we would have already returned pointing to QQ, not exiting
					//	from the loop).
				return END;
			}
    	};
    	
	//Quoted mode, single double quote encountered in the input.  The alternative is 2
	//	consecutive double quotes, in which case that callout twins into a single double
	//	quote in the component value.  If it is a single double quote, then that means
	//	that the closing double quote for the component was found, so we enter END state.
	//	If it is a double double quote, then that means that the input is returning to Q
	//	state at the next character.
    private static final State QQ =
    	new State()
    	{
			public State
				go(Reader in, StringBuffer out)
				throws IOException
			{
				// Characters after a closing quote and before the next comma are not dropped. They
				// are passed back to splitCombinedValue's read() as if they were the separator.
				in.mark(1);		//we protect this one for a subsequent reset after processing
								//	in case it is not a second consecutive double quote
		    	int c = in.read();
		    	if (c == DOUBLE_QUOTE)
		    	{
		    		out.append((char)c);
		    		return Q;
		    	}
		    	else
		    	{
		    		in.reset();	//this character becomes the first one for the next state.
					return END;
		    	}
			}
    	};
    	
	//terminal state: the parsing machine stops when it is reached.
    private static final State END = null;
}
