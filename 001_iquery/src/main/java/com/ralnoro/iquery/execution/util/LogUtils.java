package com.ralnoro.iquery.execution.util;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Logging helpers of query execution: timings of the steps go to the performance logger
 * <code>com.ralnoro.iquery.perf.Queries</code>, and the queries run can be dumped as XML to
 * the logger <code>com.ralnoro.iquery.dataretrieval.QueryXML</code> (both at debug level).
 */
public final class LogUtils {

    private static final Logger _perfLogger = Logger.getLogger("com.ralnoro.iquery.perf.Queries"); //$NON-NLS-1$

    private static final Logger _xmlLogger = Logger.getLogger("com.ralnoro.iquery.dataretrieval.QueryXML"); //$NON-NLS-1$

    private LogUtils() {
    }

    /**
     * Notes the start of a step.
     *
     * @param tag the name of the step
     * @return the start time, in milliseconds
     */
    public static long logStartTime(String tag) {
        // The time is read whether or not debug is on, because the caller needs it for logEndTime.
        // It is read before the log call, so the cost of logging counts in the step.
        long startTime = System.currentTimeMillis();
        if (_perfLogger.isDebugEnabled()) {
            _perfLogger.debug(tag + " started"); //$NON-NLS-1$
        }
        return startTime;
    }

    /**
     * Notes the end of a step with the time it took.
     *
     * @param tag the name of the step
     * @param startTime the start time that {@link #logStartTime(String)} returned
     * @param success whether the step succeeded
     * @return the time the step took, in milliseconds
     */
    public static long logEndTime(String tag, long startTime, boolean success) {
        // This is wall-clock time. If the system clock is set back during the step, the result can
        // be negative. It is returned even when debug is off.
        long elapsed = System.currentTimeMillis() - startTime;
        if (_perfLogger.isDebugEnabled()) {
            _perfLogger.debug(tag + (success ? " succeeded" : " failed") + " after " + elapsed + " ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        return elapsed;
    }

    /**
     * Logs a query as XML, when the query XML logger is at debug level. A query that cannot be
     * written is logged with the reason instead.
     *
     * @param query the query
     * @param caller the object running the query, named in the log
     */
    public static void dumpXML(BusinessQuery query, Object caller) {
        // Checked first so that the query is only serialized when the dump will be logged. A null
        // query is ignored.
        if (query == null || !_xmlLogger.isDebugEnabled()) {
            return;
        }
        // This names the caller as class name and hex hash, e.g. "com.x.Runner@1f2e3d". A null
        // caller gives an empty name.
        String who = (caller == null) ? "" : caller.getClass().getName() + "@" + Integer.toHexString(caller.hashCode()); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            String xml;
            // A business model writes its own XML text. Other queries only write into a DOM
            // element.
            if (query instanceof BusinessModel) {
                xml = ((BusinessModel) query).toXML(2);
            } else {
                // A document is built just to hold the query's element under a QueryHolder root.
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element holder = document.createElement("QueryHolder"); //$NON-NLS-1$
                document.appendChild(holder);
                query.write(holder);
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
                StringWriter writer = new StringWriter();
                // Only the holder subtree is serialized, with indenting turned on for reading.
                transformer.transform(new DOMSource(holder), new StreamResult(writer));
                xml = writer.toString();
            }
            _xmlLogger.debug(who + " runs query " + query.getID() + ":\n" + xml); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (MetadataException e) {
            // A query that cannot be written is still reported at debug level. Nothing is
            // rethrown, so dumping never makes the run fail.
            _xmlLogger.debug(who + " runs query " + query.getID() + ", which cannot be written: " + e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (ParserConfigurationException e) {
            _xmlLogger.debug(who + " runs query " + query.getID() + ", which cannot be written: " + e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (TransformerException e) {
            _xmlLogger.debug(who + " runs query " + query.getID() + ", which cannot be written: " + e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
