package com.soltator.monterey.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.dsl.MontereyLocationsDsl;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * The shipped simulator locations file, read by the locations DSL into the location registry as the
 * location registrant and the embedded simulator do.
 */
public class SimulatorLocationsTest {

    /**
     * Every simulator location is expected to name this factory as its provider id.
     */
    private static final String SIMULATOR_FACTORY = "com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatencyFactory";

    @Test
    public void registersTheThreeSimulatorLocationsWithWhatTheyInherit() throws Exception {
        // Read from the classpath, so the file must be on the test resources path.
        Map<String, MontereyLocation> locations = MontereyLocationsDsl.parse(getClass().getClassLoader().getResource("conf/simulator-locations.conf"));
        // the abstract "simulator" location is only inherited from
        assertEquals("[simulator.london, simulator.new_york, simulator.tokyo]", locations.keySet().toString());

        MontereyLocationRegistry registry = new MontereyLocationRegistry();
        registry.registerLocations(locations.values());
        MontereyLocation tokyo = registry.getLocation("simulator.tokyo");
        assertEquals("Tokyo", tokyo.getDisplayName());
        assertEquals("Asia/Tokyo", tokyo.getTimeZone().getID());
        assertEquals("simulator", tokyo.getProvider());
        assertEquals(SIMULATOR_FACTORY, tokyo.getMontereyProviderId());
        // Compared as Arrays.toString text, so the values must match exactly.
        assertEquals("[0.89, 0.3]", Arrays.toString(tokyo.getMontereyNormalisedCoordinates()));
        // All three locations share the same factory.
        assertEquals(3, registry.getLocationsByProviderId(SIMULATOR_FACTORY).size());
        // An unknown id returns null rather than throwing.
        assertNull(registry.getLocation("simulator.paris"));
    }

    @Test
    public void aLocationSentAsAJavaObjectStillReadsItsMetadata() throws Exception {
        // A Java serialization round trip must keep the provider id.
        Map<String, MontereyLocation> locations = MontereyLocationsDsl.parse(getClass().getClassLoader().getResource("conf/simulator-locations.conf"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(locations.get("simulator.tokyo"));
        }
        MontereyLocation tokyo;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            tokyo = (MontereyLocation) in.readObject();
        }
        assertEquals(SIMULATOR_FACTORY, tokyo.getMontereyProviderId());
    }
}
