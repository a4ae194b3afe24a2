/*
 * Tests NativeLibraryUnpacker on a small APK that setUp writes into a temporary folder, while the
 * device reports arm64-v8a and armeabi-v7a. One test checks how library entries are indexed by
 * name and ABI, and which ABIs count as unsupported. The other runs prepareWorkaround several
 * times on one context: off by default, then at SDK 22 it unpacks a missing library, leaves an
 * identical file untouched and rewrites a changed one.
 */
package com.welletec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeLibraryUnpackerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Longer than one 16 KiB compare block.
    private final byte[] game64 = new byte[40000];
    private final byte[] extra32 = "extra".getBytes();
    private ZipFile apk;

    @Before
    public void setUp() throws Exception {
        // The supported ABIs are set before any unpacker is built, because indexing keeps only
        // these ABIs and drops x86's libother.so.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        // Every byte is 7, so the later test can change a single byte to 8 and create a difference
        // deep inside the file.
        Arrays.fill(game64, (byte) 7);
        File file = folder.newFile("app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "lib/arm64-v8a/libgame.so", game64);
            put(zip, "lib/armeabi-v7a/libgame.so", "game32".getBytes());
            put(zip, "lib/armeabi-v7a/libextra.so", extra32);
            // These non-.so entries under lib/ must be ignored: readme.txt is not indexed, and
            // mips, which holds only notes.txt, is not reported.
            put(zip, "lib/armeabi-v7a/readme.txt", extra32);
            put(zip, "lib/x86/libother.so", extra32);
            put(zip, "lib/mips/notes.txt", extra32);
            put(zip, "assets/studio.png", extra32);
        }
        apk = new ZipFile(file);
    }

    @Test
    public void indexesLibrariesPerSupportedAbi() {
        NativeLibraryUnpacker unpacker = new NativeLibraryUnpacker(apk);

        // Two names are indexed, libgame.so with both ABIs and libextra.so with armeabi-v7a only.
        assertEquals(2, unpacker.supportedLibraries.size());
        assertEquals(2, unpacker.supportedLibraries.get("libgame.so").size());
        assertEquals("lib/armeabi-v7a/libextra.so", unpacker.supportedLibraries.get("libextra.so").get("armeabi-v7a").getName());
        // x86 holds a library but is not a device ABI, so it is the only one reported.
        assertArrayEquals(new String[]{"x86"}, unpacker.findUnsupportedLibraryAbis());
    }

    @Test
    public void workaroundUnpacksMissingReusesIdenticalAndReplacesChangedLibraries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(new NativeLibraryUnpacker(apk).prepareWorkaround(context));

        // From SDK 22 on, the workaround is expected to unpack libraries into the app's private
        // lib directory.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        File installed = folder.newFolder("installed");
        Files.write(new File(installed, "libextra.so").toPath(), extra32);
        // libextra.so is already in the installed native library directory, so the unpacker must
        // not keep its own copy of it.
        context.getApplicationInfo().nativeLibraryDir = installed.getPath();

        // The directory is seeded with a stale library, a duplicate of an installed one and a file
        // that is not a library.
        File ours = context.getDir("lib", Context.MODE_PRIVATE);
        Files.write(new File(ours, "libold.so").toPath(), extra32);
        Files.write(new File(ours, "libextra.so").toPath(), extra32);
        Files.write(new File(ours, "notes.txt").toPath(), extra32);

        File directory = new NativeLibraryUnpacker(apk).prepareWorkaround(context);
        assertEquals(ours, directory);
        // Excess and installed libraries leave our directory; other files stay.
        assertFalse(new File(directory, "libold.so").exists());
        assertTrue(new File(directory, "notes.txt").exists());
        File game = new File(directory, "libgame.so");
        // The arm64-v8a bytes arrive, not "game32", so the first ABI in the supported list wins.
        assertArrayEquals(game64, Files.readAllBytes(game.toPath()));
        assertFalse(new File(directory, "libextra.so").exists());

        // An odd timestamp shows whether the next run rewrites the file; identical contents must
        // leave it as it is.
        game.setLastModified(1000000);
        assertEquals(directory, new NativeLibraryUnpacker(apk).prepareWorkaround(context));
        assertEquals(1000000, game.lastModified());

        byte[] changed = game64.clone();
        // Index 30000 lies in the second 16 KiB block (16384 to 32767), so a check that read only
        // the first block would miss the change.
        changed[30000] = 8;
        Files.write(game.toPath(), changed);
        assertEquals(directory, new NativeLibraryUnpacker(apk).prepareWorkaround(context));
        assertArrayEquals(game64, Files.readAllBytes(game.toPath()));
    }

    private static void put(ZipOutputStream zip, String name, byte[] content) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }
}
