/*
 * Exercises the calendar share service against a started test context: it adds a user share and a
 * group share for one random owner, checks that a trimmed duplicate is refused with a Polish
 * message, reads the shares back, and deletes one. The test deletes each share it created in a
 * finally block, so a failed assertion leaves no rows behind.
 */
package com.valdador.pwfl.calendarShare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;

class CalendarShareServiceTest {

    @Test
    void sharesOwnersCalendarWithUserAndGroupOnce() throws Exception {
        TestContext.start();
        CalendarShareService service = SpringContext.getBean(CalendarShareService.class);
        String owner = "owner-" + UUID.randomUUID();
        // The service's messages are localized, so the Polish locale makes the exception texts
        // below comparable to fixed Polish strings.
        LocaleContextHolder.setLocale(new Locale("pl"));
        // These start as null so that the finally block deletes only the shares that were actually
        // created.
        Long userShare = null;
        Long groupShare = null;
        try {
            userShare = service.addCalendarShare(share(owner, "team", false));
            // the same id as a group is another share
            groupShare = service.addCalendarShare(share(owner, "team", true));

            // ids are trimmed, so this is the user share again
            ServiceException twice = assertThrows(ServiceException.class,
                    () -> service.addCalendarShare(share(" " + owner, "team ", false)));
            // With the Polish locale set, a duplicate owner/resource/group triple is reported with
            // this message.
            assertEquals("Powi\u0105zanie ju\u017c istnieje", twice.getMessage());

            List<CalendarShareDto> shares = service.getCalendarSharesForOwner(owner);
            // Only the user share and the group share exist, because the duplicate was refused.
            assertEquals(2, shares.size());
            CalendarShareDto user = service.getCalendarShare(userShare).get();
            assertEquals(owner, user.getOwnerId());
            assertEquals("team", user.getShareResourceId());
            assertFalse(user.getIsGroup());
            assertTrue(service.getCalendarShare(groupShare).get().getIsGroup());

            service.deleteCalendarShare(userShare);
            assertFalse(service.getCalendarShare(userShare).isPresent());
            assertEquals(1, service.getCalendarSharesForOwner(owner).size());
            Long deleted = userShare;
            // This is cleared before the second delete, so the finally block does not try to
            // delete the removed id and throw again.
            userShare = null;
            ServiceException unknown = assertThrows(ServiceException.class, () -> service.deleteCalendarShare(deleted));
            // Deleting an id that no longer exists fails with a localized message rather than
            // silently doing nothing.
            assertEquals("Udost\u0119pnienie kalendarza o podanym id nie istnieje", unknown.getMessage());
        } finally {
            // The locale is reset first, so cleanup and later tests run without the Polish locale.
            LocaleContextHolder.resetLocaleContext();
            for (Long id : new Long[]{userShare, groupShare}) {
                if (id != null) {
                    service.deleteCalendarShare(id);
                }
            }
        }
    }

    /**
     * Builds a share DTO with only the owner, the resource id and the group flag set.
     */
    private static CalendarShareDto share(String owner, String resource, boolean group) {
        return CalendarShareDto.builder().ownerId(owner).shareResourceId(resource).isGroup(group).build();
    }
}
