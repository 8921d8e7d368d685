/*
 * Builds SWT widgets and GridData layouts for forms, and validates what is typed into them. Text
 * boxes made through the validating makeText overload add a Modify listener. When that listener is
 * a ControlValidatingListener, the overload also registers the box's list of TestFor checks. The
 * subclass's handleEvent then calls validateControls, which runs the text checks and any TableTest
 * checks together. The password-mask helpers keep a checkbox in step with either a Text's echo
 * character or a MaskListener, applying the starting state at once and again on each toggle.
 */
package com.soltator.monterey.studio.clouds.ui;

import com.soltator.monterey.control.basic.CloudsoftSystemProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class SwtHelpers {
	
	/**
	 * Holds only static helpers; the private constructor stops instantiation.
	 */
	private SwtHelpers() {
	}

	public interface MaskListener {
		/**
		 * Does nothing on mask, for callers of the listener-based makePasswordMaskCheckbox that
		 * need no reaction.
		 */
		public static final MaskListener NOOP = new MaskListener() {
			public void mask(boolean val) {
			}
		};
		void mask(boolean val);
	}
	
	public static Text makeText(Composite composite, String initialText) {
		Text text = new Text(composite, SWT.BORDER);
		text.setText(initialText);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		text.setLayoutData(gd);
		return text;
	}
	
	/**
	 * pageValidator receives every Modify event of the new box. The tests are registered only when
	 * it is a ControlValidatingListener; a plain Listener just sees the events. The starting text
	 * is set before the listener is added, so building the box fires no validation.
	 */
	public static Text makeText(Composite composite, String initialText, Listener pageValidator, ControlValidatingListener.TestFor... tests) {
		Text text = makeText(composite, initialText);
		text.addListener(SWT.Modify, pageValidator);
		if (pageValidator instanceof ControlValidatingListener) {
			((ControlValidatingListener) pageValidator).addTextTest(text, Arrays.asList(tests));
		}
		return text;
	}
	
	public static Label makeLabel(Composite composite, String labelText) {
		Label label = makeLabelWithoutWidthHint(composite, labelText);
		// Fixes a 150-pixel width hint, unlike makeLabelWithoutWidthHint, which lets the label's
		// text decide its width.
		layoutFillHorizontalWithWidthHint(label, 150);
		return label;
	}
	
	public static Label makeLabelWithoutWidthHint(Composite composite, String labelText) {
		Label label = new Label(composite, SWT.NONE);
		label.setText(labelText);
		return label;
	}
	
	public static Action makeAction(String name, final Job job) {
		Action action = new Action(name) {
			public void run() {
				// Sets SHORT priority and schedules the same Job each time the action runs.
				job.setPriority(Job.SHORT);
				job.schedule();
			}
		};
		return action;
	}
	
	public static void layoutFillHorizontalWithSpan(Control control) {
		// No span is set, so GridData's default of one column applies, and the control does not
		// grab extra width.
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		control.setLayoutData(gd);
	}
	
	public static void layoutFillHorizontalWithSpan(Control control, int horizontalSpan) {
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.horizontalSpan = horizontalSpan;
		control.setLayoutData(gd);
	}
	
	public static void layoutFillHorizontalStretchableWithSpan(Control control, int horizontalSpan) {
		// grabExcessHorizontalSpace is true, so the control widens when its parent is resized.
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalSpan = horizontalSpan;
		control.setLayoutData(gd);
	}
	
	public static void layoutFillHorizontalWithWidthHint(Control control, int widthHint) {
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.widthHint = widthHint;
		control.setLayoutData(gd);
	}
	
	public static void layoutFillHorizontalStretchableWithWidthHint(Control control, int widthHint) {
		// Fills vertically as well as horizontally, unlike the other layout helpers, which center
		// vertically.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.widthHint = widthHint;
		control.setLayoutData(gd);
	}
	
	public static Button makePasswordMaskCheckbox(Composite composite, final Text text, boolean defaultVisibility) {
		final Button maskButton = new Button(composite, SWT.CHECK);
		maskButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
		maskButton.setText("Mask password");
		maskButton.setSelection(defaultVisibility);
		
		// Applies the starting state at once: when selected, every character shows as '*'; when
		// unselected, echo char 0 shows the plain text.
		text.setEchoChar(maskButton.getSelection() ? '*' : 0);
		maskButton.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent event) {
					text.setEchoChar((maskButton.getSelection()) ? '*' : 0);
				}
				public void widgetDefaultSelected(SelectionEvent event) {
					// A default selection, such as from the keyboard, is handled like a click.
					widgetSelected(event);
				}
		});
		
		return maskButton;
	}
	
	public static void makePasswordMaskCheckbox(Composite composite, boolean defaultVisibility, final MaskListener listener) {
		final Button maskButton = new Button(composite, SWT.CHECK);
		maskButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
		maskButton.setText("Mask password");
		maskButton.setSelection(defaultVisibility);
		
		// Called once before any toggle, so the listener starts in step with the checkbox.
		listener.mask(maskButton.getSelection());
		maskButton.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent event) {
					listener.mask(maskButton.getSelection());
				}
				public void widgetDefaultSelected(SelectionEvent event) {
					widgetSelected(event);
				}
		});
	}
	
	/**
	 * Creates a column in the viewer's tree with the given header, width in pixels and per-cell
	 * label provider.
	 */
	public static TreeViewerColumn addColumn(TreeViewer viewer, String name, int style, int width, CellLabelProvider labelProvider) {
		TreeViewerColumn col = new TreeViewerColumn(viewer, style);
		col.getColumn().setText(name);
		col.getColumn().setWidth(width);
		col.setLabelProvider(labelProvider);
		return col;
	}

	/**
	 * Subclasses supply handleEvent and typically call validateControls from it, then act on the
	 * answer.
	 */
	public static abstract class ControlValidatingListener implements Listener {
		public enum TestFor {
			NOT_NULL,
			NOT_EMPTY,
			FLOAT,
			INTEGER,
			LONG,
			FILE_EXISTS,
			EMPTY_OR_FILE,
			URL,
			URL_EXISTS,
			EMPTY_OR_URL,
		};
		
		/**
		 * Maps each Text to its tests in registration order; calling addTextTest again for the
		 * same Text replaces its earlier list.
		 */
		private Map<Text, List<TestFor>> texts = new LinkedHashMap<Text, List<TestFor>>();
		
		private Map<Table, List<TableTest>> tableTexts = new LinkedHashMap<Table, List<TableTest>>();
		
		public abstract void handleEvent(Event event);
		
		public boolean validateControls() {
			// Every test of every Text runs even after one has failed, so each box's own valid
			// flag reflects all of its tests.
			boolean result = true;
			for (Map.Entry<Text, List<TestFor>> entry : texts.entrySet()) {
				String text = entry.getKey().getText();
				boolean valid = true;
				for (TestFor test : entry.getValue()) {
					switch (test) {
						case NOT_NULL:
							if (text == null) {
								valid = false;
							}
							break;
						case NOT_EMPTY:
							if ("".equals(text)) {
								valid = false;
							}
							break;
						// "12.5" passes FLOAT but fails INTEGER and LONG. "" fails all three,
						// because the parse methods reject an empty string.
						case FLOAT:
							try {
								Float.parseFloat(text);
							} catch (NumberFormatException e) {
								valid = false;
							}
							break;
						case INTEGER:
							try {
								Integer.parseInt(text);
							} catch (NumberFormatException e) {
								valid = false;
							}
							break;
						case LONG:
							try {
								Long.parseLong(text);
							} catch (NumberFormatException e) {
								valid = false;
							}
							break;
						case FILE_EXISTS:
							if (!(new File(text)).isFile()) {
								valid = false;
							}
							break;
						// An empty box passes; any other text must name an existing regular file,
						// so a directory path fails.
						case EMPTY_OR_FILE:
							if (text.length() > 0 && !(new File(text)).isFile()) {
								valid = false;
							}
							break;
						case URL:
							try {
								new URL(text);
							} catch (MalformedURLException e) {
								valid = false;
							}
							break;
						case URL_EXISTS:
							// Opens and then closes a stream to the URL, so this check does I/O on
							// the calling thread every time validation runs. Any IOException marks
							// the box invalid.
							try {
								URL url = new URL(text);
								InputStream stream = url.openStream();
								stream.close();
							} catch (MalformedURLException e) {
								valid = false;
							} catch (IOException e) {
								valid = false;
							}
							break;
						case EMPTY_OR_URL:
							if (text.length() > 0) {
								try {
									new URL(text);
								} catch (MalformedURLException e) {
									valid = false;
								}
							}
							break;
					}
				}
				// Only when the DEBUG property is enabled are invalid boxes painted red and valid
				// ones reset to the default background.
				if (CloudsoftSystemProperties.DEBUG.isEnabled()) {
					if (valid) {
						entry.getKey().setBackground(null);
					} else {
						entry.getKey().setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
					}
				}
				result = result && valid;
			}
			for (Map.Entry<Table, List<TableTest>> entry : tableTexts.entrySet()) {
				Table table = entry.getKey();
				for (TableTest test : entry.getValue()) {
					// The first failing table test ends validation with false, whatever the text
					// results were.
					if (!test.isValid(table)) {
						return false;
					}
				}
			}
			return result;
		}
	
		public void addTextTest(Text text, List<TestFor> tests) {
			texts.put(text, tests);
		}

		public void addTableTest(Table table, List<TableTest> tests) {
			tableTexts.put(table, tests);
		}
		
		public interface TableTest {
			public static TableTest NOT_EMPTY = new TableTest() {
				public boolean isValid(Table table) {
					// Valid when the table has at least one row.
					if (table.getItems().length > 0) {
						return true;
					} else {
						return false;
					}
				}
			};
			boolean isValid(Table table);
		}
	}
}
