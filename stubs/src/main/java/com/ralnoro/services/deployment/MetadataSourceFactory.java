// Stand-in for the deployment service's factory of metadata sources.
package com.ralnoro.services.deployment;

import com.ralnoro.services.ServiceException;
import java.util.Properties;

/** Makes metadata sources from their settings. */
public final class MetadataSourceFactory
{
    /** The settings a metadata source cannot do without. */
    static final String[] REQUIRED = { "omr_host", "omr_port", "omr_user" };

    private MetadataSourceFactory()
    {
    }

    /**
     * A metadata source with the given settings.
     * @throws ServiceException if a required setting (omr_host, omr_port, omr_user) is missing
     *         or the port is not a number
     */
    public static MetadataSourceInterface newMetadataSource(Properties props) throws ServiceException
    {
        if (props == null)
            throw new ServiceException("No settings for the metadata source.");
        for (String name : REQUIRED)
        {
            String v = props.getProperty(name);
            if (v == null || v.trim().length() == 0)
                throw new ServiceException("The metadata source setting " + name + " is missing.");
        }
        try
        {
            Integer.parseInt(props.getProperty("omr_port").trim());
        }
        catch (NumberFormatException e)
        {
            throw new ServiceException("The metadata source port is not a number: " + props.getProperty("omr_port"), e);
        }
        final Properties copy = new Properties();
        copy.putAll(props);
        return new MetadataSourceInterface()
        {
            public Properties getProperties()
            {
                Properties p = new Properties();
                p.putAll(copy);
                return p;
            }

            public String getProperty(String name)
            {
                return copy.getProperty(name);
            }

            @Override
            public String toString()
            {
                // The password is never shown.
                return "MetadataSource[" + copy.getProperty("omr_user") + "@" + copy.getProperty("omr_host") + ":"
                    + copy.getProperty("omr_port") + ", component=" + copy.getProperty("software_component") + "]";
            }
        };
    }
}
