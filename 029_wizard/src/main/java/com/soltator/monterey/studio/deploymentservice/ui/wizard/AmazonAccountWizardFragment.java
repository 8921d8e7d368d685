/*
 * Builds the Amazon EC2 page of a cloud account wizard: required access key, secret key and
 * security group fields, a table pairing each region with an SSH private key file, and an
 * advanced-options dialog. Regions are added or edited through a modal dialog whose OK button is
 * enabled only for a valid, unique region and an existing key file. Each table change calls the
 * page validator, which also holds a NOT_EMPTY test on the table. The table is prefilled from
 * SSH_KEY_FILE.<region> entries in initialProps, and setAccountProperties writes the same keys
 * back, so contributeAccountSpecificPane must run before setAccountProperties uses the table.
 */
package com.soltator.monterey.studio.deploymentservice.ui.wizard;

import static com.soltator.monterey.studio.clouds.ui.SwtHelpers.layoutFillHorizontalWithSpan;

import com.soltator.monterey.amazon.deploymentservice.AmazonAccountConfig;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers.ControlValidatingListener;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers.ControlValidatingListener.TableTest;
import com.soltator.monterey.studio.clouds.ui.SwtHelpers.ControlValidatingListener.TestFor;
import com.soltator.monterey.studio.clouds.ui.wizards.AbstractCloudAccountWizardFragment;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class AmazonAccountWizardFragment extends AbstractCloudAccountWizardFragment {

    public static final String PLUGIN_ID="com.soltator.monterey.studio.amazon";
    
    private Text securityGroupText;
    /**
     * Column 0 holds the region name and column 1 the key file path; the rows are what gets saved
     * and what the dialog checks for duplicates.
     */
    private Table regionTable;
    /**
     * Enabled only while a table row is selected, as kept by regionSelectionChanged.
     */
    private Button editButton, removeButton;

    
    /**
     * Serves both add and edit; as an inner class it reads the outer regionTable to reject regions
     * already listed.
     */
    private class AddRegionDialog extends Dialog {
    	/**
    	 * Offered as suggestions only: the combo is SWT.DROP_DOWN, so any typed region name is
    	 * accepted if it passes validation.
    	 */
    	private final List<String> AMAZON_REGIONS = Arrays.asList("eu-west-1", "us-east-1", "us-west-1", "ap-southeast-1", "ap-northeast-1");
    	/**
    	 * Placeholder combo text in add mode; validation rejects it, and the constructor compares
    	 * against it to tell add from edit.
    	 */
    	private static final String CHOOSE_REGION = "Choose";
    	
    	private Combo regionCombo;
    	private Text keyfileText;
    	/**
    	 * Start as the constructor values and are replaced with trimmed input in okPressed, so the
    	 * getters return the result after the dialog closes.
    	 */
    	private String keyfile;
		private String region;
    	private final boolean isEdit;
    	
		AddRegionDialog(Shell parentShell) {
			this(parentShell, CHOOSE_REGION, "");
		}

		/**
		 * Any region other than the placeholder means edit mode, e.g. ("us-east-1", "/k.pem")
		 * gives isEdit true and a locked combo.
		 */
		AddRegionDialog(Shell parentShell, String region, String keyfile) {
			super(parentShell);
			this.region = region;
			this.keyfile = keyfile;
			this.isEdit = !CHOOSE_REGION.equals(region);
		}
		/**
		 * Lays out a three-column grid: label plus combo spanning two cells, then label, key file
		 * text and Browse button.
		 */
		@Override protected Control createDialogArea(Composite parent) {
			
		    Composite composite = new Composite(parent, SWT.NONE);
		    GridLayout layout = new GridLayout(3, false);
		    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		    composite.setLayout(layout);
		    composite.setLayoutData(gd);

		    
		    SwtHelpers.makeLabel(composite, "Region:");
		    regionCombo = new Combo(composite, SWT.DROP_DOWN);
		    for (String region : AMAZON_REGIONS) {
		    	regionCombo.add(region);
		    }
		    gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		    gd.horizontalSpan = 2;
			regionCombo.setLayoutData(gd);
			// Set before the Modify listener is added, so this initial text does not try to toggle
			// an OK button that is not created yet.
			regionCombo.setText(region);
			if (isEdit) regionCombo.setEnabled(false);
			// Re-runs full validation on every edit and mirrors the result on the OK button.
			regionCombo.addListener(SWT.Modify, new Listener() {
					public void handleEvent(Event event) {
						if ( isValid() ) {
			    				AddRegionDialog.this.getButton(IDialogConstants.OK_ID).setEnabled(true);
			    			} else {
			    				AddRegionDialog.this.getButton(IDialogConstants.OK_ID).setEnabled(false);
			    			}

					}
				});
			
		    SwtHelpers.makeLabel(composite, "SSH private key file:");
		    keyfileText = SwtHelpers.makeText(composite, "");
		    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		    gd.widthHint = 200;
		    keyfileText.setLayoutData(gd);			
		    // As with the combo, the prefilled path is set before its listener is attached.
		    keyfileText.setText(keyfile);
		    keyfileText.addListener(SWT.Modify, new Listener() {
				public void handleEvent(Event event) {
					if ( isValid() ) {
		    				AddRegionDialog.this.getButton(IDialogConstants.OK_ID).setEnabled(true);
		    			} else {
		    				AddRegionDialog.this.getButton(IDialogConstants.OK_ID).setEnabled(false);
		    			}
				}
			});
			Button browse = new Button(composite, SWT.BORDER);
			browse.setText("Browse...");
			browse.addListener(SWT.Selection, new Listener() {
					
					public void handleEvent(Event event) {
						// Opens at the currently typed path; a cancelled dialog returns null and
						// leaves the text unchanged.
						FileDialog dialog = new FileDialog(getShell());
						dialog.setFileName(keyfileText.getText());
						String result = dialog.open();
						if (result != null && result.length() > 0) 
							keyfileText.setText(result);
					}
				});
			
		    return composite;
		}

		/**
		 * OK starts enabled before any edit has been validated, so the check is repeated here;
		 * invalid input disables OK and keeps the dialog open.
		 */
		@Override protected void okPressed() {
			if ( !isValid() ) {
				getButton(IDialogConstants.OK_ID).setEnabled(false);
				return;
			}	
			
			// Values are copied out before super.okPressed closes the dialog and its widgets are
			// disposed.
			this.region = regionCombo.getText().trim();
			this.keyfile = keyfileText.getText().trim();
	    	
	    	super.okPressed();
	    }

		private String getKeyfile() {
			return keyfile;
		}
		
		private String getRegion() {
			return region;
		}
		
	    private boolean isValid() {
    		if ( isRegionComboValid() && isKeyFileValid() ) {
    			return true;
    		}
    		return false;
    	}
	    
	    /**
	     * Rejects the placeholder, blank text after trimming, and a name already in the table.
	     */
	    private boolean isRegionComboValid() {
	    	String region = regionCombo.getText().trim();
	    	return !CHOOSE_REGION.equals(region) && !region.isEmpty() && isRegionUnique(region);
	    }

		private boolean isRegionUnique(String newRegion) {
			// when editing, the region cannot change, so only the original one is accepted
			if (this.isEdit)
				return newRegion.equals(this.region);
			
			// In add mode every row's trimmed region is compared, e.g. existing "us-east-1" makes
			// typed " us-east-1 " invalid.
			for ( TableItem regionItem : regionTable.getItems() ) {
	    			String region = regionItem.getText(0).trim();
	    			if ( newRegion.trim().equals(region)) {
	    				return false;
	    			}
	    		}
	    		return true;
		}

		/**
		 * True only for an existing regular file, so an empty path or a directory keeps OK
		 * disabled.
		 */
		private boolean isKeyFileValid() {
			return new File(keyfileText.getText().trim()).isFile();
		}
    	
    }

	@Override
	public void init(IWizardPage page, Properties props, ControlValidatingListener pageValidator) {
		// Hands the provider label, the Amazon default properties and the validator to the base
		// class setup.
		Properties defaultProps = AmazonAccountConfig.defaultProperties();
		setup("Amazon EC2", page, props, defaultProps, pageValidator);
	}
	
	@Override
	public String getProviderId() {
		return "aws-ec2";
	}
	
	/**
	 * Missing initial values show as empty fields, which the NOT_EMPTY tests then flag.
	 */
	@Override
	public void contributeAccountSpecificPane(Composite parent) {
		// get the props
		String identity = initialProps.getProperty("IDENTITY", "");
		String credential = initialProps.getProperty("CREDENTIAL", "");
		String securityGroup = initialProps.getProperty("SECURITY_GROUP", "");
         
		Composite composite = createFragmentlayout(parent);
    	addSection("Amazon EC2 credentials:", composite);		
		
		publicKeyText = addTextField("Access key:", identity, composite, TestFor.NOT_EMPTY);
		privateKeyText = addPasswordField("Secret key:", credential, composite, TestFor.NOT_EMPTY);
		securityGroupText = addTextField("Security group:", securityGroup, composite, TestFor.NOT_EMPTY);

		// The region table and its buttons get their own composite, spanned across all three
		// columns of the fragment grid.
		Composite tableComposite = new Composite(composite, SWT.NONE);
		contributeRegionsTable(tableComposite);
		    
	    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
	    gd.horizontalSpan = 3;
		tableComposite.setLayoutData(gd);
		
		Button advanced = new Button(composite, SWT.BORDER);
		advanced.setText("Advanced Options...");
		
		// Constraints and labels share the same property keys; an empty TestFor array means that
		// property is not checked.
		advanced.addListener(SWT.Selection, new AdvancedPropertiesListener() {
	            @Override public void handleEvent(Event event) {
	                Map<String, TestFor[]> constraints = new LinkedHashMap<String, TestFor[]>();
	                constraints.put("IMAGE_NAME", new TestFor[] {TestFor.NOT_EMPTY});
	                constraints.put("MONTEREY_IMAGE_VERSION", new TestFor[0]);
	                constraints.put("MONTEREY_IMAGE_OWNER", new TestFor[0]);
	                constraints.put("INSTANCE_TYPE", new TestFor[] {TestFor.NOT_EMPTY});
	                constraints.put("MONTEREY_NODE_PORT", new TestFor[] {TestFor.INTEGER});
	                constraints.put("MONTEREY_WEB_API_PORT", new TestFor[] {TestFor.INTEGER});
	                constraints.put("MONTEREY_WEB_API_PROTOCOL", new TestFor[] {TestFor.NOT_EMPTY});
	                constraints.put("MONTEREY_WEB_API_SSL_KEYSTORE", new TestFor[] {TestFor.EMPTY_OR_FILE});
	                constraints.put("MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD", new TestFor[0]);
	                constraints.put("MONTEREY_WEB_API_SSL_KEY_PASSWORD", new TestFor[0]);
	                constraints.put("MONTEREY_HUB_LPP_PORT", new TestFor[] {TestFor.INTEGER});
	                constraints.put("SSH_PORT", new TestFor[] {TestFor.INTEGER});
	                constraints.put("LOGGING_FILE_OVERRIDE", new TestFor[] {TestFor.EMPTY_OR_FILE});
	                
	                Map<String, String> labels = new LinkedHashMap<String, String>();
	                labels.put("IMAGE_NAME", "Monterey image name:");
	                labels.put("MONTEREY_IMAGE_VERSION", "Monterey image version:");
	                labels.put("MONTEREY_IMAGE_OWNER", "Monterey image owner (optional):");
	                labels.put("INSTANCE_TYPE", "Instance type:");
	                labels.put("MONTEREY_NODE_PORT", "Monterey node port:");
	                labels.put("MONTEREY_WEB_API_PORT", "Monterey web api port:");
	                labels.put("MONTEREY_WEB_API_PROTOCOL", "Monterey web api protocol:");
	                labels.put("MONTEREY_WEB_API_SSL_KEYSTORE", "Monterey web api SSL keystore:");
	                labels.put("MONTEREY_WEB_API_SSL_KEYSTORE_PASSWORD", "Monterey web api SSL keystore password:");
	                labels.put("MONTEREY_WEB_API_SSL_KEY_PASSWORD", "Monterey web api SSL key password:");
	                labels.put("MONTEREY_HUB_LPP_PORT", "Monterey hub lpp port:");
	                labels.put("SSH_PORT", "SSH port:");
	                labels.put("LOGGING_FILE_OVERRIDE", "Logging file override:");

	                // The dialog's result replaces advancedProps, so edits made in earlier
	                // openings are passed back in the next time.
	                advancedProps = showAdvancedPropertiesDialog(initialProps, advancedProps, constraints, labels);
	            }
	        });
		
        // A null event forces one validation pass so the page state reflects the prefilled values.
        pageValidator.handleEvent(null);
	}
	
	/**
	 * Writes one property per table row, e.g. row ("eu-west-1", "/keys/a.pem") becomes
	 * SSH_KEY_FILE.eu-west-1=/keys/a.pem.
	 */
	public void setAccountProperties(Properties result) {
		result.setProperty("IDENTITY", publicKeyText.getText());
		result.setProperty("CREDENTIAL", privateKeyText.getText());
	    result.setProperty("SECURITY_GROUP", securityGroupText.getText());

	    for (TableItem region : regionTable.getItems()) {
	    		String regionName = region.getText(0);
			String sshFile = region.getText(1);
			result.setProperty("SSH_KEY_FILE."+regionName, sshFile);
	    }
	}
	
	/**
	 * Re-validates the page, including the table's NOT_EMPTY test, after rows are added, edited or
	 * removed.
	 */
	public void regionsChanged() {
        pageValidator.handleEvent(null);
	}
	
	private void regionSelectionChanged() {
		// getSelectionIndex returns -1 with no selection, which disables both buttons.
		int selectionIndex = regionTable.getSelectionIndex();
		boolean enabled = selectionIndex >= 0;
		editButton.setEnabled(enabled);
		removeButton.setEnabled(enabled);
	}
	
	private void contributeRegionsTable(Composite parent) {
    		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
	    parent.setLayout(new GridLayout(3, false));
	    parent.setLayoutData(gd);
	    
		regionTable = new Table(parent, SWT.BORDER);
		regionTable.setLinesVisible(true);
		regionTable.setHeaderVisible(true);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 200;
		gd.widthHint = 300;
		regionTable.setLayoutData(gd);

	    final TableColumn regionColumn = new TableColumn(regionTable, SWT.NONE);
	    regionColumn.setText("Region");
	    regionColumn.setWidth(100);
	    final TableColumn fileColumn = new TableColumn(regionTable, SWT.NONE);
	    fileColumn.setText("SSH private key file");
	    fileColumn.setWidth(300);

	    regionTable.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				regionSelectionChanged();
            }
	    });
	
	    // Registering this test makes the page invalid while the table has no rows.
	    pageValidator.addTableTest(regionTable, Arrays.asList(TableTest.NOT_EMPTY));
	    
	    // Prefills one row per saved region in the order getInitialSshKeysByRegion returns them.
	    for (Map.Entry<String, String> entry : getInitialSshKeysByRegion().entrySet()) {
	    		TableItem item = new TableItem(regionTable, SWT.NONE);
	    		item.setText(0, entry.getKey());
	    		item.setText(1, entry.getValue());
	    }
	    
	    Composite buttonsComposite = new Composite(parent, SWT.NONE);
	    gd = new GridData(GridData.FILL_VERTICAL);
	    buttonsComposite.setLayout(new GridLayout(1, false));
	    buttonsComposite.setLayoutData(gd);
	    Button addButton= new Button(buttonsComposite, SWT.BORDER);
		addButton.setText("Add...");
		layoutFillHorizontalWithSpan(addButton);
		addButton.addListener(SWT.Selection, new Listener() {
				@Override public void handleEvent(Event event) {
			        // Opens blocking, so the result is read only after the dialog closes; a row is
			        // added only on OK.
			        AddRegionDialog add = new AddRegionDialog(getShell());
			        add.setBlockOnOpen(true);
					int result = add.open();
					if ( result == Window.OK ) {
			        		final TableItem item = new TableItem (regionTable, SWT.NONE);
		            item.setText(0, add.getRegion());
		            item.setText(1, add.getKeyfile());
					
		        		regionsChanged();
					}
				}
		    });
		editButton = new Button(buttonsComposite, SWT.BORDER);
		editButton.setText("Edit...");
		layoutFillHorizontalWithSpan(editButton);
		editButton.addListener(SWT.Selection, new Listener() {
			@Override public void handleEvent(Event event) {
				if (regionTable.getSelectionCount() == 0) {
					return;
				}
		        // Without SWT.MULTI at most one row can be selected, so the first selected item is
		        // the one to edit.
		        final TableItem item = regionTable.getSelection()[0];
				// Passing the current region puts the dialog in edit mode, so only the key file
				// can change.
				AddRegionDialog add = new AddRegionDialog(getShell(), item.getText(0), item.getText(1));
		        add.setBlockOnOpen(true);
				int result = add.open();
				if ( result == Window.OK ) {
		        		item.setText(0, add.getRegion());
					item.setText(1, add.getKeyfile());
					regionsChanged();
				}
			}
			
		});
	
		removeButton = new Button(buttonsComposite, SWT.BORDER);
		removeButton.setText("Remove");
		removeButton.addListener(SWT.Selection, new Listener() {
	        	@Override public void handleEvent(Event event) {
				// Guards against a click when nothing is selected, making it a no-op.
				if (regionTable.getSelectionCount() == 0) {
					return;
				}
				regionTable.remove(regionTable.getSelectionIndex());
		        regionsChanged();
	        	}
	    });
		layoutFillHorizontalWithSpan(removeButton);
		
		// Runs once at build time so Edit and Remove start disabled until a row is selected.
		regionSelectionChanged();
	}
	
	// collects the "SSH_KEY_FILE.<region>" entries of the initial properties, keyed by region
	private Map<String, String> getInitialSshKeysByRegion() {
		Map<String, String> result = new LinkedHashMap<String, String>();
		
		// propertyNames also returns keys found only in the Properties defaults, and its order is
		// not sorted.
		Enumeration<?> enumeration = initialProps.propertyNames();
		while (enumeration.hasMoreElements()) {
			String propKey = (String) enumeration.nextElement();
			if (propKey.startsWith("SSH_KEY_FILE.")) {
				// Strips the prefix, e.g. "SSH_KEY_FILE.us-west-1" gives region "us-west-1".
				String regionName = propKey.substring("SSH_KEY_FILE.".length());
				String sshKeyfile = initialProps.getProperty(propKey);
				result.put(regionName, sshKeyfile);
			}
		}
		return result;
	}
}
