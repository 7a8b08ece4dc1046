package com.brileza.core.archive;

import com.brileza.core.i18n.Translations;
import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.exception.UnsupportedRarV5Exception;
import java.io.BufferedInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

/** Unpacks one compressed archive into a folder of its own, never writing outside it. */
final class Unpacker {

    /** The archive is encrypted and no password, or a wrong one, was given. */
    static final class PasswordNeeded extends IOException {
    }

    // Longest first, so old.tar.gz is a tar in gzip rather than a single gzipped file.
    private static final List<String> SUFFIXES = List.of(".tar.gz", ".tar.bz2", ".tar.xz", ".tgz",
            ".tbz2", ".txz", ".tar", ".zip", ".7z", ".rar", ".gz", ".bz2", ".xz");

    private final Path into;
    private final BooleanSupplier cancelled;
    private final Consumer<String> log;

    Unpacker(Path into, BooleanSupplier cancelled, Consumer<String> log) {
        this.into = into.toAbsolutePath().normalize();
        this.cancelled = cancelled;
        this.log = log;
    }

    /** The archive suffix of a file name, in lower case, or null for a file that is no archive. */
    static String suffix(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return SUFFIXES.stream().filter(lower::endsWith).findFirst().orElse(null);
    }

    /** The name without its archive suffix: old.tar.gz gives old. */
    static String baseName(String name) {
        return name.substring(0, name.length() - suffix(name).length());
    }

    /** Throws PasswordNeeded to be called again with a password; UnsupportedRarV5Exception for RAR5. */
    void unpack(Path archive, char[] password) throws Exception {
        String name = archive.getFileName().toString();
        String suffix = suffix(name);
        switch (suffix) {
            case ".zip" -> zip(archive, password);
            case ".7z" -> sevenZ(archive, password);
            case ".rar" -> rar(archive, password);
            default -> {
                try (InputStream raw = new BufferedInputStream(Files.newInputStream(archive));
                     InputStream in = decompress(suffix, raw)) {
                    if (suffix.startsWith(".t")) {
                        tar(in);
                    } else {
                        copy(in, baseName(name));
                    }
                }
            }
        }
    }

    private static InputStream decompress(String suffix, InputStream in) throws IOException {
        // Concatenated streams are read to the end, as gzip -d would.
        if (suffix.endsWith("gz")) {
            return new GzipCompressorInputStream(in, true);
        }
        if (suffix.endsWith("bz2")) {
            return new BZip2CompressorInputStream(in, true);
        }
        return suffix.endsWith("xz") ? new XZCompressorInputStream(in, true) : in;
    }

    private void tar(InputStream in) throws IOException {
        TarArchiveInputStream tar = new TarArchiveInputStream(in);
        for (TarArchiveEntry e; (e = tar.getNextEntry()) != null && !cancelled.getAsBoolean(); ) {
            // Links and devices are left out: a link could point anywhere on the disk.
            if (e.isFile()) {
                copy(tar, e.getName());
            }
        }
    }

    private void zip(Path archive, char[] password) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile(), password)) {
            if (password == null && zip.isEncrypted()) {
                throw new PasswordNeeded();
            }
            for (FileHeader h : zip.getFileHeaders()) {
                if (cancelled.getAsBoolean()) {
                    return;
                }
                if (!h.isDirectory()) {
                    try (InputStream in = zip.getInputStream(h)) {
                        copy(in, h.getFileName());
                    }
                }
            }
        } catch (ZipException e) {
            // ZipCrypto's one-byte check lets some wrong passwords through; the CRC then fails.
            if (password != null && (e.getType() == ZipException.Type.WRONG_PASSWORD
                    || e.getType() == ZipException.Type.CHECKSUM_MISMATCH)) {
                throw new PasswordNeeded();
            }
            throw e;
        }
    }

    private void sevenZ(Path archive, char[] password) throws IOException {
        try (SevenZFile z = SevenZFile.builder().setPath(archive).setPassword(password).get()) {
            for (SevenZArchiveEntry e; (e = z.getNextEntry()) != null && !cancelled.getAsBoolean(); ) {
                if (!e.isDirectory() && !e.isAntiItem() && e.hasStream()) {
                    copy(z.getInputStream(e), e.getName());
                }
            }
        } catch (PasswordRequiredException e) {
            throw new PasswordNeeded();
        } catch (IOException e) {
            // 7z cannot tell a wrong password from damage: the decrypted data just fails to unpack.
            if (password != null && !cancelled.getAsBoolean()) {
                throw new PasswordNeeded();
            }
            throw e;
        }
    }

    private void rar(Path archive, char[] password) throws Exception {
        try (Archive rar = new Archive(archive.toFile(), password == null ? null : new String(password))) {
            // With encrypted headers a wrong password leaves junrar with no files at all.
            if (rar.isPasswordProtected() && (password == null || rar.getFileHeaders().isEmpty())) {
                throw new PasswordNeeded();
            }
            for (com.github.junrar.rarfile.FileHeader h : rar.getFileHeaders()) {
                if (cancelled.getAsBoolean()) {
                    return;
                }
                Path to = h.isDirectory() ? null : target(h.getFileName());
                if (to != null) {
                    try (OutputStream out = output(to)) {
                        rar.extractFile(h, out);
                    }
                }
            }
        } catch (RarException e) {
            // A wrong password shows as a CRC error or broken data.
            if (e instanceof UnsupportedRarV5Exception || password == null || cancelled.getAsBoolean()) {
                throw e;
            }
            throw new PasswordNeeded();
        }
    }

    private void copy(InputStream in, String name) throws IOException {
        Path to = target(name);
        if (to != null) {
            try (OutputStream out = output(to)) {
                in.transferTo(out);
            }
        }
    }

    /** Where an entry goes, or null when its name would land outside this archive's folder. */
    private Path target(String name) {
        try {
            // Names made on Windows use backslashes; they are separators there too.
            Path to = into.resolve(name.replace('\\', '/')).normalize();
            if (to.startsWith(into) && !to.equals(into)) {
                return to;
            }
        } catch (InvalidPathException | NullPointerException e) {
            // an entry without a usable name is left out like an unsafe one
        }
        log.accept(Translations.text("archive.unsafe", name));
        return null;
    }

    // Cancel is checked on every block written, so one huge entry does not hold up a cancel.
    private OutputStream output(Path to) throws IOException {
        Files.createDirectories(to.getParent());
        return new FilterOutputStream(Files.newOutputStream(to)) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (cancelled.getAsBoolean()) {
                    throw new InterruptedIOException();
                }
                out.write(b, off, len);
            }
        };
    }
}
