package com.talrarex.database.notifications;

import lombok.Getter;
import lombok.Setter;

/**
 * A notification definition: when it fires (conditionType create, start, end or deadline; for a
 * deadline conditionVal is the number of days), the mail subject and template file, and whether
 * the performer gets it and weekends or holidays and days off are left out of the deadline.
 * The processes and activities it applies to are NotificationProcActTable rows, its recipients
 * NotificationRecipientTable rows.
 */
@Getter
@Setter
public class NotificationDefTable {

    private Long id;
    private String name;
    private String conditionType;
    /**
     * Kept as text even for a deadline, where it holds a number of days such as "3".
     */
    private String conditionVal;
    private String subject;
    private String templatePath;
    /**
     * Boxed, so each of these flags can be null as well as true or false.
     */
    private Boolean recipientPerformer;
    private Boolean dontSendOnWeekends;
    private Boolean dontSendOnHolidaysAndDaysOff;
}
