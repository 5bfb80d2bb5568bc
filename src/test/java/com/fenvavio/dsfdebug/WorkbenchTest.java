package com.fenvavio.dsfdebug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.fenvavio.dsfdebug.example.Example;

/** The example's workbench opens in the Debug perspective with its views (needs a display). */
class WorkbenchTest {

	static final String[] VIEWS = { "org.eclipse.debug.ui.DebugView", "org.eclipse.ui.console.ConsoleView",
			"org.eclipse.debug.ui.VariableView", "org.eclipse.debug.ui.MemoryView" };

	@Test
	void exampleWorkbenchOpens() throws Exception {
		List<String> seen = new ArrayList<>();
		int rc = Example.openWorkbench(Path.of("target", "eclipse-rt").toAbsolutePath(), workbench -> {
			IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
			seen.add(page.getPerspective().getId());
			for (String id : VIEWS) {
				if (page.findView(id) != null) {
					seen.add(id);
				}
			}
			workbench.getDisplay().asyncExec(workbench::close);
		});
		assertEquals(PlatformUI.RETURN_OK, rc);
		List<String> expected = new ArrayList<>(List.of("org.eclipse.debug.ui.DebugPerspective"));
		expected.addAll(List.of(VIEWS));
		assertEquals(expected, seen);
	}
}
