/*
 * Holds the one shared list of messages waiting to be sent; callers queueing mail add to it and
 * the flush timer drains it. Adding and reading both lock the list itself, so these steps never
 * interleave. getMessages removes and returns only messages that are due, counting an attempt on
 * each. addMessages refuses any message whose attempts are used up.
 */
package com.talrarex.email.buffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MailBuffer {
    private final static Logger logger = LoggerFactory.getLogger(MailBuffer.class);

    private static final MailBuffer instance;

    private final List<BufferedMessage> buffer;

    static {
        instance = new MailBuffer();
    }

    private MailBuffer() {
        this.buffer = new ArrayList<BufferedMessage>();
    }

    public static MailBuffer getInstance() {
        return instance;
    }

    public void addMessage(BufferedMessage message) {
        addMessages(Collections.singletonList(message));
    }

    public void addMessages(Collection<BufferedMessage> messages) {
        synchronized (buffer) {
            for (BufferedMessage msg : messages) {
                logger.info("Buffering e-mail message [{}]", msg);
                if (msg.attemptsExceed()) {
                    logger.info("Message will not be buffered due to attempt count exceeded: {}", msg);
                } else {
                    buffer.add(msg);
                }
            }
            logger.info("Buffer contains {} message(s)", buffer.size());
        }
    }

    /**
     * A message that is not yet due stays in the buffer for a later call. Removal uses equals,
     * which BufferedMessage does not override, so only the returned instances are removed.
     */
    public List<BufferedMessage> getMessages() {
        synchronized (buffer) {
            List<BufferedMessage> messages = new ArrayList<BufferedMessage>();

            if (!buffer.isEmpty()) {
                List<BufferedMessage> remove = new ArrayList<BufferedMessage>();
                for (BufferedMessage message : buffer) {
                    if (!message.shouldResendNow()) {
                        logger.info("Message not yet ready to retry attempt [{}]", message);
                        continue;
                    }

                    // Counting the attempt here, under the lock, means addMessages sees the
                    // updated count when a failed message comes back.
                    message.notifyAttempt();
                    messages.add(message);
                }
                buffer.removeAll(messages);
                buffer.removeAll(remove);
            }

            return messages;
        }
    }
}
