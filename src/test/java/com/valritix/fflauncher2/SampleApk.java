/*
 * Writes the given text files into a new temp directory, runs the aapt tool on them, and returns
 * the APK's path. manifest supplies a minimal manifest with one activity named .Main.
 */
package com.valritix.fflauncher2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Makes another package's APK with aapt, from its manifest and resource files. */
public class SampleApk {

    /** files: path under the package folder, then its text, in pairs. */
    public static String build(String pack, String... files) throws Exception {
        File dir = Files.createTempDirectory(pack).toFile();
        // Steps by two: files[i] is the relative path and files[i + 1] its content. An odd count
        // throws ArrayIndexOutOfBoundsException at the last path.
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(dir, files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        File apk = new File(dir, pack + ".apk");
        // Compiles the manifest and res folder against framework resources at a fixed path, so
        // both aapt and that file must exist on the machine. inheritIO sends aapt's output to the
        // test log.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", new File(dir, "AndroidManifest.xml").getPath(),
                "-S", new File(dir, "res").getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed for " + pack);
        return apk.getPath();
    }

    public static String manifest(String pack, String activityContent) {
        return "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pack + "\">"
                + "<application><activity android:name=\".Main\">" + activityContent + "</activity></application></manifest>";
    }
}
