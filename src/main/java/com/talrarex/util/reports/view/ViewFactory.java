package com.talrarex.util.reports.view;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * Klasa implementująca wzorzec metody wytwórczej
 */
public class ViewFactory {

    /**
     * Stwórz widok raportu
     * @param viewInfo - "info o widoku" - może to być zapytanie SQL lub identyfikator widoku
     */
    public View make(String user, String viewInfo) throws SQLException, ViewDoesNotExistException {
        long vid;
        try {
            // A numeric viewInfo is looked up as a stored view id. Anything else, null included,
            // makes parseLong throw NumberFormatException, which the generic catch below treats as
            // SQL text.
            vid = Long.parseLong(viewInfo);
            DBManagement dbm = new DBManagement();
            UserSearchViewTable usvt = dbm.getUserSearchView(viewInfo);
            if (usvt != null) {
                // Any source other than "SQLQuery", compared ignoring case, gives a search view.
                if (!usvt.getSource().equalsIgnoreCase("SQLQuery")) {
                    return new _SearchView(vid, user);
                } else {
                    String sql = usvt.getValues();
                    return new _SQLView(sql, user, vid);
                }
            } else {
                // argument jest w formacie liczbowym, ale widok nie istnieje
                throw new ViewDoesNotExistException(vid, String.format("View with id %d does not exist", vid));
            }
        } catch (ViewDoesNotExistException | SQLException e) {
            // This catch must stay before the generic one, so that a missing view or a database
            // error is rethrown and not taken for SQL text.
            throw e;
        } catch (Exception e) {
            // viewInfo nie wskazuje widoku - traktujemy go jako treść zapytania SQL
            if (StringUtils.isBlank(viewInfo))
                throw new SQLException("Tresc_zapytania_nie_moze_byc_pusta;Wybrano_niewlasciwy_widok");
            else
                return new _SQLView(viewInfo, user, -1L); // id = -1 => nowy widok do zapisania
        }
    }
}
