/*
 * Finds the lib*.so files packed in a zip under lib/<abi>/ for the ABIs this device supports, and
 * before Android M makes sure each one can be loaded from an extracted copy. The constructor
 * indexes entries by library file name and ABI. prepareWorkaround then takes the most preferred
 * ABI present for each library and compares that entry byte by byte with the copy in the app's
 * nativeLibraryDir and with any copy in a private "lib" directory. When neither matches, it
 * extracts the entry into that private directory. applyClassLoaderPatch uses reflection to put a
 * directory first in a class loader's native library search path.
 */
package com.welletec.app;

import android.content.Context;
import android.os.Build;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibraryUnpacker {
    /**
     * Device ABIs in order of preference, most preferred first.
     */
    public final String[] supportedAbis;
    /**
     * Maps a library file name, such as libfoo.so, to a map from ABI to the zip entry holding that
     * ABI's build.
     */
    public final Map<String, Map<String, ZipEntry>> supportedLibraries;
    private final ZipFile zipFile;
    /**
     * Entry-name prefix for each ABI at the same index as supportedAbis, for example "lib/x86/".
     */
    private String[] supportedAbiApkPaths;
    private static final int bufferLength = 16 * 1024;
    /**
     * Allocated by prepareWorkaround and cleared when it finishes; unpackedLibraryEquals and
     * unpackLibrary read and copy through them.
     */
    private byte[] zipBuffer;
    private byte[] fileBuffer;

    public NativeLibraryUnpacker(ZipFile zipFile) {
        this.supportedAbis = getSupportedAbis();
        this.zipFile = zipFile;

        final int supportedAbiCount = supportedAbis.length;
        supportedAbiApkPaths = new String[supportedAbiCount];
        for (int i = 0; i < supportedAbiCount; ++i)
            supportedAbiApkPaths[i] = "lib/" + supportedAbis[i] + "/";

        supportedLibraries = new HashMap<>();

        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

        while (zipEntries.hasMoreElements()) {
            ZipEntry zipEntry = zipEntries.nextElement();
            String name = zipEntry.getName();

            // Each entry goes to the first ABI whose prefix matches, and the loop then stops, so
            // no entry is filed under two ABIs.
            for (int i = 0; i < supportedAbiCount; ++i) {
                if (name.startsWith(supportedAbiApkPaths[i])) {
                    final int libFileStart = supportedAbiApkPaths[i].length();
                    // Only files named lib*.so directly inside the ABI folder are indexed. For
                    // "lib/x86/libfoo.so", libFileStart is 8 and libName is "libfoo.so", while
                    // "lib/x86/sub/libfoo.so" fails the "lib" test at offset 8.
                    if (name.regionMatches(libFileStart, "lib", 0, 3) && name.endsWith(".so")) {
                        final String libName = name.substring(libFileStart);
                        Map<String, ZipEntry> libDefinitions = supportedLibraries.get(libName);

                        if (libDefinitions == null) {
                            libDefinitions = new HashMap<>();
                            supportedLibraries.put(libName, libDefinitions);
                        }

                        libDefinitions.put(supportedAbis[i], zipEntry);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Lollipop and later report the full ordered list. Older releases expose only a primary ABI
     * and an optional secondary one, and the secondary one is dropped when it is empty.
     */
    private static String[] getSupportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS.length > 0)
            return Build.SUPPORTED_ABIS;

        if (Build.CPU_ABI2 != null && Build.CPU_ABI2.length() != 0)
            return new String[]{Build.CPU_ABI, Build.CPU_ABI2};

        return new String[]{Build.CPU_ABI};
    }

    /**
     * Returns the ABI folder names under lib/ that hold lib*.so files but match none of the
     * device's ABIs, without duplicates and in no set order.
     */
    public String[] findUnsupportedLibraryAbis() {
        Set<String> extraAbis = new HashSet<>();
        final int supportedAbiCount = supportedAbis.length;
        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

        while (zipEntries.hasMoreElements()) {
            String name = zipEntries.nextElement().getName();
            int i;

            for (i = 0; i < supportedAbiCount; ++i)
                if (name.startsWith(supportedAbiApkPaths[i]))
                    break;

            if (i == supportedAbiCount) {
                // Searching from index 4 finds the slash that closes the ABI folder; with no such
                // slash indexOf gives -1, so nameStart is 0. For "lib/mips/libfoo.so" the slash is
                // at 8, nameStart is 9 and the ABI taken below is "mips".
                int nameStart = name.indexOf('/', 4) + 1;

                // A nameStart below 6 means there is no slash or no ABI folder name of at least
                // one character after "lib/".
                if (!name.startsWith("lib/") || nameStart < 6 || !name.regionMatches(nameStart, "lib", 0, 3) || !name.endsWith(".so"))
                    continue;

                extraAbis.add(name.substring(4, nameStart - 1));
            }
        }

        return extraAbis.toArray(new String[0]);
    }

    /**
     * Does nothing and returns null on Android M and later. Otherwise it returns the private
     * workaround directory only when at least one library must be loaded from it, and null when
     * none must.
     */
    public File prepareWorkaround(Context context) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return null;

        zipBuffer = new byte[bufferLength];
        fileBuffer = new byte[bufferLength];

        String nativeLibraryDirectoryPath = context.getApplicationInfo().nativeLibraryDir;
        // A missing or empty nativeLibraryDir counts as holding no libraries, so each library is
        // checked only against the workaround directory.
        File nativeLibraryDirectory = nativeLibraryDirectoryPath != null && nativeLibraryDirectoryPath.length() > 0 ? new File(nativeLibraryDirectoryPath) : null;
        File workaroundDirectory = context.getDir("lib", Context.MODE_PRIVATE);
        boolean workaroundDirectoryUsed = prepareWorkaroundInternal(
            workaroundDirectory,
            nativeLibraryDirectory == null ? null : nativeLibraryDirectory.listFiles(),
            workaroundDirectory == null ? null : workaroundDirectory.listFiles()
        );

        zipBuffer = null;
        fileBuffer = null;

        return workaroundDirectoryUsed ? workaroundDirectory : null;
    }

    /**
     * Reads BaseDexClassLoader's private pathList and its nativeLibraryDirectories array, then
     * swaps in a copy with directory at index 0 so it is searched before the existing entries.
     * Each call prepends again, so two calls with the same directory list it twice.
     */
    public static void applyClassLoaderPatch(BaseDexClassLoader classLoader, File directory) throws NoSuchFieldException, IllegalAccessException {
        Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
        pathListField.setAccessible(true);
        Object pathList = Objects.requireNonNull(pathListField.get(classLoader), "pathList is null");
        Field nativeLibraryDirectoriesField = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
        nativeLibraryDirectoriesField.setAccessible(true);
        File[] nativeLibraryDirectories = (File[])Objects.requireNonNull(nativeLibraryDirectoriesField.get(pathList), "nativeLibraryDirectories is null");
        File[] newValue = new File[1 + nativeLibraryDirectories.length];
        newValue[0] = directory;
        System.arraycopy(nativeLibraryDirectories, 0, newValue, 1, nativeLibraryDirectories.length);
        nativeLibraryDirectoriesField.set(pathList, newValue);
    }

    /**
     * workaroundEntries is the listing of the workaround directory, and a null listing means the
     * directory does not exist yet. Matching slots are set to null as each library is handled, so
     * only unclaimed files remain at the end. Returns true when any library is served from the
     * workaround directory, either as a matching copy already there or as a new extraction.
     */
    private boolean prepareWorkaroundInternal(File workaroundDirectory, File[] nativeDirectoryLibraries, File[] workaroundEntries) throws IOException {
        boolean workaroundDirectoryExists = workaroundEntries != null;
        final int workaroundEntryCount = workaroundEntries == null ? 0 : workaroundEntries.length;

        File failedDeletion = null;
        boolean librariesChanged = false;

        for (Map.Entry<String, Map<String, ZipEntry>> libraryEntry : supportedLibraries.entrySet()) {
            String libraryName = libraryEntry.getKey();
            Map<String, ZipEntry> libraryEntries = libraryEntry.getValue();

            // We check the supported ABI's in descending order of preference
            for (String abi : supportedAbis) {
                // The first ABI in preference order that has an entry decides the library, and the
                // break at the end of this loop body skips every less preferred ABI.
                ZipEntry zipEntry = libraryEntries.get(abi);

                if (zipEntry == null)
                    continue;

                boolean nativeIsValid = false;

                // Only a file in nativeLibraryDir with the same name and the same bytes as the
                // chosen entry counts as valid.
                if (nativeDirectoryLibraries != null) {
                    for (File nativeLibrary : nativeDirectoryLibraries) {
                        if (nativeLibrary.getName().equals(libraryName)) {
                            nativeIsValid = unpackedLibraryEquals(nativeLibrary, zipEntry);
                            break;
                        }
                    }
                }

                for (int i = 0; i < workaroundEntryCount; ++i) {
                    File ourLibrary = workaroundEntries[i];

                    if (ourLibrary == null || !ourLibrary.getName().equals(libraryName))
                        continue;

                    // Prevent searching this entry again
                    workaroundEntries[i] = null;

                    // When the system copy is valid, ours is redundant. A failed deletion is
                    // recorded only when our copy also differs from the entry, and only the first
                    // such file is kept.
                    if (nativeIsValid) {
                        // Try to delete our entry in case it's also valid and wasting storage space
                        if (!ourLibrary.delete() && !unpackedLibraryEquals(ourLibrary, zipEntry) && failedDeletion == null)
                            failedDeletion = ourLibrary;
                    }
                    else if (unpackedLibraryEquals(ourLibrary, zipEntry)) {
                        // A matching copy already in the workaround directory is reused without
                        // extracting it again. It still counts as a change because the directory
                        // must then be returned.
                        nativeIsValid = true;
                        librariesChanged = true;
                    }
                    else if (!ourLibrary.delete()) {
                        throw new RuntimeException("Failed to remove stale " + ourLibrary.getName() + " workaround file");
                    }
                }

                // Neither location holds a matching copy, so the entry is extracted into the
                // workaround directory, which is created first when its listing showed it absent.
                if (!nativeIsValid) {
                    if (!workaroundDirectoryExists) {
                        workaroundDirectory = Objects.requireNonNull(workaroundDirectory, "workaroundDirectory is null");
                        if (!workaroundDirectory.isDirectory() && !workaroundDirectory.mkdirs())
                            throw new RuntimeException("Failed to make workaround directory");

                        workaroundDirectoryExists = true;
                    }

                    unpackLibrary(new File(workaroundDirectory, libraryName), zipEntry);
                    librariesChanged = true;
                }

                break;
            }
        }

        // A mismatching leftover matters only when the directory will be returned. If that
        // directory goes to applyClassLoaderPatch, it is searched first, and the stale file would
        // shadow the valid system copy.
        if (librariesChanged && failedDeletion != null) {
            throw new RuntimeException("Failed to remove stale " + failedDeletion.getName() + " workaround file");
        }

        for (int i = 0; i < workaroundEntryCount; ++i) {
            File unusedEntry = workaroundEntries[i];

            if (unusedEntry == null)
                continue;

            // Only delete libraries here, and only fail on a failed deletion if libraries were changed
            String fileName = unusedEntry.getName();
            // Files not named lib*.so are left alone. A failed deletion is ignored when the
            // directory will not be returned.
            if (fileName.startsWith("lib") && fileName.endsWith(".so") && !unusedEntry.delete() && librariesChanged)
                throw new RuntimeException("Failed to remove excess " + fileName + " workaround file");
        }

        return librariesChanged;
    }

    /**
     * Streams both sources in 16 KiB blocks. While the zip fills whole blocks, the file must fill
     * whole blocks with equal bytes, and once the zip returns a short block the file must end at
     * exactly that length. A 20000-byte entry is one full block and then 3616 bytes, so a
     * 20001-byte file fails when its fill reaches 3617.
     */
    public boolean unpackedLibraryEquals(File unpackedLibrary, ZipEntry zipEntry) throws IOException {
        try (InputStream zipStream = zipFile.getInputStream(zipEntry);
             InputStream fileStream = new FileInputStream(unpackedLibrary)) {
            while (true) {
                int zipBufferFill = 0;

                do {
                    int result = zipStream.read(zipBuffer, zipBufferFill, bufferLength - zipBufferFill);
                    if (result < 0)
                        break;

                    zipBufferFill += result;
                } while (zipBufferFill < bufferLength);

                int fileBufferFill = 0;

                // Comparing whole arrays is exact here because both buffers are completely filled.
                if (zipBufferFill == bufferLength) {
                    do {
                        int result = fileStream.read(fileBuffer, fileBufferFill, bufferLength - fileBufferFill);
                        if (result < 0)
                            break;

                        fileBufferFill += result;
                    } while (fileBufferFill < bufferLength);

                    if (fileBufferFill < zipBufferFill)
                        return false;

                    if (!Arrays.equals(zipBuffer, fileBuffer))
                        return false;

                    continue;
                }

                // The zip entry has ended, so the file must end at the same point
                while (true) {
                    int result = fileStream.read(fileBuffer, fileBufferFill, bufferLength - fileBufferFill);
                    if (result < 0)
                        break;

                    fileBufferFill += result;
                    // Reading stops as soon as the file holds more bytes than the zip's last
                    // block, so an oversized file is never read to its end.
                    if (fileBufferFill > zipBufferFill)
                        return false;
                }

                if (fileBufferFill < zipBufferFill)
                    return false;

                for (int i = 0; i < zipBufferFill; ++i)
                    if (zipBuffer[i] != fileBuffer[i])
                        return false;

                return true;
            }
        }
    }

    /**
     * Overwrites the file with the entry's bytes, one block at a time, until the zip yields a
     * short block. For a 32768-byte entry, two full blocks are written; the third read hits end of
     * stream with a fill of 0, so nothing more is written and the loop ends.
     */
    public void unpackLibrary(File unpackedLibrary, ZipEntry zipEntry) throws IOException {
        try (InputStream zipStream = zipFile.getInputStream(zipEntry);
             OutputStream fileStream = new FileOutputStream(unpackedLibrary)) {
            while (true) {
                int zipBufferFill = 0;

                do {
                    int result = zipStream.read(zipBuffer, zipBufferFill, bufferLength - zipBufferFill);
                    if (result < 0)
                        break;

                    zipBufferFill += result;
                } while (zipBufferFill < bufferLength);

                if (zipBufferFill > 0)
                    fileStream.write(zipBuffer, 0, zipBufferFill);

                if (zipBufferFill < bufferLength)
                    break;
            }
        }
    }
}
