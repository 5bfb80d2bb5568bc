/*
 * Starts one Equinox framework in this JVM through Atomos, taking every bundle from the class
 * path. start wipes and recreates the storage area and builds the framework configuration. Atomos
 * calls fixHeaders for each jar as it installs it, and exports and optionalImports build the
 * header values fixHeaders needs. Once the framework runs, start resolves the bundles and starts
 * them itself: the EARLY list first, then each bundle after the providers it is wired to. The
 * running framework sits in a static field that the synchronized start and stop share; stop clears
 * it so that a later start builds a new one.
 */
package com.fenvavio.dsfdebug.example;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/** Starts Equinox in-process via OSGi Connect (Apache Felix Atomos); every bundle comes from the class path. */
public final class EclipseRuntime {
    /**
     * Null before the first start and after stop; start sets it only once every bundle has had its
     * start attempt.
     */
    private static Framework framework;

    public static synchronized Framework start(Path area) throws Exception {
        // A repeated call returns the running framework and ignores the area it is given, so its
        // files are not wiped.
        if (framework != null) return framework;
        long t0 = System.nanoTime();
        deleteRecursively(area); // stale registry caches hide new plugin.xml contents
        Files.createDirectories(area);
        Map<String, String> cfg = new HashMap<>();
        cfg.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        cfg.put("osgi.clean", "true");
        // All three areas sit inside the given area, so the deletion above clears them at the next
        // start.
        cfg.put("osgi.instance.area", area.resolve("workspace").toUri().toString());
        cfg.put("osgi.configuration.area", area.resolve("configuration").toUri().toString());
        cfg.put("osgi.user.area", area.resolve("user").toUri().toString());
        cfg.put("atomos.content.start", "false"); // we start bundles ourselves, in order
        // A system property prefixed "example.osgi." is passed on with the prefix stripped. These
        // are put last, so they override the defaults set above.
        for (String k : System.getProperties().stringPropertyNames())
            if (k.startsWith("example.osgi.")) cfg.put(k.substring("example.osgi.".length()), System.getProperty(k));
        Atomos atomos = Atomos.newAtomos(cfg, EclipseRuntime::fixHeaders);
        Framework fw = atomos.newFramework(cfg);
        fw.start();
        long t1 = System.nanoTime();
        // Class-path bundles share the application class loader, so lazy activation
        // (Bundle-ActivationPolicy: lazy) is never triggered by class loading: start every bundle eagerly,
        // first the ones Eclipse's config.ini starts early, then the rest with providers before their dependents.
        FrameworkWiring fwiring = fw.adapt(FrameworkWiring.class);
        // Resolving everything first gives bundles their wirings, which startWithProviders
        // follows; a bundle that fails to resolve has no wiring.
        fwiring.resolveBundles(null);
        // The outer loop runs over EARLY, so these bundles start in the list's order and not in
        // bundle-id order.
        for (String bsn : EARLY) for (Bundle b : fw.getBundleContext().getBundles()) if (bsn.equals(b.getSymbolicName())) startBundle(b);
        // With example.noEagerStart set, only the EARLY bundles are started.
        if (!Boolean.getBoolean("example.noEagerStart")) {
            Set<Bundle> visited = new HashSet<>();
            for (Bundle b : fw.getBundleContext().getBundles())
                if (!SKIP.contains(b.getSymbolicName())) startWithProviders(b, visited);
        }
        long t2 = System.nanoTime();
        System.err.printf("[example] framework started in %d ms, bundles started in %d ms%n", (t1 - t0) / 1_000_000, (t2 - t1) / 1_000_000);
        if (Boolean.getBoolean("example.dumpBundles")) dump(fw);
        framework = fw;
        return fw;
    }

    /**
     * Atomos calls this for every class-path entry that has a manifest. Plain Maven Central jars that Eclipse takes
     * from Orbit (Batik, xml-apis-ext) get synthetic OSGi headers with the Orbit symbolic names; jxpath gets its
     * javax.servlet imports made optional.
     */
    static Optional<Map<String, String>> fixHeaders(String location, Map<String, String> headers) {
        String bsn = headers.get(Constants.BUNDLE_SYMBOLICNAME);
        if (bsn == null) {
            String[][] orbitNames = {
                {"/batik-css-", "org.apache.batik.css"}, {"/batik-util-", "org.apache.batik.util"},
                {"/batik-i18n-", "org.apache.batik.i18n"}, {"/batik-constants-", "org.apache.batik.constants"},
                {"/batik-shared-resources-", "org.apache.batik.shared.resources"},
                {"/xmlgraphics-commons-", "org.apache.xmlgraphics"}, {"/xml-apis-ext-", "org.w3c.css.sac"},
                {"/commons-logging-", "org.apache.commons.logging"}};
            for (String[] o : orbitNames) {
                int i = location.indexOf(o[0]);
                if (i < 0 || !location.endsWith(".jar")) continue;
                // The version is the file name between the prefix and ".jar". For example,
                // "/batik-css-1.17.jar" gives "1.17", which Version makes "1.17.0". The text must
                // parse as an OSGi version, or parseVersion throws.
                String version = location.substring(i + o[0].length(), location.length() - 4);
                Map<String, String> h = new HashMap<>(headers);
                h.put(Constants.BUNDLE_MANIFESTVERSION, "2");
                h.put(Constants.BUNDLE_SYMBOLICNAME, o[1]);
                h.put(Constants.BUNDLE_VERSION, Version.parseVersion(version).toString());
                // The location after its first ':' is opened as the jar's path. The sac packages
                // are exported at 1.3.0, and the other jars' packages at the jar's own version.
                h.put(Constants.EXPORT_PACKAGE, exports(location.substring(location.indexOf(':') + 1),
                        o[1].equals("org.w3c.css.sac") ? "1.3.0" : Version.parseVersion(version).toString()));
                return Optional.of(h);
            }
            return Optional.empty();
        }
        if (bsn.startsWith("org.apache.commons.jxpath")) {
            Map<String, String> h = new HashMap<>(headers);
            // Every imported package becomes optional, so the bundle resolves without a
            // javax.servlet provider.
            h.put(Constants.IMPORT_PACKAGE, optionalImports(headers.get(Constants.IMPORT_PACKAGE)));
            return Optional.of(h);
        }
        return Optional.empty();
    }

