import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

/**
 * Merges plain jars and class folders into one OSGi bundle that exports all their packages, for
 * the console runtime (bin/console):
 *   java [-Dactivator=CLASS] bin/WrapBundle.java OUT.jar SYMBOLIC-NAME VERSION IN[@PACKAGE-VERSION]...
 * The packages of an input are exported at its @PACKAGE-VERSION, else at VERSION; the bundle
 * imports whatever it needs dynamically. The first input holding an entry wins.
 */
public class WrapBundle {

    /**
     * A TreeMap, so Export-Package lists the packages in sorted order.
     */
    private final Map<String, String> exports = new TreeMap<>();
    private final Set<String> written = new HashSet<>();
    private final JarOutputStream out;

    private WrapBundle(JarOutputStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(args[0]))) {
            WrapBundle bundle = new WrapBundle(out);
            // Arguments 0 to 2 are OUT.jar, SYMBOLIC-NAME and VERSION; the inputs start at index
            // 3.
            for (int i = 3; i < args.length; i++) {
                String[] inputAndVersion = args[i].split("@");
                String version = (inputAndVersion.length > 1) ? inputAndVersion[1] : args[2];
                Path input = Paths.get(inputAndVersion[0]);
                if (Files.isDirectory(input)) {
                    // Sorting gives each run the same entry order for the same folder.
                    List<Path> files = Files.walk(input).filter(Files::isRegularFile).sorted().collect(Collectors.toList());
                    for (Path file : files) {
                        try (InputStream content = Files.newInputStream(file)) {
                            // Names are made relative to the folder and use '/' as the separator,
                            // as jar entry names need, also on Windows.
                            bundle.add(input.relativize(file).toString().replace('\\', '/'), content, version);
                        }
                    }
                } else {
                    try (JarFile jar = new JarFile(input.toFile())) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            JarEntry entry = e.nextElement();
                            // Only file entries are copied; a jar's directory entries are skipped
                            // like those of a folder.
                            if (!entry.isDirectory()) bundle.add(entry.getName(), jar.getInputStream(entry), version);
                        }
                    }
                }
            }
            bundle.writeManifest(args[1], args[2]);
        }
    }

    /** Copies one entry, leaving out manifests, signatures and entries already written. */
    private void add(String name, InputStream content, String version) throws IOException {
        // The inputs' own manifests and signature files are dropped: the bundle gets its own
        // manifest, and signatures over an input would not cover the merged content.
        if (name.startsWith("META-INF/") && (name.equals("META-INF/MANIFEST.MF")
                || name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA"))) return;
        // The first input holding a name wins; later entries of that name are skipped unread.
        if (!written.add(name)) return;
        out.putNextEntry(new JarEntry(name));
        content.transferTo(out);
        // "a/b/C.class" gives package "a.b"; an entry at the root gives "".
        String pkg = name.contains("/") ? name.substring(0, name.lastIndexOf('/')).replace('/', '.') : "";
        // Only dot-separated word names count, so "" and folders such as META-INF are not
        // exported; putIfAbsent keeps the version of the first input with a file in that package.
        if (pkg.matches("\\w+(\\.\\w+)*")) exports.putIfAbsent(pkg, version);
    }

    private void writeManifest(String symbolicName, String version) throws IOException {
        StringBuilder exportPackage = new StringBuilder();
        for (Map.Entry<String, String> e : exports.entrySet()) {
            if (exportPackage.length() > 0) exportPackage.append(',');
            exportPackage.append(e.getKey()).append(";version=\"").append(e.getValue()).append('"');
        }
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", symbolicName);
        main.putValue("Bundle-Version", version);
        main.putValue("Export-Package", exportPackage.toString());
        // Packages the bundle uses are resolved when first loaded, so no Import-Package has to be
        // worked out.
        main.putValue("DynamicImport-Package", "*");
        // Without -Dactivator the bundle has no activator.
        if (System.getProperty("activator") != null) main.putValue("Bundle-Activator", System.getProperty("activator"));
        out.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
        manifest.write(out);
    }
}
