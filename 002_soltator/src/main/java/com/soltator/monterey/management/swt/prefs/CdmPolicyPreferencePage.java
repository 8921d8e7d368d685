/*
 * Lets the user set the default parameters for newly created policies through JFace field editors
 * in GRID style, all bound to the management console's preference store. The editors are grouped
 * into titled SWT Groups: beginFieldEditorSubGroup creates a Group inside the current parent,
 * records it as an extra row and pushes it on a stack. While that Group is on the stack,
 * getFieldEditorParent returns it, so editors built between begin and end land inside it. Each
 * begin must be matched by an end, which pops the stack. After the base class computes its column
 * count, adjustGridLayout makes every recorded group and spacer span that full width.
 */
package com.soltator.monterey.management.swt.prefs;

import com.soltator.monterey.management.swt.ManagementConsoleActivator;
import com.soltator.util.Loggers;
import com.soltator.utils.eclipse.swt.Spacer;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * 
 * Contains the fields needed when configuring policies. 
 *
 */
public class CdmPolicyPreferencePage extends FieldEditorPreferencePage
implements IWorkbenchPreferencePage
{
	public static final String ID = CdmPolicyPreferencePage.class.getCanonicalName();
	
    private static final Logger LOG = Loggers.getLoggerForClass();

	public CdmPolicyPreferencePage()
	{
		// In GRID style the base class lays the editors out in a grid and later calls
		// adjustGridLayout to set its column count.
		super("These preferences allow customisation of newly created policies.", 
			  GRID);
		setPreferenceStore(ManagementConsoleActivator.getDefault().getPreferenceStore());
	}
	
	public void init(IWorkbench workbench)
	{
	}

	// Support for putting all rows under a group
	List<Composite> extraRows = new ArrayList<Composite>();
	/**
	 * The top of the stack is the current group; when the stack is empty, editors go to the page's
	 * own parent.
	 */
	Stack<Composite> currentSpecialFieldEditorParent = new Stack<Composite>();
	@Override protected Composite getFieldEditorParent()
	{
		// peek returns the innermost open group, so nested begin calls nest the groups.
		if(!currentSpecialFieldEditorParent.isEmpty())
			return currentSpecialFieldEditorParent.peek();
		else
			return super.getFieldEditorParent();
	}
	protected Composite beginFieldEditorSubGroup(String title)
	{
		return beginFieldEditorSubGroup(title, SWT.NONE);
	}
	protected Composite beginFieldEditorSubGroup(String title, int style)
	{
		// The Group is created in whatever parent is current, then pushed, so only the editors
		// built after this call go inside it.
		Group g = new Group(getFieldEditorParent(), style);
		if(title != null) g.setText(title);
		// The two columns are provisional, because adjustGridLayout later overwrites numColumns.
		GridLayout gl = new GridLayout(2, false);
		gl.marginBottom = 5;
		gl.marginTop = 5;
		gl.marginHeight = 10;
		gl.verticalSpacing = 20;
		g.setLayout(gl);
		addExtraRow(g);
		currentSpecialFieldEditorParent.push(g);
		return g;
	}
	/**
	 * Records composites that are not field editors so adjustGridLayout can stretch them across
	 * the page.
	 */
	protected void addExtraRow(Composite c)
	{
		extraRows.add(c);
	}
	protected void endFieldEditorSubGroup()
	{
		// A java.util.Stack throws EmptyStackException when pop is called on an empty stack, so an
		// end without a matching begin fails.
		currentSpecialFieldEditorParent.pop();
	}

	@Override
	protected void createFieldEditors() 
	{
		beginFieldEditorSubGroup("Watermark Policy");
		
		// getFieldEditorParent is evaluated when the editor is constructed, so it resolves to the
		// group opened just above.
		RealNumberFieldEditor watermarkScale = new RealNumberFieldEditor(
				"cdm.policy.watermark.scalingFactor",
				"Watermark Scale Factor:",
				getFieldEditorParent());
		watermarkScale.setToolTipText("Default watermarks inferred from the infrastructure" +
				" will be scaled by this factor. This is particularly useful on localhost where" +
				" smaller threshholds are desired.");
		watermarkScale.setBounds(0.0,null);
		addField(watermarkScale);
		
		endFieldEditorSubGroup();
		
		// The stack is empty at this point, so the spacer is created in the page parent between
		// two groups and registered to span the full width.
		addExtraRow(new Spacer(getFieldEditorParent(), true, false).withIdealSize(100, 20));
		
		beginFieldEditorSubGroup("Inter-Geography Policy");
		
		RealNumberFieldEditor igTP = new RealNumberFieldEditor(
				"cdm.policy.intergeo.trigger.percentTotal",
				"Percentage of Total:",
				getFieldEditorParent());
		igTP.setToolTipText("The message rate from a location must be greater" +
				" than a function of this parameter for a Segment to migrate to" +
				" it.\n\nSee the Policies section of the User Guide for a more precise explaination.");
		igTP.setBounds(0.0, 1.0);
		addField(igTP);
		
		RealNumberFieldEditor igTPA = new RealNumberFieldEditor(
				"cdm.policy.intergeo.trigger.percentTotal.deltaAbove",
				"Delta Msgs/Sec above Percentage of Total:",
				getFieldEditorParent());
		igTPA.setToolTipText("This is added to the rate required for migration as" +
				" specified above.\n\nSee the Policies section of the User Guide for" +
				" a more precise explaination.");
		igTPA.setBounds(null, null);
		addField(igTPA);
		
		RealNumberFieldEditor igTA = new RealNumberFieldEditor(
				"cdm.policy.intergeo.trigger.absoluteTotal",
				"Absolute Msgs/Sec:",
				getFieldEditorParent());
		igTA.setToolTipText("Message rate must exceed this parameter for migration" +
				" to happen.\n\nSee the Policies section of the User Guide for a more" +
				" precise explaination.");
		igTA.setBounds(0.0,null);
		addField(igTA);

		// This spacer is built while the Inter-Geography group is open, so it sits inside that
		// group and separates the total-rate fields from the majority fields.
		addExtraRow(new Spacer(getFieldEditorParent(), true, false).withIdealSize(100, 5));
		
		RealNumberFieldEditor igRP = new RealNumberFieldEditor(
				"cdm.policy.intergeo.trigger.percentMajority",
				"Percentage Majority:",
				getFieldEditorParent());
		igRP.setToolTipText("The message rate from the busiest location for a" +
				" segment must be greater than the rate from the second busiest" +
				" by a function of this value before migration will take place.\n" +
				"\nSee the Policies section of the User Guide for a more precise" +
				" explaination.");
		igRP.setBounds(0.0, 1.0);
		addField(igRP);
		
		RealNumberFieldEditor igRPA = new RealNumberFieldEditor(
				"cdm.policy.intergeo.trigger.percentMajority.deltaAbove",
				"Delta Msgs/Sec above Percentage Majority:",
				getFieldEditorParent());
		igRPA.setToolTipText("This value is added to the threshold required for migration" +
				" otherwise speified by the field above.\n\nSee the Policies section of the" +
				" User Guide for a more precise explaination.");
		igRPA.setBounds(null, null);
		addField(igRPA);

		RealNumberFieldEditor igRA = new RealNumberFieldEditor(
				"cdm.policy.intergeo.trigger.absoluteMajority",
				"Msgs/Sec Majority:",
				getFieldEditorParent());
		igRA.setToolTipText("Rate at the busiest location must be greater than the rate" +
				" at the second busiest by more than this value for migration to take place.\n" +
				"\nSee the Policies section of the User Guide for a more precise explaination.");
		igRA.setBounds(0.0, null);
		addField(igRA);
		
		endFieldEditorSubGroup();
		
		addExtraRow(new Spacer(getFieldEditorParent(), true, false).withIdealSize(100, 20));
		
		beginFieldEditorSubGroup("Node Pool Elasticity Policy, Releasing Nodes (Per Location)");
		
		IntegerFieldEditor nodepoolMinHotSpares = new IntegerFieldEditor(
				"cdm.policy.nodePoolElasticity.minHotSpares",
				"Min hot-spares retained:",
				getFieldEditorParent());
		nodepoolMinHotSpares.setToolTipText("The minimum number of spare nodes that should be kept in each location. "+
				"Spare nodes will only be released when there are more than this number of nodes available.");
		// Unlike the real-number fields, the integer editors take primitive or null bounds; this
		// one is given 0 and Integer.MAX_VALUE.
		nodepoolMinHotSpares.setBounds(0, Integer.MAX_VALUE);
		addField(nodepoolMinHotSpares);

		IntegerFieldEditor nodepoolMinInactivity = new IntegerFieldEditor(
				"cdm.policy.nodePoolElasticity.minInactivityPeriod",
				"Minimum inactivity period:",
				getFieldEditorParent());
		nodepoolMinInactivity.setToolTipText("The length of time in milliseconds that the spare nodes must exist for before they can be thought of as \"unused\". "+
				"Any activity, such as a policy requesting additional nodes, will zero the inactivity count.");
		nodepoolMinInactivity.setBounds(null, null);
		addField(nodepoolMinInactivity);

		RealNumberFieldEditor nodepoolReleaseRate = new RealNumberFieldEditor(
				"cdm.policy.nodePoolElasticity.releaseRatePerSec",
				"Node release rate/sec:",
				getFieldEditorParent());
		nodepoolReleaseRate.setToolTipText("When releasing unused nodes, the maximum number of nodes that can be released each second. "+
				"For example, 0.1 mean one unused node can be released every 10 seconds.");
		nodepoolReleaseRate.setBounds(0.0,null);
		addField(nodepoolReleaseRate);

		endFieldEditorSubGroup();
		
		addExtraRow(new Spacer(getFieldEditorParent(), true, false).withIdealSize(100, 20));
		
		beginFieldEditorSubGroup("Inter-Geography Exclusions");
		
		// The exclusions editor is registered with addField like the others, so it is loaded and
		// stored with the page.
		GeographyExclusionsEditor le = new GeographyExclusionsEditor(getFieldEditorParent());
		addField(le); 
		
		endFieldEditorSubGroup();
	}
	
	/**
	 * Adapt so subgroups show up properly.
	 */
	@Override
	protected void adjustGridLayout() 
	{
		// The base class sets numColumns on the page parent from its field editors; that value is
		// then applied to every extra row.
		super.adjustGridLayout();
		
		// For example, if the base class settles on 3 columns, each group and spacer spans 3
		// cells, and each group also lays out its own contents in 3 columns.
		int numColumns = ((GridLayout)getFieldEditorParent().getLayout()).numColumns;
		
		for(Composite g : extraRows)
		{
			// A Spacer may have no layout; a default GridLayout is added so that its column count
			// can be set as well.
			if(g.getLayout() == null)
			{
				g.setLayout(new GridLayout());
			}
			// Only grid layouts get their column count changed; a composite with any other layout
			// keeps its own.
			if(g.getLayout() instanceof GridLayout)
			{
				((GridLayout)g.getLayout()).numColumns = numColumns;
			}
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true,false,numColumns,1);
			// Adds 5 pixels above each group or spacer.
			gd.verticalIndent = 5;
			g.setLayoutData(gd);
		}
	}
}
