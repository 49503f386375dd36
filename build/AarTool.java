// Build step run by exec-maven-plugin (java build/AarTool.java) from the project folder: unpacks the
// AARs that maven-dependency-plugin copied to target/aars, puts their classes on Maven's class paths,
// links the app's and the libraries' resources with Debian's aapt, writes each library package's R
// class, checks the app's own R.java against aapt's ids and writes Robolectric's test config.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * TARGET is made absolute once, but the manifest, res and R.java paths stay relative to the
 * working folder, which the aapt process also inherits from ProcessBuilder.
 */
public class AarTool {
    static final Path TARGET = Paths.get("target").toAbsolutePath();
    /**
     * Used in three places: to find aapt's generated app R.java to delete, to find the R.java kept
     * under src/main/java, and as the custom package in the test config.
     */
    static final String APP_PACKAGE = "com.valmevia.guido.and";

    /**
     * The order matters. AARs are unpacked and patched before aapt reads their res folders, and
     * checkAppR reads the R.txt written by that same aapt run.
     */
    public static void main(String[] args) throws Exception {
        Path unpacked = TARGET.resolve("aar-unpacked");
        Set<String> mainAars = new TreeSet<>(list(TARGET.resolve("aars/main")));
        // The app's res comes first, and each main AAR's res follows in name order; the list
        // becomes aapt's -S arguments in this order.
        List<String> resDirs = new ArrayList<>(List.of("src/main/res"));
        // The TreeSet drops repeated package names and sorts them before they are joined with ':'
        // for --extra-packages.
        Set<String> packages = new TreeSet<>();
        // The loop walks the AARs in aars/test in sorted name order. mainAars only decides which
        // folder each AAR is read from and which class folder it feeds.
        for (String aar : new TreeSet<>(list(TARGET.resolve("aars/test")))) {
            boolean main = mainAars.contains(aar);
            Path dir = unpacked.resolve(aar);
            // Each AAR unpacks to aar-unpacked/<name>, and unzip overwrites files left from an
            // earlier run.
            unzip(TARGET.resolve(main ? "aars/main" : "aars/test").resolve(aar), dir);
            // Main AAR classes land in target/classes and test-only ones in target/test-classes,
            // so each reaches the matching Maven class path.
            Path classes = TARGET.resolve(main ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (var libs = Files.list(dir.resolve("libs"))) { libs.forEach(jars::add); }
            }
            // The existence check covers an AAR that has no classes.jar. Every file in libs/ is
            // expanded as a zip.
            for (Path jar : jars) if (Files.exists(jar)) unzip(jar, classes);
            // Test-only AARs add classes only: their resources are not linked and their packages
            // get no R class.
            if (!main) continue;
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                patchResources(res);
                resDirs.add(res.toString());
            }
            // Files.readString throws if the manifest is missing. A manifest without a package
            // attribute just adds no extra package.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) packages.add(m.group(1));
        }
        Path gen = TARGET.resolve("generated-sources/r");
        // Clearing the folder keeps R classes from an earlier run with other libraries out of the
        // generated sources.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m with -J writes one R.java per package folder under gen. --output-text-symbols writes
        // R.txt into TARGET for checkAppR. --extra-packages gives each library package an R with
        // the same ids.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", TARGET.resolve("resources.ap_").toString(), "-m", "-J", gen.toString(),
                "--output-text-symbols", TARGET.toString(), "--extra-packages", String.join(":", packages)));
        for (String res : resDirs) { cmd.add("-S"); cmd.add(res); }
        // inheritIO sends aapt's output to the build log, and waitFor blocks until aapt exits.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's R is the first commit's R.java; aapt's copy of it is dropped after the check.
        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // Files.delete throws if aapt wrote no app R.java. The library R classes stay in gen.
        Files.delete(appR);
        checkAppR(TARGET.resolve("R.txt"));
        // Written under test-classes so the file is on the test class path as
        // com/android/tools/test_config.properties; absolute paths keep it independent of the
        // tests' working folder.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + TARGET.resolve("resources.ap_")
                + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * Returns bare file names ending in .aar, not paths. A missing folder makes Files.list throw.
     */
    static List<String> list(Path dir) throws IOException {
        try (var files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).toList();
        }
    }

    /**
     * normalize plus startsWith skips entries that would land outside into; for example "../x"
     * resolves above into and is dropped. MANIFEST.MF is skipped so one jar's manifest does not
     * overwrite another's in a class folder.
     */
    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = into.resolve(e.getName()).normalize();
                if (!out.startsWith(into) || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Parent folders are created because a zip may list files without their folder
                // entries.
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // aapt 10 reads neither <id name="x"/> in values nor the API 31 attribute android:lStar.
    static void patchResources(Path res) throws IOException {
        // The parent-name check covers qualified folders such as values-night. For example, <id
        // name="a"/> becomes <item type="id" name="a"/>, the <id name="a"></id> form is rewritten
        // the same way, and the lStar declaration is removed. Only changed files are rewritten.
        try (var files = Files.walk(res)) {
            for (Path xml : files.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).toList()) {
                String text = Files.readString(xml);
                String patched = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                if (!patched.equals(text)) Files.writeString(xml, patched);
            }
        }
    }

    /**
     * An R.txt line such as "int string app_name 0x7f0b0001" becomes the key string.app_name with
     * value 2131427329; Long.decode accepts the 0x form. "int[]" styleable lines fail the parts[0]
     * test.
     */
    static void checkAppR(Path rTxt) throws IOException {
        Map<String, Long> linked = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] parts = line.split(" ");
            if (parts.length == 4 && parts[0].equals("int")) linked.put(parts[1] + "." + parts[2], Long.decode(parts[3]));
        }
        String type = null;
        // Only decimal field values are checked, because \d+ followed by ";" does not match a 0x
        // literal. A field missing from R.txt compares against null and fails with "null in aapt's
        // R.txt". type holds the last class line seen.
        Pattern cls = Pattern.compile("class (\\w+) \\{"), field = Pattern.compile("int (\\w+) = (\\d+);");
        for (String line : Files.readAllLines(Paths.get("src/main/java", APP_PACKAGE.replace('.', '/'), "R.java"))) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            if (c.find()) type = c.group(1);
            if (f.find() && !Long.valueOf(f.group(2)).equals(linked.get(type + "." + f.group(1))))
                throw new IllegalStateException("R." + type + "." + f.group(1) + " is " + f.group(2)
                        + " in R.java but " + linked.get(type + "." + f.group(1)) + " in aapt's R.txt");
        }
    }

    /**
     * Reverse order puts each file before its parent folder, so every folder is already empty when
     * it is deleted.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var files = Files.walk(dir)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
