/*
 * Turns the AARs that the dependency copy step left under TARGET_DIR/aar into inputs a plain Java
 * build can use. main walks aar/main in sorted order. For each AAR it unpacks the jars into
 * classes and the res/ tree into aar-res, then compiles that tree to a flat zip and adds it to one
 * aapt2 link call, which writes resources.ap_ and the R sources. aar/test only feeds test-classes.
 * The R sources are compiled in-process and the properties file is written last. Relative paths
 * resolve against the working directory, so the step must run from the project root.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step: unpacks the classes of the AARs that maven-dependency-plugin copied (Maven puts no AAR on
 * a class path), links their resources with Debian's aapt2 against framework-res.apk, compiles the R
 * classes, and writes the test_config.properties that Robolectric reads.
 * Usage: java build/Aars.java TARGET_DIR
 */
public class Aars {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path work = target.resolve("aar-res"), gen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        Files.createDirectories(work);
        Set<String> packages = new TreeSet<>();
        // Each AAR with resources appends a -R overlay to this command before it runs;
        // --auto-add-overlay lets an overlay add resources that no earlier input defines.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", target.resolve("resources.ap_").toString(),
            "-I", FRAMEWORK, "--manifest", Paths.get("src/main/AndroidManifest.xml").toAbsolutePath().toString(),
            "--java", gen.toString(), "--custom-package", "com.galnono.waterquality", "--auto-add-overlay"));
        // list gives an empty array for a missing folder, so a build with no AARs still links the
        // app's manifest alone.
        for (File aar : list(target.resolve("aar/main"))) {
            unpackClasses(aar, classes);
            String name = aar.getName().replace(".aar", "");
            Path res = work.resolve(name);
            // Only an AAR that yielded at least one res/ file is compiled and linked; the others
            // contribute classes only.
            if (extractRes(aar, res, packages)) {
                Path flat = work.resolve(name + ".zip");
                run("aapt2", "compile", "--dir", res.resolve("res").toString(), "-o", flat.toString());
                link.add("-R");
                link.add(flat.toString());
            }
        }
        for (File aar : list(target.resolve("aar/test"))) unpackClasses(aar, testClasses);
        // The app's package already gets its R through --custom-package, so it is dropped here and
        // not generated twice.
        packages.remove("com.galnono.waterquality");
        if (!packages.isEmpty()) {
            link.add("--extra-packages");
            // The other packages, sorted and unique from the TreeSet, are colon-joined: a.x and
            // b.y give a.x:b.y.
            link.add(String.join(":", packages));
        }
        run(link.toArray(new String[0]));

        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn"));
        try (var files = Files.walk(gen)) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        // The R classes are compiled into classes beside the unpacked library classes; a non-zero
        // status stops the build.
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("javac of R classes failed");

        // Written under test-classes so it sits on the test class path, pointing at the manifest
        // and the resources.ap_ linked above.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
            "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
            + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
            + "android_custom_package=com.galnono.waterquality\n");
    }

    static File[] list(Path dir) {
        // listFiles gives null for a missing folder; sorting fixes the unpack and overlay order
        // across runs.
        File[] files = dir.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** Unzips classes.jar and libs/*.jar of the AAR into the folder. */
    static void unpackClasses(File aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // classes.jar is a zip nested inside the AAR, so it is read as a stream, and
                    // Files.copy below takes only the current entry's bytes.
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            if (c.isDirectory()) continue;
                            Path p = out.resolve(c.getName()).normalize();
                            // Entries whose normalised path falls outside out, such as ../x.class,
                            // are skipped.
                            if (!p.startsWith(out)) continue;
                            Files.createDirectories(p.getParent());
                            // A class present in several jars is overwritten, so the last jar in
                            // sorted order wins.
                            Files.copy(jar, p, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /** Extracts res/ (less the android:lStar attr that API 29's framework lacks); notes the package of an AAR with a non-empty R.txt. */
    static boolean extractRes(File aar, Path out, Set<String> packages) throws IOException {
        boolean any = false;
        try (ZipFile zip = new ZipFile(aar)) {
            ZipEntry rtxt = zip.getEntry("R.txt"), manifest = zip.getEntry("AndroidManifest.xml");
            // A package is noted only with a non-empty R.txt and a manifest; the first
            // package="..." attribute is taken.
            if (rtxt != null && rtxt.getSize() != 0 && manifest != null) {
                String m = new String(zip.getInputStream(manifest).readAllBytes(), "UTF-8");
                var matcher = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                if (matcher.find()) packages.add(matcher.group(1));
            }
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                Path p = out.resolve(e.getName()).normalize();
                if (!p.startsWith(out)) continue;
                Files.createDirectories(p.getParent());
                byte[] bytes = zip.getInputStream(e).readAllBytes();
                if (e.getName().endsWith(".xml")) {
                    // Only the self-closing declaration and the whitespace before it are removed:
                    // <attr name="android:lStar" /> vanishes, while any other form stays.
                    bytes = new String(bytes, "UTF-8").replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "").getBytes("UTF-8");
                }
                Files.write(p, bytes);
                // any turns true on the first file written, so an AAR whose res/ holds only folder
                // entries returns false.
                any = true;
            }
        }
        return any;
    }

    static void run(String... cmd) throws Exception {
        // inheritIO sends the tool's output to the build console; waitFor blocks until it ends,
        // and a non-zero exit throws with the whole command.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
