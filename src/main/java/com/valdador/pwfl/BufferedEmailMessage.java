/*
 * Tracks one buffered email together with its retry state: how many attempts were made, when the
 * last one happened, and the limits on both. shouldResendNow decides whether a send is due.
 * notifyAttempt is the only method here, apart from the setters, that advances the counter and the
 * timestamp, so the check depends on it being called after each try.
 */
package com.valdador.pwfl;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "mimeMessageWrapper",
        "maxAttempts",
        "resentTime",
        "attempt",
        "lastAttemptTime"
})))
public class BufferedEmailMessage {

    @Getter
    @Setter
    private MimeMessageWrapper mimeMessageWrapper;

    @Getter
    private final int maxAttempts;

    @Getter
    private final long resentTime;

    @Getter
    @Setter
    private int attempt;

    @Getter
    @Setter
    private long lastAttemptTime;

    // Leaves attempt and lastAttemptTime at 0, so the first shouldResendNow call returns true.
    public BufferedEmailMessage(MimeMessageWrapper mimeMessageWrapper, int maxAttempts, long resentTime) {
        this.mimeMessageWrapper = mimeMessageWrapper;
        this.maxAttempts = maxAttempts;
        this.resentTime = resentTime;
    }

    // A fresh message (attempt 0) is due at once, whatever the limits. After that, with resentTime
    // 60000 and a last attempt at time t, it is due only once the clock passes t+60000 ms, and
    // only while attempt is below maxAttempts.
    public boolean shouldResendNow() {
        if (this.attempt == 0) {
            return true;
        }

        long now = System.currentTimeMillis();
        return this.attempt < this.maxAttempts && this.lastAttemptTime + this.resentTime < now;
    }

    public void notifyAttempt() {
        this.lastAttemptTime = System.currentTimeMillis();
        this.attempt += 1;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Message: ( ").append(this.mimeMessageWrapper).append(" )");
        builder.append(", attempt: ").append(this.attempt);
        builder.append(", max attempts: ").append(this.maxAttempts);
        return builder.toString();
    }
}
