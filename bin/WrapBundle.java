import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Merges plain jars into one OSGi bundle that exports all their packages, for the console runtime
 * (bin/console): java bin/WrapBundle.java OUT.jar SYMBOLIC-NAME VERSION IN.jar[@PACKAGE-VERSION]...
 * The packages of an input are exported at its @PACKAGE-VERSION, else at VERSION; the bundle
 * imports whatever it needs dynamically.
 */
public class WrapBundle {

    public static void main(String[] args) throws IOException {
        Map<String, String> exports = new TreeMap<>();
        Set<String> written = new HashSet<>();
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(args[0]))) {
            for (int i = 3; i < args.length; i++) {
                String[] jarAndVersion = args[i].split("@");
                String version = (jarAndVersion.length > 1) ? jarAndVersion[1] : args[2];
                try (JarFile in = new JarFile(jarAndVersion[0])) {
                    for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements(); ) {
                        JarEntry entry = e.nextElement();
                        String name = entry.getName();
                        if (entry.isDirectory() || name.startsWith("META-INF/") && (name.equals("META-INF/MANIFEST.MF")
                                || name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA"))) continue;
                        if (!written.add(name)) continue;
                        out.putNextEntry(new JarEntry(name));
                        in.getInputStream(entry).transferTo(out);
                        if (!name.startsWith("META-INF/") && name.contains("/")) {
                            exports.putIfAbsent(name.substring(0, name.lastIndexOf('/')).replace('/', '.'), version);
                        }
                    }
                }
            }
            StringBuilder exportPackage = new StringBuilder();
            for (Map.Entry<String, String> e : exports.entrySet()) {
                if (exportPackage.length() > 0) exportPackage.append(',');
                exportPackage.append(e.getKey()).append(";version=\"").append(e.getValue()).append('"');
            }
            main.putValue("Bundle-ManifestVersion", "2");
            main.putValue("Bundle-SymbolicName", args[1]);
            main.putValue("Bundle-Version", args[2]);
            main.putValue("Export-Package", exportPackage.toString());
            main.putValue("DynamicImport-Package", "*");
            out.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
            manifest.write(out);
        }
    }
}
