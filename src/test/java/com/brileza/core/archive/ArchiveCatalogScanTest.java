/*
 * Tests ArchiveCatalog.scan, which walks source items (folders, single files and archives) and
 * groups what it finds into mailbox entries, each with a source count and a list of source paths,
 * writing one log line per source. Archives are unpacked into a temporary folder that the catalog
 * owns, so every catalog is closed after its test to remove that folder. Encrypted zips call a
 * password prompt, which can retry, give up with null, or cancel the whole scan. Fixture archives
 * are built on the fly with java.util.zip, zip4j and Commons Compress, and PST/OST samples are
 * read from a samples folder when present.
 */
package com.brileza.core.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveCatalogScanTest {

    /**
     * One minimal message with CRLF line ends: two headers, the blank line and a body. Every
     * generated mail file and archive entry holds exactly these bytes.
     */
    private static final byte[] MAIL = "From: a@b\r\nSubject: hi\r\n\r\nbody\r\n".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    Path dir;

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own catalog and
     * log, and the after-each close removes what that catalog unpacked.
     */
    private final ArchiveCatalog catalog = new ArchiveCatalog();
    private final List<String> log = new ArrayList<>();

    @AfterEach
    void close() {
        catalog.close();
    }

    @Test
    void findsEveryKindOfSourceAndGroupsThemByMailbox() throws Exception {
        // The samples folder comes from the brileza.samples system property and falls back to
        // target/samples, relative to the working directory.
        Path samples = Path.of(System.getProperty("brileza.samples", "target/samples"));
        String ost = "pstextractortest@outlook.com.ost";
        // assumeTrue turns missing samples into a skipped test rather than a failure.
        assumeTrue(Files.exists(samples.resolve("enron.pst")) && Files.exists(samples.resolve(ost)),
                "the pst/ost samples are not there");
        Path root = dir.resolve("root");
        // The same PST copied into two folders must end up as one mailbox entry with two sources.
        copy(samples.resolve("enron.pst"), root.resolve("a/enron.pst"));
        copy(samples.resolve("enron.pst"), root.resolve("b/enron.pst"));
        copy(samples.resolve(ost), root.resolve(ost));
        write(root.resolve("box.mbox"), MAIL);
        // The upper-case extension checks that mbox files are recognised whatever their case, as
        // two.EML does for eml.
        write(root.resolve("up.MBOX"), MAIL);
        write(root.resolve("letters/one.eml"), MAIL);
        write(root.resolve("letters/two.EML"), MAIL);
        // The zip helper puts a copy of MAIL under each name, and the two eml entries are expected
        // to count as one mailbox named after the archive.
        zip(root.resolve("arch/mails.zip"), "x.eml", "y.eml");
        // The 7z holds one mail at its top and one under deep/. The expected counts show these as
        // two mailboxes, deep and notes.
        try (SevenZOutputFile out = new SevenZOutputFile(root.resolve("arch/notes.7z").toFile())) {
            for (String name : List.of("n.eml", "deep/q.msg")) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(name);
                out.putArchiveEntry(entry);
                out.write(MAIL);
                out.closeArchiveEntry();
            }
        }
        // An archive inside an archive is unpacked too.
        Path inner = zip(dir.resolve("inner.zip"), "i.eml");
        // The tar.gz holds inner.zip and a loose o.eml, and is expected to yield the mailboxes
        // inner and old, with one source each.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(
                Files.newOutputStream(root.resolve("arch/old.tar.gz"))))) {
            for (Path file : List.of(inner, write(dir.resolve("o.eml"), MAIL))) {
                // This TarArchiveEntry constructor takes the entry size from the file on disk, so
                // the bytes written next must be that file's full contents.
                TarArchiveEntry entry = new TarArchiveEntry(file.toFile(), file.getFileName().toString());
                tar.putArchiveEntry(entry);
                tar.write(Files.readAllBytes(file));
                tar.closeArchiveEntry();
            }
        }
        Path loose = write(dir.resolve("loose/single.eml"), MAIL);

        List<ArchiveCatalog.ArchiveEntry> found = catalog.scan(List.of(
                new ArchiveCatalog.SourceItem(root, "Folder"),
                new ArchiveCatalog.SourceItem(loose, "File")), log::add);

        // The counts add up to 2 + 10 × 1 = 12, the number of log lines checked below.
        assertEquals(List.of("enron=2", "mails=1", "deep=1", "notes=1", "inner=1", "old=1", "box=1",
                "letters=1", "pstextractortest@outlook.com=1", "up=1", "loose=1"), counts(found));
        // Sources in a grouped entry are full path strings, with a/ before b/.
        assertEquals(List.of(root.resolve("a/enron.pst").toString(), root.resolve("b/enron.pst").toString()),
                found.get(0).sources());
        // The entry from the second source item comes last, and its only source is the file path
        // itself.
        assertEquals(loose.toString(), found.get(found.size() - 1).sources().get(0));
        assertEquals(12, log.size(), "one log line per source");
    }

    @Test
    void anEncryptedZipIsAskedForAgainUntilThePasswordFitsOrIsSkipped() throws Exception {
        Path locked = lockedZip();
        List<Boolean> retries = new ArrayList<>();
        // Answers are taken in order. The first prompt, with retry false, gets the wrong password,
        // and the second, with retry true, gets the right one.
        List<char[]> answers = new ArrayList<>(List.of("wrong".toCharArray(), "secret".toCharArray()));
        catalog.setPasswordPrompt((archive, retry) -> {
            assertEquals(locked, archive);
            retries.add(retry);
            return answers.remove(0);
        });
        List<ArchiveCatalog.ArchiveEntry> found = catalog.scan(List.of(new ArchiveCatalog.SourceItem(locked, "")), log::add);
        assertEquals(List.of("locked=1"), counts(found));
        // There are exactly two prompts, so prompting stops once the password fits.
        assertEquals(List.of(false, true), retries);

        // A separate catalog is used here. It is closed by hand because the after-each hook closes
        // only the field.
        ArchiveCatalog skipping = new ArchiveCatalog();
        retries.clear();
        skipping.setPasswordPrompt((archive, retry) -> {
            retries.add(retry);
            // Null means give up on this archive.
            return null;
        });
        assertTrue(skipping.scan(List.of(new ArchiveCatalog.SourceItem(locked, "")), log::add).isEmpty());
        // Giving up ends after the first prompt, and the archive adds no entry.
        assertEquals(List.of(false), retries);
        skipping.close();
    }

    @Test
    void cancelStopsTheScanAndItEndsNormally() throws Exception {
        Path locked = lockedZip();
        Path later = write(dir.resolve("later/box.mbox"), MAIL);
        catalog.setPasswordPrompt((archive, retry) -> {
            // Cancels from inside the prompt while the first source item is still being read.
            catalog.cancel();
            return null;
        });
        // The second item is a plain mbox folder that would otherwise give an entry.
        List<ArchiveCatalog.ArchiveEntry> found = catalog.scan(List.of(
                new ArchiveCatalog.SourceItem(locked, ""), new ArchiveCatalog.SourceItem(later.getParent(), "")), log::add);
        assertTrue(catalog.cancelled());
        // After a cancel, scan still returns a list instead of throwing.
        assertTrue(found.isEmpty(), "nothing after the cancel is read");
    }

    @Test
    void entriesThatClimbOutOfTheUnpackFolderAreLeftOutAndCloseRemovesIt() throws Exception {
        // Two entry names use parent-directory steps to point outside the unpack folder; only
        // fine.eml stays inside.
        Path slip = zip(dir.resolve("slip.zip"), "../evil.eml", "../../evil.eml", "fine.eml");
        List<ArchiveCatalog.ArchiveEntry> found = catalog.scan(List.of(new ArchiveCatalog.SourceItem(slip, "")), log::add);
        assertEquals(List.of("slip=1"), counts(found));
        // For an unpacked archive, the entry's source is the folder it was unpacked into.
        Path unpacked = Path.of(found.get(0).sources().get(0));
        assertTrue(Files.exists(unpacked.resolve("fine.eml")));
        // Walks the whole system temp folder, so an escaped file anywhere under it fails the test.
        try (Stream<Path> all = Files.walk(Path.of(System.getProperty("java.io.tmpdir")))) {
            assertEquals(0, all.filter(p -> p.endsWith("evil.eml")).count());
        }
        // The unpack folder sits in a per-catalog temp folder whose name starts with brileza-, and
        // close must delete that whole folder.
        Path temp = unpacked.getParent();
        assertTrue(temp.getFileName().toString().startsWith("brileza-"));
        catalog.close();
        assertFalse(Files.exists(temp));
    }

    private Path lockedZip() throws IOException {
        // An AES-encrypted zip with one entry, m.eml. Its password matches the second answer in
        // the retry test.
        Path locked = dir.resolve("locked.zip");
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        params.setFileNameInZip("m.eml");
        try (ZipFile zip = new ZipFile(locked.toFile(), "secret".toCharArray())) {
            zip.addStream(new ByteArrayInputStream(MAIL), params);
        }
        return locked;
    }

    private static Path zip(Path file, String... names) throws IOException {
        Files.createDirectories(file.getParent());
        // putNextEntry closes the previous entry, and closing the stream finishes the last entry
        // and writes the central directory.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(MAIL);
            }
        }
        return file;
    }

    private static Path write(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, bytes);
    }

    private static void copy(Path from, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(from, to);
    }

    private static List<String> counts(List<ArchiveCatalog.ArchiveEntry> found) {
        // Turns entries into mailbox=count strings, so whole results, order included, can be
        // compared in one assertEquals.
        return found.stream().map(e -> e.mailbox() + "=" + e.sourceCount()).toList();
    }
}
