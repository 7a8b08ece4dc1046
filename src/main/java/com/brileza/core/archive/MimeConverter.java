/*
 * Turns Outlook items into standalone MIME message bytes: fromPst reads a java-libpst PSTMessage
 * and fromMsg reads a .msg file through Apache POI. Both collect sender, To and Cc recipients,
 * subject, date, Message-ID, bodies and attachments into a Mail record, which cleans its fields.
 * build then turns that record into a MimeMessage and serialises it. The output is kept stable
 * from run to run: boundaries are fixed and no Date or Message-ID is invented. MailWriter parses
 * the bytes again with the same SESSION to get the index key.
 */
package com.brileza.core.archive;

import com.pff.PSTAttachment;
import com.pff.PSTMessage;
import com.pff.PSTRecipient;
import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.util.ByteArrayDataSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.datatypes.MAPIProperty;
import org.apache.poi.hsmf.datatypes.PropertyValue;
import org.apache.poi.hsmf.datatypes.RecipientChunks;
import org.apache.poi.hsmf.datatypes.StringChunk;

/** Turns Outlook messages (PST/OST items, .msg files) into the bytes of a MIME message. */
final class MimeConverter {

    /**
     * Built from empty Properties, so it holds no mail server settings; it is used only to build
     * and parse messages in memory.
     */
    static final Session SESSION = Session.getInstance(new Properties());

    /** What the archive keeps of a message; to holds the To addresses, cc the Cc ones. */
    private record Mail(Address from, List<Address> to, List<Address> cc, String subject, Date date,
                        String id, String text, String html, List<MimeBodyPart> files) {
        /**
         * Cleaning happens here, so both converters get the same result. text and html become ""
         * rather than null, which lets body call isBlank on them without a null check.
         */
        Mail {
            subject = clean(subject);
            id = clean(id);
            text = text == null ? "" : text.replace("\0", "");
            html = html == null ? "" : html.replace("\0", "");
        }
    }

    private MimeConverter() {
    }

    static byte[] fromPst(PSTMessage m) throws Exception {
        // The client submit time is preferred and the delivery time is the fallback; when both are
        // null the message is archived as undated.
        Mail mail = new Mail(address(m.getSenderEmailAddress(), m.getSenderName()), new ArrayList<>(),
                new ArrayList<>(), m.getSubject(),
                m.getClientSubmitTime() != null ? m.getClientSubmitTime() : m.getMessageDeliveryTime(),
                m.getInternetMessageId(), m.getBody(), m.getBodyHTML(), new ArrayList<>());
        for (int i = 0; i < m.getNumberOfRecipients(); i++) {
            PSTRecipient r = m.getRecipient(i);
            String smtp = r.getSmtpAddress();
            // The SMTP address wins when it is present; otherwise getEmailAddress is used. address
            // returns null when both are blank, and that recipient is then dropped.
            Address a = address(blank(smtp) ? r.getEmailAddress() : smtp, r.getDisplayName());
            // Only To and Cc recipients are kept; any other recipient type falls through both
            // branches and is ignored.
            if (a != null && r.getRecipientType() == PSTRecipient.MAPI_TO) {
                mail.to().add(a);
            } else if (a != null && r.getRecipientType() == PSTRecipient.MAPI_CC) {
                mail.cc().add(a);
            }
        }
        for (int i = 0; i < m.getNumberOfAttachments(); i++) {
            PSTAttachment a = m.getAttachment(i);
            // An attachment with no stream is skipped, and try-with-resources closes each stream
            // that was opened. The long file name is preferred over the short one.
            try (InputStream in = a.getFileInputStream()) {
                if (in != null) {
                    String name = blank(a.getLongFilename()) ? a.getFilename() : a.getLongFilename();
                    mail.files().add(attachment(name, a.getMimeTag(), in.readAllBytes()));
                }
            }
        }
        return build(mail);
    }

    static byte[] fromMsg(Path file) throws Exception {
        try (MAPIMessage m = new MAPIMessage(file.toFile())) {
            m.setReturnNullOnMissingChunk(true); // most chunks are optional: missing reads as null
            Calendar date = m.getMessageDate();
            Mail mail = new Mail(address(value(m.getMainChunks().getEmailFromChunk()), m.getDisplayFrom()),
                    new ArrayList<>(), new ArrayList<>(), m.getSubject(), date == null ? null : date.getTime(),
                    value(m.getMainChunks().getMessageId()), m.getTextBody(), m.getHtmlBody(), new ArrayList<>());
            for (RecipientChunks r : m.getRecipientDetailsChunks()) {
                List<PropertyValue> type = r.getProperties().get(MAPIProperty.RECIPIENT_TYPE);
                Address a = address(r.getRecipientEmailAddress(), r.getRecipientName());
                if (a != null) { // recipient type 2 is Cc, 1 To
                    // A missing or empty type, or any value other than 2, counts as To; for
                    // example, type 3 lands in To here, while fromPst would drop that recipient.
                    boolean cc = type != null && !type.isEmpty()
                            && Integer.valueOf(2).equals(type.get(0).getValue());
                    (cc ? mail.cc() : mail.to()).add(a);
                }
            }
            for (AttachmentChunks a : m.getAttachmentFiles()) {
                // An attachment with no attach data chunk is skipped, so only attachments that
                // carry bytes are written.
                if (a.getAttachData() != null) {
                    String name = value(a.getAttachLongFileName());
                    mail.files().add(attachment(blank(name) ? value(a.getAttachFileName()) : name,
                            value(a.getAttachMimeTag()), a.getAttachData().getValue()));
                }
            }
            return build(mail);
        }
    }

