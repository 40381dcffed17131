/*
 * Bundles a javax.mail MimeMessage with the email configuration it is sent under, optional extra
 * info, a test flag and a list of attachments, and renders them as a one-line description for
 * logs. Lombok generates the accessors, a builder, and no-argument and all-argument constructors.
 * The all-argument constructor carries ConstructorProperties, so bean tooling can bind its
 * parameters to the fields by name.
 */
package com.valdador.pwfl;

import com.valdador.pwfl.administration.email.EmailAttachment;
import com.valdador.pwfl.administration.email.EmailInfo;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa pomocnicza pozwalająca spiąc obiekt {@link MimeMessage}
 * z dodatkowymi informacjami służącymi do obsługi plusowej funkcjonalności.
 */
@Getter
@Setter
@NoArgsConstructor
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "message",
        "emailConfiguration",
        "emailInfo",
        "test",
        "attachments"
})))
public class MimeMessageWrapper {

    private static final Logger log = LoggerFactory.getLogger(MimeMessageWrapper.class);

    private MimeMessage message;
    private EmailConfiguration emailConfiguration;
    private EmailInfo emailInfo;
    private boolean test;
    private List<EmailAttachment> attachments;

    // Expects message and emailConfiguration to be non-null, since both are read without checks.
    // emailInfo is optional and is appended only when present.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("From: ").append(Stream.of(this.message.getFrom()).map(Address::toString).collect(Collectors.toList()));
            builder.append(", Subject: ").append(this.message.getSubject());
            builder.append(", Recipients: ").append(this.getRecipients(Message.RecipientType.TO));
            builder.append(", Copy recipients: ").append(this.getRecipients(Message.RecipientType.CC));
            builder.append(", Hidden copy recipients: ").append(this.getRecipients(Message.RecipientType.BCC));
            builder.append(", Konfiguracja email: ( nazwa: ").append(this.emailConfiguration.getName());
            builder.append(", id: ").append(this.emailConfiguration.getId());
            builder.append(" )");

            if (this.emailInfo != null) {
                builder.append(", Additional info: ");
                builder.append(this.emailInfo);
            }
        } catch (MessagingException e) {
            log.error("Błąd podczas tworzenia opisu wiadomości", e);
        }
        return builder.toString();
    }

    // Maps the addresses of one recipient type to strings, reading the header twice: once for the
    // null check and once for the mapping.
    public List<String> getRecipients(Message.RecipientType recipientType) throws MessagingException {
        // MimeMessage.getRecipients returns null rather than an empty array when the header is
        // absent. An empty list is returned instead, so toString prints [] for that type.
        if (this.message.getRecipients(recipientType) == null) {
            return new ArrayList<>();
        }

        return Stream.of(this.message.getRecipients(recipientType)).map(Address::toString).collect(Collectors.toList());
    }
}
