/*
 * Persists cloud-network mementos as JSON files in the given directory; FilePersister does all
 * reading and writing, and this class only logs where the files go.
 */
package com.soltator.monterey.studio.clouds.persistence;

import com.soltator.monterey.clouds.mementos.CloudNetworkMemento;
import com.soltator.util.Loggers;

import java.io.File;
import java.util.logging.Logger;

public class CloudNetworksPersister extends FilePersister<CloudNetworkMemento> {

    private static final Logger LOG = Loggers.getLogger(CloudNetworksPersister.class);
    
    public CloudNetworksPersister(File dir) {
        super(dir, CloudNetworkMemento.class);
        LOG.info("Cloud-networks persisting to "+dir);
    }
}
