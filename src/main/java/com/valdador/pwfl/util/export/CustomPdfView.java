/*
 * Exports a displaytag table to a landscape A4 PDF with iText. doExport strips HTML from the
 * column titles, builds the table and writes it to the given stream. It adds a centred page-number
 * footer and, when the export.pdf.includeHeader property is true, a HeaderAndFooter page event
 * with a description and the user's full name. Any failure is rethrown as PdfGenerationException.
 */
package com.valdador.pwfl.util.export;

import com.lowagie.text.Document;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfWriter;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.OutputStream;
import java.util.List;

import javax.servlet.jsp.JspException;

import org.displaytag.Messages;
import org.displaytag.exception.BaseNestableJspTagException;
import org.displaytag.exception.SeverityEnum;
import org.displaytag.export.PdfView;
import org.displaytag.model.HeaderCell;
import org.jsoup.Jsoup;

public class CustomPdfView extends PdfView {

	public void doExport(OutputStream out) throws JspException {
		try {
			// This rewrites the titles in the model itself, so they stay plain text after the
			// export.
			this.cleanHeaderTitles();
			this.initTable();
			// Margins are 60 points left and right and 40 points top and bottom.
			Document document = new Document(PageSize.A4.rotate(), 60.0F, 60.0F, 40.0F, 40.0F);
			document.addCreationDate();
			// With an empty phrase and numbering on, the footer shows only the page number, with
			// no border and centred (alignment 1).
			HeaderFooter footer = new HeaderFooter(new Phrase("", this.smallFont), true);
			footer.setBorder(0);
			footer.setAlignment(1);
			PdfWriter pdfWriter = PdfWriter.getInstance(document, out);

			// Boolean.valueOf gives false for a missing or unrecognised value, so the header is
			// added only for "true" in any letter case.
			boolean includeHeader = Boolean.valueOf(this.getProperty("export.pdf.includeHeader")).booleanValue();
			/**
			 * If user wants to include report header/footer add it and set properties
			 */
			if (includeHeader) {
				String description = getProperty("export.pdf.description");
				String userName = getProperty("export.pdf.user");
				// This is null when no user has this name.
				String fullUserName =  getFullUserName(userName);
				pdfWriter.setPageEvent(new HeaderAndFooter(description, fullUserName, document, smallFont));
			}
			document.setFooter(footer);
			this.generatePDFTable();
			document.open();
			document.add(this.tablePDF);
			document.close();
		} catch (Exception e) {
			throw new PdfGenerationException(e);
		}

	}
	
	private void cleanHeaderTitles() {
		List<HeaderCell> headerCellList = model.getHeaderCellList();
		for(HeaderCell headerCell : headerCellList) {
			String cleanTitle = Jsoup.parse(headerCell.getTitle()).text();
			headerCell.setTitle(cleanTitle);
		}
	}

	/**
	 * Builds "full name (login)", so login u1 gives "<full name> (u1)"; returns null for an
	 * unknown user.
	 */
	public String getFullUserName(String userName) {
		User user = ServiceFactory.getUserService().getUser(userName);
		if (user == null) {
			return null;
		}
		return user.getFullName() + " (" + userName + ")";
	}

	/**
	 * Wraps any export failure with displaytag's PdfView.errorexporting message at ERROR severity.
	 */
	static class PdfGenerationException extends BaseNestableJspTagException {
		private static final long serialVersionUID = 899149338534L;

		public PdfGenerationException(Throwable cause) {
			super(PdfView.class, Messages.getString("PdfView.errorexporting"), cause);
		}

		public SeverityEnum getSeverity() {
			return SeverityEnum.ERROR;
		}
	}

}
