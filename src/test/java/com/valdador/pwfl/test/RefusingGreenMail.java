package com.valdador.pwfl.test;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.mail.MailAddress;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.smtp.SmtpManager;
import com.icegreen.greenmail.smtp.SmtpState;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

/**
 * A GreenMail SMTP server on a free localhost port that refuses one recipient address with 550,
 * as a real server refuses an unknown mailbox.
 */
public class RefusingGreenMail extends GreenMail {

    public RefusingGreenMail(String refusedAddress) {
        // Port 0 lets the system choose a free port. port() gives the real one once the server has
        // started.
        super(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // Replaced in the constructor, before any server starts, so SMTP uses the refusing
        // manager.
        managers = new Managers() {
            private final SmtpManager smtpManager = new SmtpManager(getImapHostManager(), getUserManager()) {
                @Override
                public String checkRecipient(SmtpState state, MailAddress rcpt) {
                    // Compared ignoring case. A null answer accepts the recipient.
                    return refusedAddress.equalsIgnoreCase(rcpt.getEmail()) ? "550 5.1.1 No such user here" : null;
                }
            };

            @Override
            public SmtpManager getSmtpManager() {
                return smtpManager;
            }
        };
    }

    public int port() {
        return getSmtp().getPort();
    }

    /**
     * The messages delivered to the address (for Bcc too, where the headers do not show it).
     */
    public List<MimeMessage> inbox(String address) throws FolderException {
        GreenMailUser user = getUserManager().getUserByEmail(address);
        // A user exists only after a first delivery, so an unknown address gives an empty list,
        // never null.
        return user == null ? new ArrayList<>() : getManagers().getImapHostManager().getInbox(user).getMessages()
                .stream().map(StoredMessage::getMimeMessage).collect(Collectors.toList());
    }

    /**
     * Waits up to ten seconds until the address has the number of messages; the messages it has.
     */
    public List<MimeMessage> awaitInbox(String address, int count) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        List<MimeMessage> messages = inbox(address);
        while (messages.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            messages = inbox(address);
        }
        return messages;
    }
}
