/*
 * Preference page that edits one cost function per active location plus the geography exclusions,
 * then pushes the result into running cost policies. Active locations are read once, at
 * construction, from the current session's network info. createContents fills one text field per
 * location from the 'cdm.prefs.geoCost' preference and keeps each field in geographyCost.
 * performOk turns the fields back into the preference string, stores the exclusions and
 * reconfigures every extant policy that has the cost optimization name. performDefaults only
 * blanks the fields.
 */
package com.soltator.monterey.management.swt.prefs;

import static com.soltator.monterey.network.control.wipapi.LocationUtils.toAccountAndLocationId;

import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.management.swt.ManagementConsoleActivator;
import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.DmnPolicyManager.LowestCostGeographyPolicyConfiguration;
import com.soltator.monterey.network.control.policy.InterGeographyCostPolicy.CostFunction;
import com.soltator.monterey.network.control.policy.InterGeographyCostPolicy.InterGeographyCostParameters;
import com.soltator.monterey.network.control.policy.InterGeographyLatencyPolicy.HasInterGeographyParameterPreferences;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.util.Loggers;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CdmGeoCostPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    public final static Logger LOG = Loggers.getLoggerForClass();
    private final Collection<MontereyActiveLocation> activeLocations;
    /**
     * Holds the text field for each location, kept in the key's natural order; createContents
     * fills it, and performOk and performDefaults read it.
     */
    private final Map<CloudProviderAccountAndLocationId, Text> geographyCost = new TreeMap<CloudProviderAccountAndLocationId, Text>();
    private GeographyExclusionsEditor geogExclusionsEditor;

    public CdmGeoCostPreferencePage() {
        // Binds the page to the console plugin's preference store, which createContents reads and
        // performOk writes.
        setPreferenceStore(ManagementConsoleActivator.getDefault().getPreferenceStore());
        activeLocations = getActiveLocations();
    }

    /**
     * Returns an empty set when there is no session or the session has no network info, and the
     * page then shows no cost fields.
     */
    private static Collection<MontereyActiveLocation> getActiveLocations() {
        ControlClientSession session = ManagementConsoleGui.getInstance().getSession();
        LegacyDmn1NetworkInfo networkInfo = (LegacyDmn1NetworkInfo) (session!=null ? session.getNetworkInfo() : null);

        return networkInfo!=null ? networkInfo.getActiveLocations() : Collections.<MontereyActiveLocation>emptySet();
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));

        Group geographyGroup = new Group(container, SWT.NONE);
	    geographyGroup.setText("Cost per location");
	    // The group uses two columns: the location's name label, then its cost text field.
	    geographyGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
	    geographyGroup.setLayout(new GridLayout(2, false));

        new Label(container, SWT.NONE).setText("Costs are specified in the following format: '8-18h @ 0.12, 18-8h @ 0.06' or '0-24h @ 0.01'");
        // A single GridData with a 200 pixel width hint is shared by every cost field.
        GridData layoutData = new GridData(SWT.BEGINNING, SWT.FILL, false, false, 1, 1);
        layoutData.widthHint = 200;

        String costPrefs = getPreferenceStore().getString("cdm.prefs.geoCost");
        // Parsed against the active locations, so the lookup below is done by account and location
        // id.
        final Map<CloudProviderAccountAndLocationId, CostFunction> costFunctions =
                InterGeographyCostParameters.costFunctionsFromPreferenceString(activeLocations, costPrefs);

        for (MontereyActiveLocation location : activeLocations) {
            final CloudProviderAccountAndLocationId accountAndLocationId = toAccountAndLocationId(location);

            final Label geogLabel = new Label(geographyGroup, SWT.NONE);
            geogLabel.setText(location.getLocation().getDisplayName());

            final Text textField = new Text(geographyGroup, SWT.BORDER | SWT.RIGHT);
            textField.setLayoutData(layoutData);
            CostFunction value = costFunctions.get(accountAndLocationId);
            // Shows the function's construction string, which performOk later passes back to the
            // CostFunction constructor.
            textField.setText(value.getConstructionString());

            geographyCost.put(accountAndLocationId, textField);
        }

        // Placed below the cost group; performOk calls its store method.
        geogExclusionsEditor = new GeographyExclusionsEditor(container);
        geogExclusionsEditor.setPreferenceStore(getPreferenceStore());
        geogExclusionsEditor.load();

        return container;
    }

    @Override
    public boolean performOk() {
        super.performOk();

        // store the costing settings
        Map<CloudProviderAccountAndLocationId, CostFunction> costFunctions = new HashMap<CloudProviderAccountAndLocationId, CostFunction>();
        for (Entry<CloudProviderAccountAndLocationId, Text> g : geographyCost.entrySet()) {
            // Each field's current text becomes a new CostFunction, so every location shown gets
            // an entry whether its field is blank or not.
            costFunctions.put(g.getKey(), new CostFunction(g.getValue().getText()));
        }

        String prefs = InterGeographyCostParameters.costFunctionsToPreferenceString(costFunctions);
        getPreferenceStore().setValue("cdm.prefs.geoCost", prefs);

        geogExclusionsEditor.store();

        // update any running policies with the new settings
        ControlClientSession session = ManagementConsoleGui.getInstance().getSession();
        DmnPolicyManager policyManager = (DmnPolicyManager) (session != null ? session.getPolicyManager() : null);
        if (policyManager == null) return true;
        
        // Null when the session does not provide inter-geography preferences; the value is passed
        // to loadFromPreferences either way.
        HasInterGeographyParameterPreferences prefProvider = (session instanceof HasInterGeographyParameterPreferences) ? (HasInterGeographyParameterPreferences)session : null;

        for (PolicySummary policySummary : policyManager.getExtantPolicies()) {
            // Policies are matched by display name, so only those with exactly this name are
            // reconfigured.
            if ("Follow the Moon (Inter-Geography Cost Optimization)".equals(policySummary.getName())) {
                LowestCostGeographyPolicyConfiguration policyConfig = new LowestCostGeographyPolicyConfiguration();
                policyConfig.params = InterGeographyCostParameters.loadFromPreferences(activeLocations, prefProvider);
                // Only the cost parameters are set; basicConfiguration is sent as null.
                policyConfig.basicConfiguration = null;
                if (DmnLoggers.POLICY.isLoggable(Level.INFO)) DmnLoggers.POLICY.info("POLICY "+policySummary.getName()+" being updated by preference change: "+policyConfig.params);
                // Applied by policy id, once for each matching policy.
                policyManager.updateConfiguration(policySummary.getId(), policyConfig);
            }
        }

        // Returns true in every case, so the dialog may close.
        return true;
    }
    
    @Override
    protected void performDefaults() {
        // Clears only the cost fields; nothing is stored until performOk, and the exclusions
        // editor is left as it is.
        super.performDefaults();
        for (Text t : geographyCost.values()) {
            t.setText("");
        }
    }
    
    @Override
    public void init(IWorkbench workbench) {
    }
}
