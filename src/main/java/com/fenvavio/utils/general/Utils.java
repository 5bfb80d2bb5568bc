package com.fenvavio.utils.general;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;

/**
 * Helpers for the platform, the workbench and text.
 */
public class Utils {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}"); //$NON-NLS-1$

	public static boolean isMacOSX() {
		return Platform.OS_MACOSX.equals(Platform.getOS());
	}

	public static boolean isLinux() {
		return Platform.OS_LINUX.equals(Platform.getOS());
	}

	public static boolean isWindows() {
		return Platform.OS_WIN32.equals(Platform.getOS());
	}

	public static boolean isWindowsXP() {
		return isWindows() && "Windows XP".equals(System.getProperty("os.name")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static String getExeExtension() {
		return isWindows() ? ".exe" : ""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Replaces each ${name} by the value of the first of the properties holding it. With
	 * replaceSystemVars a name none holds is resolved as an Eclipse string variable. Names that
	 * resolve nowhere stay as they are.
	 */
	public static String replaceVariables(String text, Properties[] vars, boolean replaceSystemVars) {
		Matcher m = VARIABLE.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = null;
			for (int i = 0; vars != null && i < vars.length && value == null; i++) {
				value = (vars[i] != null) ? vars[i].getProperty(m.group(1)) : null;
			}
			if (value == null && replaceSystemVars) {
				try {
					value = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(m.group(), true);
				} catch (CoreException e) {
					// not a defined variable
				}
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Splits the text at blanks outside double quotes and drops the quotes. The prefix, when not
	 * null, is the first element: ("extended-remote", "| a \"b c\"") gives extended-remote, |, a,
	 * b c.
	 */
	public static String[] splitRemovingQuotes(String prefix, String text) {
		List<String> parts = new ArrayList<String>();
		if (prefix != null) {
			parts.add(prefix);
		}
		StringBuilder part = null;
		boolean quoted = false;
		for (char c : text.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				if (part == null) {
					part = new StringBuilder();
				}
			} else if (Character.isWhitespace(c) && !quoted) {
				if (part != null) {
					parts.add(part.toString());
				}
				part = null;
			} else {
				if (part == null) {
					part = new StringBuilder();
				}
				part.append(c);
			}
		}
		if (part != null) {
			parts.add(part.toString());
		}
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Breaks each line at blanks so that no line is longer than width, unless one word is.
	 */
	public static String wrapText(String text, int width) {
		StringBuilder sb = new StringBuilder();
		for (String line : text.split("\n", -1)) { //$NON-NLS-1$
			if (sb.length() > 0) {
				sb.append('\n');
			}
			int lineLength = 0;
			for (String word : line.split(" ")) { //$NON-NLS-1$
				if (lineLength > 0 && lineLength + 1 + word.length() > width) {
					sb.append('\n');
					lineLength = 0;
				} else if (lineLength > 0) {
					sb.append(' ');
					lineLength++;
				}
				sb.append(word);
				lineLength += word.length();
			}
		}
		return sb.toString();
	}

	/**
	 * The active workbench window, or else the first one; UI thread only. Null without any.
	 */
	static IWorkbenchWindow getWindow() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		}
		return window;
	}

	/**
	 * Shows the Console view without activating it, from any thread.
	 */
	public static void displayConsoleView() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			IWorkbenchWindow window = getWindow();
			if (window != null && window.getActivePage() != null) {
				try {
					window.getActivePage().showView(IConsoleConstants.ID_CONSOLE_VIEW, null, IWorkbenchPage.VIEW_VISIBLE);
				} catch (PartInitException e) {
					Reporter.log(e);
				}
			}
		});
	}

	/**
	 * The views that show projects, in the order their selection is looked at.
	 */
	public static String[] getStandardViewList() {
		return new String[] { IPageLayout.ID_PROJECT_EXPLORER, "org.eclipse.cdt.ui.CView" }; //$NON-NLS-1$
	}

	/**
	 * The first non-empty structured selection of the views, in the window (null: the active
	 * one); UI thread only. Null without any.
	 */
	public static IStructuredSelection getSelection(String[] viewIds, IWorkbenchWindow window) {
		if (window == null) {
			window = getWindow();
		}
		for (int i = 0; window != null && i < viewIds.length; i++) {
			ISelection selection = window.getSelectionService().getSelection(viewIds[i]);
			if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
				return (IStructuredSelection) selection;
			}
		}
		return null;
	}

	/**
	 * The resource of the first selected element, or null.
	 */
	public static IResource getProjectResource(IStructuredSelection selection) {
		if (selection == null || selection.isEmpty()) {
			return null;
		}
		return Adapters.adapt(selection.getFirstElement(), IResource.class);
	}
}