    private static byte[] build(Mail mail) throws MessagingException, IOException {
        // writeTo saves the message and calls updateHeaders, which is where the mail library adds
        // its own Date and Message-ID headers; the override runs after super so it can remove or
        // replace them.
        MimeMessage message = new MimeMessage(SESSION) {
            @Override
            protected void updateHeaders() throws MessagingException {
                super.updateHeaders();
                // no made-up Message-ID or Date: an undated mail stays undated, and a mail without
                // Message-ID keeps the same bytes, so its index key, on every run
                if (mail.date() == null) {
                    removeHeader("Date");
                }
                if (blank(mail.id())) {
                    removeHeader("Message-ID");
                } else {
                    // Setting the header after super.updateHeaders puts the mail's own Message-ID
                    // in place of the generated one.
                    setHeader("Message-ID", mail.id());
                }
            }
        };
        if (mail.from() != null) {
            message.setFrom(mail.from());
        }
        message.setRecipients(RecipientType.TO, mail.to().toArray(Address[]::new));
        message.setRecipients(RecipientType.CC, mail.cc().toArray(Address[]::new));
        if (!blank(mail.subject())) {
            message.setSubject(mail.subject(), "UTF-8");
        }
        message.setSentDate(mail.date());
        // Without attachments the body fills the whole message. With attachments it becomes the
        // first part of multipart/mixed, and the attachments follow in the order they were
        // collected.
        if (mail.files().isEmpty()) {
            body(message, mail.text(), mail.html());
        } else {
            MimeMultipart mixed = multipart("mixed");
            MimeBodyPart text = new MimeBodyPart();
            body(text, mail.text(), mail.html());
            mixed.addBodyPart(text);
            for (MimeBodyPart part : mail.files()) {
                mixed.addBodyPart(part);
            }
            message.setContent(mixed);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }

    private static MimeBodyPart attachment(String name, String type, byte[] data) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        type = clean(type);
        name = clean(name);
        // A blank MIME tag falls back to application/octet-stream.
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data,
                blank(type) ? "application/octet-stream" : type)));
        part.setDisposition(Part.ATTACHMENT);
        if (!blank(name)) {
            part.setFileName(name);
        }
        return part;
    }

    /** Plain text, HTML, or both as multipart/alternative. */
    private static void body(MimePart part, String text, String html) throws MessagingException {
        // When only one body has content, that body is used alone. HTML blank with text "hi" gives
        // text/plain "hi"; text blank with HTML content gives text/html; both blank gives an empty
        // text/plain body.
        if (html.isBlank() || text.isBlank()) {
            part.setText(html.isBlank() ? text : html, "UTF-8", html.isBlank() ? "plain" : "html");
            return;
        }
        // Plain text is added before HTML.
        MimeMultipart alternative = multipart("alternative");
        for (String[] body : new String[][] {{text, "plain"}, {html, "html"}}) {
            MimeBodyPart p = new MimeBodyPart();
            p.setText(body[0], "UTF-8", body[1]);
            alternative.addBodyPart(p);
        }
        part.setContent(alternative);
    }

    /**
     * A multipart with a fixed boundary, so the same mail always converts to the same bytes: a
     * mail without Message-ID is indexed by the hash of its bytes, which must not change per run.
     */
    private static MimeMultipart multipart(String subtype) {
        return new MimeMultipart(subtype) {
            {
                // The boundary comes from the subtype, so a mixed multipart and an alternative
                // nested inside it get the different boundaries "=_BrileZa_mixed" and
                // "=_BrileZa_alternative". The initializer sets the inherited contentType field
                // before any part is added.
                contentType = "multipart/" + subtype + "; boundary=\"=_BrileZa_" + subtype + "\"";
            }
        };
    }

    /** The address with its name, or null when the address is unknown. */
    private static Address address(String address, String name) throws IOException {
        address = clean(address);
        name = clean(name);
        // The three-argument InternetAddress constructor can throw UnsupportedEncodingException,
        // an IOException, which is why this method declares IOException.
        return blank(address) ? null : new InternetAddress(address, blank(name) ? null : name, "UTF-8");
    }

    /** Without control characters and outer spaces: PST values often end in a NUL or spaces. */
    private static String clean(String s) {
        // \p{Cntrl} also removes tabs and line breaks. For example, "Re: plan\0 " becomes "Re:
        // plan".
        return s == null ? null : s.replaceAll("\\p{Cntrl}", "").strip();
    }

    private static String value(StringChunk chunk) {
        // With setReturnNullOnMissingChunk set, a missing chunk arrives here as null and reads as
        // null rather than failing.
        return chunk == null ? null : chunk.getValue();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
