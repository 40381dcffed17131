/*
 * Runs a stored report for the current user and turns its output into localized column headers and
 * rows of display strings. executeReport looks up the report definition through ReportService and
 * rejects the "jasper" type. It then builds and runs the report through ReportFactory and
 * ReportExecutor, and maps each result row and variable through the two from overloads. A missing
 * report and the jasper rejection reach the caller as their own exceptions, while any failure
 * during building, running or mapping is wrapped in a ServiceException.
 */
package com.valdador.pwfl.report.search;

import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.ReportResult;
import com.talrarex.util.reports.Report;
import com.talrarex.util.reports.ReportExecutor;
import com.talrarex.util.reports.ReportFactory;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.report.ReportsTableWrapper;
import com.valdador.pwfl.report.exception.ReportNotFoundException;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ReportExecutorServiceImpl implements ReportExecutorService {

    private final ReportService reportService;
    private final MessageHelperBean messageHelper;

    @Override
    public ReportResults executeReport(Long reportId) {
        // The calling user's name is handed to ReportFactory.make together with the report id.
        String username = UserContext.current().getUser().getUserName();
        ReportsTableWrapper reportTable = getReport(reportId);

        // This check and getReport run outside the try block, so their exceptions reach the caller
        // unwrapped rather than as ServiceException.
        if ("jasper".equals(reportTable.getReportType())) {
            throw new IllegalArgumentException(messageHelper.getMessage("Raport_typu_Jasper_nie_jest_wspierany"));
        }

        try {
            ReportFactory reportFactory = new ReportFactory();
            Report report = reportFactory.make(String.valueOf(reportTable.getId()), username);
            report.filterVariables(null);

            ReportExecutor reportExecutor = new ReportExecutor(report);
            com.talrarex.util.reports.ReportResults reportResults = reportExecutor.execute(-1, "-1", 0, 0, true);


            Locale locale = LocaleContextHolder.getLocale();
            I18NCustom i18NCustom = new I18NCustom(locale);
            // Header order follows report.names(). Each name is turned into its view name and then
            // looked up in an I18NCustom built for the request locale from LocaleContextHolder.
            List<String> columns = report.names().stream()
                    .map(report::variableViewName)
                    .map(i18NCustom::getStringSilent)
                    .collect(Collectors.toList());
            List<ReportResultRow> rows = reportResults.result().stream()
                    .map(this::from)
                    .collect(Collectors.toList());

            // The count given to CountedResult is the executor's records() value, taken separately
            // from the size of the mapped rows list.
            return ReportResults.builder()
                    .columns(columns)
                    .rows(new CountedResult(reportResults.records(), rows))
                    .build();
        } catch (Exception e) {
            throw new ServiceException(messageHelper.getMessage("Blad_podczas_wykonywania_raportu", reportId), e);
        }
    }

    /**
     * Each row becomes one ReportResultValue per variable, keeping the order of getVariables and
     * only each variable's display value.
     */
    private ReportResultRow from(ReportResult reportResult) {
        List<ReportResultValue> values = reportResult.getVariables().stream()
                .map(this::from)
                .collect(Collectors.toList());
        return ReportResultRow.builder()
                .values(values)
                .build();
    }

    private ReportResultValue from(ReportResult.AdvanceVariable advanceVariable) {
        return new ReportResultValue(advanceVariable.getDisplayValue());
    }

    private ReportsTableWrapper getReport(Long reportId) throws ReportNotFoundException {
        return Optional.ofNullable(reportService.getReport(String.valueOf(reportId)))
                .orElseThrow(() -> new ReportNotFoundException(messageHelper.getMessage("Raport_o_podanym_id_nie_istnieje", reportId)));
    }
}
