package com.valdador.pwfl.administration.email;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;
import lombok.ToString;

/**
 * An e-mail to send: recipients, subject, and the content given directly or read from a template
 * file or stream, in which each {@code @name@} is replaced by the parameter of that name (in the
 * subject too); optionally HTML, with attachments and with the process context for the audit.
 */
@Getter
@Builder
@ToString
public class EmailMessage {

    @Singular
    private final List<String> recipients;
    @Singular
    private final List<String> copyRecipients;
    @Singular
    private final List<String> hiddenCopyRecipients;
    private final String subject;
    private final String content;
    /** Template file, read as UTF-8; takes priority over the stream and the content. */
    private final File template;
    /** Template stream, read as UTF-8; takes priority over the content. */
    private final InputStream templateInputStream;
    @Singular
    private final Map<String, String> params;
    /**
     * Lombok names the getter isHtml() and the builder method isHtml(boolean).
     */
    private final boolean isHtml;
    /** A test message is always sent at once, never buffered. */
    private final boolean test;
    /**
     * Null when the mail has no process or task context.
     */
    private final EmailInfo emailInfo;
    @Singular
    private final List<EmailAttachment> attachments;
}
