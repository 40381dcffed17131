/*
 * Wraps one queued MimeMessage with its retry state and optional process and activity identifiers
 * used for auditing. attempt counts the tries and lastAttemptTime records the latest one.
 * MailBuffer calls shouldResendNow to pick due messages and notifyAttempt when it hands one out.
 * attemptsExceed decides whether a failed message is buffered again. The to, from and subject
 * readers swallow mail errors and feed the log text built by toString.
 */
package com.talrarex.email.buffer;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;

class BufferedMessage {

    private final MimeMessage message;

    private final int maxAttempts;

    /**
     * Minimum wait in milliseconds between tries, compared against System.currentTimeMillis.
     */
    private final long resentTime;

    /**
     * Number of tries handed out so far; zero means the message was never tried.
     */
    private int attempt;

    private long lastAttemptTime;
    
    private String processDefId;
    
    private String processInstanceId;
    
    private String processInstanceName;

    private String activityId;
    
    private String activityInstanceId;

    /**
     * Each failed check throws IllegalArgumentException, so a zero limit or delay from
     * configuration stops the message from being created.
     */
    public BufferedMessage(MimeMessage message, int maxAttempts, long resentTime) {
        Assert.notNull(message);
        Assert.isTrue(maxAttempts > 0);
        Assert.isTrue(resentTime > 0);

        this.message = message;
        this.maxAttempts = maxAttempts;
        this.resentTime = resentTime;
    }

    /**
     * A new message is always due. After that it is due only while tries remain and strictly more
     * than resentTime has passed; a last try at 1000 with resentTime 60000 becomes due after
     * 61000.
     */
    public boolean shouldResendNow() {
        long now = System.currentTimeMillis();
        if (attempt == 0) {
            return true;
        } else {
            return attempt < maxAttempts && lastAttemptTime + resentTime < now;
        }
    }

    /**
     * True when one more try would pass the limit; with maxAttempts 3 it is false at attempt 2 and
     * true at attempt 3.
     */
    public boolean attemptsExceed() {
        return attempt + 1 > maxAttempts;
    }

    /**
     * Records a try by stamping the time and counting it; once the limit is reached it throws
     * instead of counting.
     */
    public void notifyAttempt() {
        if (attemptsExceed()) {
            throw new IllegalStateException("Max attempts [" + maxAttempts + "] limit reached");
        } else {
            lastAttemptTime = System.currentTimeMillis();
            attempt++;
        }
    }

    public MimeMessage getMessage() {
        return message;
    }

    public int getAttempt() {
        return attempt;
    }

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getProcessInstanceName() {
		return processInstanceName;
	}

	public void setProcessInstanceName(String processInstanceName) {
		this.processInstanceName = processInstanceName;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getActivityInstanceId() {
		return activityInstanceId;
	}

	public void setActivityInstanceId(String activityInstanceId) {
		this.activityInstanceId = activityInstanceId;
	}

	/**
	 * On a mail error this yields an empty string rather than failing, so toString can be used in
	 * log messages.
	 */
	public String getTo() {
		try {
	        String[] to = addresessAsString(message.getRecipients(MimeMessage.RecipientType.TO));
	        return StringUtils.join(to, ", ");
        } catch (javax.mail.MessagingException e) {
        }
        return "";
    }

    public String getFrom() {
        try {
            String[] to = addresessAsString(message.getFrom());
            return StringUtils.join(to, ", ");
        } catch (javax.mail.MessagingException e) {
        }
        return "";
    }

    public String getSubject() {
        try {
            return message.getSubject();
        } catch (javax.mail.MessagingException e) {
        }
        return "";
    }

    private String[] addresessAsString(Address[] addresses) {
        // JavaMail returns null when the header is absent
        if (addresses == null) {
            return new String[0];
        }
        String[] to = new String[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            to[i] = addresses[i].toString();
        }
        return to;
    }

    /**
     * A message without To or From headers prints, for example, as BufferedMessage[attempt 1 of
     * 3](to: , from: , subject: Report).
     */
    @Override
    public String toString() {
        StringBuilder toString = new StringBuilder(getClass().getSimpleName());

        toString.append("[attempt ");
        toString.append(this.attempt);
        toString.append(" of ");
        toString.append(this.maxAttempts);
        toString.append("]");

        toString.append("(");
        toString.append("to: ");
        toString.append(getTo());
        toString.append(", from: ");
        toString.append(getFrom());
        toString.append(", subject: ");
        toString.append(getSubject());
        toString.append(")");

        return toString.toString();
    }

}
