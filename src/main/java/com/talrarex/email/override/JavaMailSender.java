package com.talrarex.email.override;

/**
 * The sender the buffered mail senders send their batches with: Spring's
 * {@link org.springframework.mail.javamail.JavaMailSender}, whose send of several messages reports
 * each refused message in {@link org.springframework.mail.MailSendException#getFailedMessages()}.
 */
public interface JavaMailSender extends org.springframework.mail.javamail.JavaMailSender {
}