    /** All packages with classes in the jar, exported at the given version. */
    static String exports(String jarPath, String version) {
        try (JarFile jar = new JarFile(jarPath)) {
            // An entry such as "org/w3c/css/sac/Parser.class" gives "org.w3c.css.sac". Classes at
            // the jar root and under META-INF are left out, and duplicates are removed. Sorting
            // keeps the header the same on every run, and a jar with no such classes gives "".
            return jar.stream().map(JarEntry::getName)
                    .filter(n -> n.endsWith(".class") && n.indexOf('/') > 0 && !n.startsWith("META-INF/"))
                    .map(n -> n.substring(0, n.lastIndexOf('/')).replace('/', '.'))
                    .distinct().sorted().map(p -> p + ";version=\"" + version + "\"").collect(Collectors.joining(","));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Re-writes an Import-Package header so that every clause is resolution:=optional. */
    static String optionalImports(String imports) {
        // A missing header stays missing.
        if (imports == null) return null;
        // split on commas outside quotes
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        // The extra trailing comma flushes the last clause. The quote tracking keeps a comma
        // inside a range whole, so a;version="[1,2)",b becomes
        // a;version="[1,2)";resolution:=optional,b;resolution:=optional. Empty clauses are
        // dropped, and a clause that already has a resolution directive is kept as it is.
        for (char c : (imports + ",").toCharArray()) {
            if (c == '"') quoted = !quoted;
            if (c == ',' && !quoted) {
                String clause = cur.toString().trim();
                if (!clause.isEmpty()) {
                    if (out.length() > 0) out.append(',');
                    out.append(clause.contains("resolution:=") ? clause : clause + ";resolution:=optional");
                }
                cur.setLength(0);
            } else cur.append(c);
        }
        return out.toString();
    }

    /**
     * These bundles are started in this order, before all the others.
     */
    static final String[] EARLY = {"org.eclipse.equinox.common", "org.apache.felix.scr", "org.eclipse.equinox.event",
            "org.eclipse.core.runtime"};

    /** Bundles whose activators need a running workbench: left to be started by the workbench (or never, headless). */
    static final Set<String> SKIP = new HashSet<>(Arrays.asList(System.getProperty("example.skipStart", "org.eclipse.debug.ui").split(",")));

    static void startWithProviders(Bundle b, Set<Bundle> visited) {
        // The bundle is marked before its providers are visited, so a cycle of wires ends and no
        // bundle is started twice.
        if (!visited.add(b)) return;
        BundleWiring w = b.adapt(BundleWiring.class);
        // An unresolved bundle has no wiring, but it still gets its start attempt, which logs the
        // failure.
        if (w != null)
            for (BundleWire wire : w.getRequiredWires(null))
                if (!SKIP.contains(wire.getProvider().getBundle().getSymbolicName()))
                    startWithProviders(wire.getProvider().getBundle(), visited);
        startBundle(b);
    }

    static void startBundle(Bundle b) {
        // Bundle 0 is the system bundle, which fw.start already started. Fragments are skipped
        // too, because start throws for them.
        if (b.getBundleId() == 0 || b.getState() == Bundle.ACTIVE) return;
        if ((b.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) != 0) return;
        try {
            b.start();
        } catch (BundleException | RuntimeException e) {
            System.err.println("[example] could not start " + b.getSymbolicName() + ": " + e
                    + (e.getCause() != null ? "\n  cause: " + e.getCause() : ""));
            if (e.getCause() != null && Boolean.getBoolean("example.trace")) e.getCause().printStackTrace();
        }
    }

    static void deleteRecursively(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var walk = Files.walk(p)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted. The result of delete is ignored.
            walk.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    public static void dump(Framework fw) {
        for (Bundle b : fw.getBundleContext().getBundles())
            System.err.printf("[example] %3d %-12s %s %s%n", b.getBundleId(), state(b.getState()), b.getSymbolicName(), b.getVersion());
    }

    static String state(int s) {
        switch (s) {
            case Bundle.ACTIVE: return "ACTIVE";
            case Bundle.RESOLVED: return "RESOLVED";
            case Bundle.INSTALLED: return "INSTALLED";
            case Bundle.STARTING: return "STARTING";
            // Other states, such as STOPPING or UNINSTALLED, print as "state" followed by their
            // number.
            default: return "state" + s;
        }
    }

    public static synchronized void stop() throws Exception {
        if (framework == null) return;
        framework.stop();
        // The field is cleared after at most 30 s, whether or not the framework has finished
        // stopping.
        framework.waitForStop(30_000);
        framework = null;
    }
}
