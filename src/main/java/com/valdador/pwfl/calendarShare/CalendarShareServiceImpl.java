/*
 * Exposes calendar shares as DTOs, converting between CalendarShareDto and CalendarShareTable and
 * leaving storage to the DAO. The class is transactional, so the duplicate check and the save in
 * addCalendarShare run in one transaction. Conversion trims the ids and turns the group flag
 * between a Boolean and its stored text.
 */
package com.valdador.pwfl.calendarShare;

import com.talrarex.database.CalendarShareTable;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CalendarShareServiceImpl implements CalendarShareService {

    @Autowired
    private CalendarShareDao calendarShareDao;
    @Autowired
    private MessageHelperBean messageHelper;

    @Override
    public List<CalendarShareDto> getCalendarSharesForOwner(String ownerId) {
        return calendarShareDao.getCalendarSharesForOwner(ownerId).stream()
                .map(this::fromEntity)
                .collect(Collectors.toList());
    }

    @Override
    public Optional<CalendarShareDto> getCalendarShare(Long shareId) {
        CalendarShareTable calendarShareTable = calendarShareDao.get(shareId);
        // A null from the DAO means no row has that id, and it becomes an empty Optional.
        return calendarShareTable != null ? Optional.of(fromEntity(calendarShareTable)) : Optional.empty();
    }

    @Override
    public void deleteCalendarShare(Long id) {
        CalendarShareTable calendarShareTable = calendarShareDao.get(id);
        // An unknown id fails with a localized ServiceException instead of reaching delete with
        // null.
        if (calendarShareTable == null) {
            throw new ServiceException(messageHelper.getMessage("Udostepnienie_kalendarza_o_podanym_id_nie_istnieje"));
        }
        calendarShareDao.delete(calendarShareTable);
    }

    @Override
    public Long addCalendarShare(CalendarShareDto calendarShareDto) {
        // The DTO is converted first so that the duplicate check compares the trimmed values that
        // would be stored.
        CalendarShareTable calendarShare = toEntity(calendarShareDto);
        if (calendarShareDao.shareAlreadyExists(calendarShare)) {
            throw new ServiceException(messageHelper.getMessage("Powiazanie_juz_istnieje"));
        }
        return calendarShareDao.save(calendarShare);
    }

    /**
     * Tworzy dto z encji
     */
    private CalendarShareDto fromEntity(CalendarShareTable calendarShareTable) {
        // The stored flag is text. After trimming, Boolean.valueOf gives true only for "true" in
        // any letter case, so any other value, such as "yes", maps to false.
        return CalendarShareDto.builder()
                .id(calendarShareTable.getId())
                .shareResourceId(calendarShareTable.getShareUserId().trim())
                .ownerId(calendarShareTable.getOwnerId().trim())
                .isGroup(Boolean.valueOf(calendarShareTable.getIsGroup().trim()))
                .build();
    }

    /**
     * Tworzy encję z dto
     */
    private CalendarShareTable toEntity(CalendarShareDto dto) {
        // shareResourceId and ownerId must be non-null, since both are trimmed. String.valueOf
        // writes "true", "false", or "null" for a null flag, and fromEntity reads "null" back as
        // false.
        return CalendarShareTable.builder()
                .id(dto.getId())
                .shareUserId(dto.getShareResourceId().trim())
                .ownerId(dto.getOwnerId().trim())
                .isGroup(String.valueOf(dto.getIsGroup()).trim())
                .build();
    }
}
