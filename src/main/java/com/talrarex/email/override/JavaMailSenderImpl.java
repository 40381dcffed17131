package com.talrarex.email.override;

/**
 * Spring's {@link org.springframework.mail.javamail.JavaMailSenderImpl} as the buffered senders use
 * it: given the mail session of an account, it sends a batch over one connection (reconnecting
 * when the server drops it) and keys every failed message by the message itself.
 */
public class JavaMailSenderImpl extends org.springframework.mail.javamail.JavaMailSenderImpl implements JavaMailSender {
}
