/*
 * Tests MailWriter, which copies the mail of one source (an eml folder, an mbox file, a PST or an
 * MSG file) into an output folder under archive/<year>/ or archive/undated/. Each file is named
 * from the message's local date stamp and its cleaned subject. writeSource returns false when the
 * run stops at the cap, and the writer keeps totals across calls: file count, source and archive
 * bytes, and written paths. An index file in each output folder records one key per message so
 * later runs skip mail already written. PST and MSG messages become MIME and are parsed back with
 * Jakarta Mail to check subject, date, Message-ID and attachments.
 */
package com.brileza.core.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailWriterTest {

    /**
     * Optional sample files; the tests that need them are skipped when they are absent.
     */
    private static final Path SAMPLES = Path.of(System.getProperty("brileza.samples", "target/samples"));

    @TempDir
    Path tmp;

    private static MailWriter writer(int cap) {
        // Both line consumers drop their input and the boolean supplier always answers false. A
        // cap of 0 sets no limit, as the full run in the cap test writes all three messages.
        return new MailWriter(line -> { }, line -> { }, () -> false, cap);
    }

    private static Path eml(Path dir, String file, String headers) throws IOException {
        Files.createDirectories(dir);
        // Headers, a blank line and a short body make a complete message.
        return Files.writeString(dir.resolve(file), headers + "\n\nbody\n");
    }

    /** The local stamp a mail sent at this UTC time gets, with its year folder. */
    private static String stamp(String utc) {
        // The stamp follows the machine's default zone, so the expected names match wherever the
        // test runs. In UTC, 2019-03-05T10:20:30Z gives 2019/2019-03-05_10-20-30.
        ZonedDateTime local = Instant.parse(utc).atZone(ZoneId.systemDefault());
        return local.getYear() + "/" + DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").format(local);
    }

    /** The archived files of out, relative to its archive folder, sorted. */
    private static List<String> archived(Path out) throws IOException {
        Path archive = out.resolve("archive");
        if (!Files.isDirectory(archive)) {
            // No archive folder means nothing was written.
            return List.of();
        }
        try (Stream<Path> files = Files.walk(archive)) {
            return files.filter(Files::isRegularFile)
                    .map(p -> archive.relativize(p).toString().replace('\\', '/')).sorted().toList();
        }
    }

    private static MimeMessage parse(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            return new MimeMessage(MimeConverter.SESSION, in);
        }
    }

    @Test
    void emlFolderLandsInYearAndUndatedFoldersUnderSafeNames() throws Exception {
        Path src = tmp.resolve("src");
        Path a = eml(src, "a.eml", "Subject: Hello\nDate: Tue, 5 Mar 2019 10:20:30 +0000\nMessage-ID: <a@x>");
        eml(src, "b.EML", "Subject: Hello\nDate: Tue, 5 Mar 2019 10:20:30 +0000\nMessage-ID: <b@x>");
        // The expected name drops or collapses the colon, quotes, angle brackets, slash,
        // backslash, bar, star, question mark, repeated spaces and trailing dots. With no Date,
        // the mail goes to undated.
        eml(src, "c.eml", "Subject: Re: \"Plan\" <draft> a/b\\c|d*e?   now...\nMessage-ID: <c@x>");
        eml(src, "d.eml", "X-Note: neither subject nor date");
        // The 100-character subject is cut to 60 characters in the file name.
        eml(src, "e.eml", "Subject: " + "x".repeat(100) + "\nDate: Mon, 6 Jul 2020 09:20:30 +0000");
        // Not mail, so it must be neither counted nor written.
        Files.writeString(src.resolve("notes.txt"), "not mail");
        Path out = tmp.resolve("out");
        MailWriter writer = writer(0);

        assertTrue(writer.writeSource(src, out));

        String hello = stamp("2019-03-05T10:20:30Z") + " Hello";
        String longOne = stamp("2020-07-06T09:20:30Z") + " " + "x".repeat(60) + ".eml";
        // a and b share subject and date, so one name gets a (2) suffix; it sorts first because a
        // space sorts before a dot. d, with neither subject nor date, becomes no subject.
        assertEquals(List.of(hello + " (2).eml", hello + ".eml", longOne,
                "undated/Re Plan draft abcde now.eml", "undated/no subject.eml"), archived(out));
        // An eml file is written byte for byte.
        assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(out.resolve("archive/" + hello + ".eml")));
        long mailBytes = 0;
        for (String name : List.of("a.eml", "b.EML", "c.eml", "d.eml", "e.eml")) {
            mailBytes += Files.size(src.resolve(name));
        }
        assertEquals(5, writer.fileCount());
        assertEquals(mailBytes, writer.sourceBytes());
        // Archive bytes equal source bytes because the five eml files are copied unchanged;
        // notes.txt counts in neither total.
        assertEquals(mailBytes, writer.archiveBytes());
        assertEquals(List.of(out), writer.writtenPaths());
    }

    @Test
    void mboxSplitsOnFromLinesAndUnquotesBodyFromLines() throws Exception {
        String headers = "Subject: One\nDate: Tue, 5 Mar 2019 10:20:30 +0000\nMessage-ID: <m1@x>\n\n";
        String second = "Subject: Two\nMessage-ID: <m2@x>\n\nbody\n";
        // Each From line starts a new message. The quoted lines in the first body test unquoting.
        Path mbox = Files.writeString(tmp.resolve("Inbox.mbox"), "From a@x Tue Mar  5 10:20:30 2019\n" + headers
                + ">From the start\n>>From deeper\n> From a reply\n\n"
                + "From b@x Wed Mar  6 10:20:30 2019\n" + second);
        Path out = tmp.resolve("out");

        assertTrue(writer(0).writeSource(mbox, out));

        assertEquals(List.of(stamp("2019-03-05T10:20:30Z") + " One.eml", "undated/Two.eml"), archived(out));
        // One > is removed from the >From and >>From lines, while a line with a space after >
        // stays as it is. The From separator and the blank line before the next separator are not
        // kept.
        assertEquals(headers + "From the start\n>From deeper\n> From a reply\n",
                Files.readString(out.resolve("archive/" + archived(out).get(0))));
        // The last message is kept exactly, including its trailing newline.
        assertEquals(second, Files.readString(out.resolve("archive/undated/Two.eml")));
    }

    @Test
    void indexSkipsKnownMailSoASecondRunAddsOnlyNewMail() throws Exception {
        Path src = tmp.resolve("src");
        eml(src, "a.eml", "Subject: A\nMessage-ID: <a@x>");
        eml(src, "b.eml", "Subject: B");
        Path mbox = Files.writeString(tmp.resolve("box.mbox"), "From x\nSubject: C\nMessage-ID: <c@x>\n\nc\n");
        Path out = tmp.resolve("out");
        Path empty = Files.createDirectories(tmp.resolve("empty"));
        MailWriter first = writer(0);
        first.writeSource(src, out);
        first.writeSource(mbox, out);
        // Even a source with no mail leaves an index in its output folder.
        first.writeSource(empty, tmp.resolve("other"));

        assertTrue(Files.exists(tmp.resolve("other/.brileza-index")));
        List<String> keys = Files.readAllLines(out.resolve(".brileza-index"));
        // Three keys: the two Message-IDs and, for b.eml, which has none, a sha256 hash of 64 hex
        // digits.
        assertEquals(3, keys.size());
        assertTrue(keys.containsAll(List.of("<a@x>", "<c@x>")));
        assertTrue(keys.stream().anyMatch(k -> k.matches("sha256:[0-9a-f]{64}")));

        eml(src, "d.eml", "Subject: D\nMessage-ID: <d@x>");
        MailWriter second = writer(0);
        // Returns true even though only d.eml is new.
        assertTrue(second.writeSource(src, out));
        assertTrue(second.writeSource(mbox, out));
        // Only d.eml is written; the mbox's message and the older eml files are skipped.
        assertEquals(1, second.fileCount());
        assertEquals(List.of("undated/A.eml", "undated/B.eml", "undated/C.eml", "undated/D.eml"), archived(out));

        MailWriter third = writer(0);
        third.writeSource(src, out);
        assertEquals(0, third.fileCount());
        // writtenPaths lists only output folders that received a file.
        assertEquals(List.of(), third.writtenPaths());
    }

    @Test
    void capStopsTheRunWhenOneMoreMessageWaits() throws Exception {
        Path single = eml(tmp, "a.eml", "Subject: A\nMessage-ID: <a@x>");
        Path src = tmp.resolve("src");
        eml(src, "b.eml", "Subject: B\nMessage-ID: <b@x>");
        eml(src, "c.eml", "Subject: C\nMessage-ID: <c@x>");

        // With cap 2, a and then b reach the cap, and c still waiting makes the second call return
        // false.
        MailWriter trial = writer(2);
        assertTrue(trial.writeSource(single, tmp.resolve("trial")));
        assertFalse(trial.writeSource(src, tmp.resolve("trial")));
        assertTrue(trial.capReached());
        assertEquals(List.of("undated/A.eml", "undated/B.eml"), archived(tmp.resolve("trial")));

        // Cap 0 writes all three messages.
        MailWriter full = writer(0);
        assertTrue(full.writeSource(single, tmp.resolve("full")));
        assertTrue(full.writeSource(src, tmp.resolve("full")));
        assertFalse(full.capReached());
        assertEquals(3, full.fileCount());
    }

    /** The attachments of a written message by file name. */
    private static List<Part> attachments(MimeMessage message) throws Exception {
        List<Part> parts = new ArrayList<>();
        // Only the top-level parts of a multipart body are examined; a non-multipart message
        // yields an empty list.
        if (message.getContent() instanceof Multipart multipart) {
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart part = multipart.getBodyPart(i);
                // The disposition is compared ignoring case, and parts without one are skipped.
                if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    @Test
    void pstMailBecomesMimeWithSubjectDateAndAttachments() throws Exception {
        Path pst = SAMPLES.resolve("enron.pst");
        assumeTrue(Files.exists(pst), "sample enron.pst missing");
        Path out = tmp.resolve("out");
        MailWriter writer = writer(0);

        assertTrue(writer.writeSource(pst, out));

        List<String> files = archived(out);
        // The sample holds 71 messages and the same number of files is on disk, so no message
        // overwrote another.
        assertEquals(71, writer.fileCount());
        assertEquals(writer.fileCount(), files.size());
        String name = files.stream().filter(f -> f.endsWith(" New OBA's.eml")).findFirst().orElseThrow();
        MimeMessage message = parse(out.resolve("archive/" + name));
        assertEquals("New OBA's", message.getSubject());
        assertNotNull(message.getSentDate());
        assertEquals("<I2OY5JK033YULHIIZG14FWPGKODJHROVB@zlsvr22>", message.getMessageID());
        Part doc = attachments(message).get(0);
        assertEquals("OBA_27602_Citizens.doc", doc.getFileName());
        byte[] data = doc.getInputStream().readAllBytes();
        // A fixed byte count plus the leading bytes checked next show the binary attachment came
        // through the MIME round trip intact.
        assertEquals(53760, data.length);
        assertEquals(0xD0CF11E0, ByteBuffer.wrap(data).getInt()); // an OLE2 (Word) file
    }

    @Test
    void msgFileKeepsSubjectDateAndAttachment() throws Exception {
        Path msg = SAMPLES.resolve("test.msg");
        assumeTrue(Files.exists(msg), "sample test.msg missing");
        Path out = tmp.resolve("out");

        assertTrue(writer(0).writeSource(msg, out));

        List<String> files = archived(out);
        // One message, named from its local time stamp and its subject.
        assertEquals(List.of(stamp("2018-03-23T16:06:29Z") + " asdf.eml"), files);
        MimeMessage message = parse(out.resolve("archive/" + files.get(0)));
        assertEquals("asdf", message.getSubject());
        assertEquals("<000001d3c2c0$e7ca4aa0$b75edfe0$@freiraum.xyz>", message.getMessageID());
        List<Part> parts = attachments(message);
        assertEquals(1, parts.size());
        // Only the fixed ending of the attachment name is checked.
        assertTrue(parts.get(0).getFileName().endsWith("-F53DB3E37548.jpg"));
        assertTrue(parts.get(0).isMimeType("image/jpeg"));
        assertEquals(122784, parts.get(0).getInputStream().readAllBytes().length);
    }
}
