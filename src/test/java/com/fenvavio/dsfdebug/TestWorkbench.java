package com.fenvavio.dsfdebug;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;

import com.fenvavio.dsfdebug.example.Example;

/**
 * The example's workbench, run on a thread of its own so that a test can wait for DSF requests and jobs while
 * the workbench runs.
 */
public final class TestWorkbench {

	private static Thread thread;
	private static volatile IWorkbench workbench;

	public static IWorkbench start() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		thread = new Thread(() -> {
			try {
				Example.openWorkbench(Path.of("target", "eclipse-rt").toAbsolutePath(), wb -> {
					workbench = wb;
					started.countDown();
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			started.countDown();
		}, "workbench");
		thread.start();
		if (!started.await(120, TimeUnit.SECONDS) || workbench == null) {
			throw new IllegalStateException("the workbench did not start");
		}
		return workbench;
	}

	public static void stop() throws InterruptedException {
		if (workbench != null) {
			workbench.getDisplay().syncExec(workbench::close);
			thread.join(30_000);
		}
	}

	/** Runs the code in the UI thread and gives its result. */
	public static <T> T ui(Callable<T> code) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = code.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Waits until the condition, checked in the UI thread, holds; false after the timeout. */
	public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(ui(condition))) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** The first of the tree items, or of the items below them, that passes the test; in the UI thread. */
	public static TreeItem find(TreeItem[] items, Predicate<TreeItem> test) {
		for (TreeItem item : items) {
			if (test.test(item)) {
				return item;
			}
			TreeItem found = find(item.getItems(), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
