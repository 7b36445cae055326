// Stand-in for the deployment service's metadata source: where a deployment's service definitions are read from.
package com.ralnoro.services.deployment;

import java.util.Properties;

/** The settings of a metadata source (server, port, user, repository, deployment groups). */
public interface MetadataSourceInterface
{
    /** A copy of the settings this source was made with. */
    Properties getProperties();

    /** The setting of the given name, or null. */
    String getProperty(String name);
}
