// Build step run by Maven (exec-maven-plugin) in generate-sources; it does what the Android Gradle
// plugin would: unpacks the AARs copied to target/aar/{main,test} (classes into target/classes or
// target/test-classes), compiles the app's and the libraries' resources with Debian's aapt into
// target/app.ap_ plus the libraries' R.java, and writes Robolectric's test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Everything runs from main in one pass. Unpacking each AAR adds its resource folder to the aapt
 * command being built, so the -S order is the app's res first, then the main AARs in sorted file
 * name order. After aapt, the generated R sources are adjusted and the Robolectric config is
 * written.
 */
public class AndroidPrep {
    /**
     * Given to aapt with -I, so that android: references in the manifest and resources resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is the project root holding src/main, and args[1] is the build output folder.
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path resRoot = target.resolve("aar-res"), gen = target.resolve("generated-sources/r");
        Files.createDirectories(target.resolve("tmp"));
        Files.createDirectories(gen);
        // -f overwrites the output, -m writes R.java under package folders in the -J folder, and
        // --auto-add-overlay lets later -S folders add resources that earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        // Main AARs are handled before test ones; a kind without a folder is skipped.
        for (String kind : List.of("main", "test")) {
            Path dir = target.resolve("aar").resolve(kind);
            if (!Files.isDirectory(dir)) continue;
            List<Path> aars = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.aar")) { ds.forEach(aars::add); }
            // Sorting keeps the -S order stable, and with it which AAR's class wins when two hold
            // the same file, since later copies replace earlier ones.
            Collections.sort(aars);
            for (Path aar : aars) {
                Path out = kind.equals("main") ? classes : testClasses;
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path res = resRoot.resolve(name);
                String pkg = unpack(aar, out, res);
                // Only main AARs' resources are compiled; test AARs' res and R.txt are extracted
                // but never passed to aapt.
                if (kind.equals("main") && Files.isDirectory(res.resolve("res"))) {
                    cmd.add("-S");
                    cmd.add(res.resolve("res").toString());
                }
                Path rtxt = res.resolve("R.txt");
                // An R class is generated only for a main AAR that declares a package and has a
                // non-empty R.txt, and each package at most once.
                if (kind.equals("main") && pkg != null && Files.exists(rtxt) && Files.size(rtxt) > 0
                        && !packages.contains(pkg)) packages.add(pkg);
            }
        }
        // --extra-packages takes the packages joined by ':', for example
        // "androidx.core:androidx.activity", and aapt writes an R.java for each one with the same
        // ids as the app's.
        cmd.addAll(List.of("-J", gen.toString(), "--extra-packages", String.join(":", packages),
                "-F", target.resolve("app.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit from aapt stops the step before any R file is touched.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's own R is src/main/java/com/zalvilin/app/R.java.
        Files.deleteIfExists(gen.resolve("com/zalvilin/app/R.java"));
        patchCoreR(gen.resolve("androidx/core/R.java"));
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Robolectric reads this file from the test classpath to find the manifest, the compiled
        // resources and the app's package.
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("app.ap_") + "\n"
                + "android_custom_package=com.zalvilin.app\n");
    }

    /** Extracts classes.jar and libs/*.jar into out, res/ and R.txt into res; returns the AAR's package. */
    static String unpack(Path aar, Path out, Path res) throws IOException {
        // pkg stays null when the AAR has no manifest or its manifest has no package attribute;
        // main then generates no R for that AAR.
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Every code jar of an AAR is unpacked into the same output folder as its classes.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unjar(in, out); }
                } else if (n.startsWith("res/") || n.equals("R.txt")) {
                    Path f = res.resolve(n);
                    Files.createDirectories(f.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only XML files under res/values are rewritten; all other resources are
                    // copied as they are.
                    if (n.startsWith("res/values") && n.endsWith(".xml")) data = fixValues(data);
                    Files.write(f, data);
                } else if (n.equals("AndroidManifest.xml")) {
                    // Takes the first package="..." attribute in the manifest text.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                }
            }
        }
        return pkg;
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Every jar carries a META-INF/MANIFEST.MF, so these are not copied into the shared
            // output folder.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path f = out.resolve(e.getName());
            Files.createDirectories(f.getParent());
            // ZipInputStream reads only the current entry here, so each file gets exactly its own
            // bytes.
            Files.copy(zin, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Debian's aapt knows neither aapt2's short id form nor API 31's android:lStar. */
    static byte[] fixValues(byte[] data) {
        // For example, <id name="x"/> becomes <item type="id" name="x"/>, and a whole line holding
        // <attr name="android:lStar"/> is removed, together with its line break.
        String s = new String(data, StandardCharsets.UTF_8)
                .replaceAll("<id name=", "<item type=\"id\" name=")
                .replaceAll("[ \t]*<attr name=\"android:lStar\"\\s*/>\\r?\\n?", "");
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** core's code reads ColorStateListItem_android_lStar, dropped above: give it lStar's index. */
    static void patchCoreR(Path r) throws IOException {
        // Does nothing if the file is missing, already has the field from an earlier run, or has
        // no ColorStateListItem_lStar.
        if (!Files.exists(r)) return;
        String s = Files.readString(r);
        if (s.contains("ColorStateListItem_android_lStar")) return;
        // Group 1 keeps the optional final so that the new field matches the old one. For example,
        // "public static final int ColorStateListItem_lStar = 3;" gets "public static final int
        // ColorStateListItem_android_lStar = 3;" on the next line.
        Matcher m = Pattern.compile("public static (final )?int ColorStateListItem_lStar\\s*=\\s*(\\d+);").matcher(s);
        if (!m.find()) return;
        s = s.substring(0, m.end()) + "\n        public static " + (m.group(1) == null ? "" : m.group(1))
                + "int ColorStateListItem_android_lStar = " + m.group(2) + ";" + s.substring(m.end());
        Files.writeString(r, s);
    }
}
