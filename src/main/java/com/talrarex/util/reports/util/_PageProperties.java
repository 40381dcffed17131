/*
 * Reads paging, export and additional-sort settings from an HTTP request once, at construction,
 * and exposes them through read-only accessors. When an export parameter is present, paging is
 * switched off; otherwise the page size comes from UsersManagement for the user name, the page
 * number from the request, and the offset from both. Request parameter names are built with
 * ParamEncoder under the "task" prefix. Sort settings fall back to -1 when absent or unparsable.
 */
package com.talrarex.util.reports.util;

import com.talrarex.database.DBManagement;
import com.talrarex.util.UsersManagement;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.displaytag.util.ParamEncoder;

public class _PageProperties implements PageProperties {
	private String sourceType;
	private String exportType;

	private int offset;
	private int pageNo;
	private int pageSize;

	private int addOrderType; // col sort order
	private int addOrderColNr; // column nr

	private static int defaultPageSize = 20;

	private static DBManagement dbm = new DBManagement();

	private static Logger log = Logger.getLogger(_PageProperties.class);

	public _PageProperties(HttpServletRequest request, String userName) {
		exportType = exportType(request);
		sourceType = request.getParameter("source");

		// Any non-null export value zeroes page size, number and offset, so nothing is paged.
		if (exportType != null) {
			pageSize = 0;
			pageNo = 0;
			offset = 0;

			log.info("Export type: " + exportType);
		} else {
			// The page size is whatever UsersManagement returns for this user name.
			pageSize = numberOfRecordsPerPage(userName, defaultPageSize);
			pageNo = pageNumber(request);
			offset = pageOffset(pageNo, pageSize);

			log.info("Page size: " + Integer.toString(pageSize) + ", page no: " + Integer.toString(pageNo) + ", offset: "
					+ Integer.toString(offset));
		}

		int[] orderParams = additionalOrderParams(request);

		// A null result means no usable sort pair, so both fields become -1.
		if (orderParams != null) {
			addOrderType = orderParams[0];
			addOrderColNr = orderParams[1];

			log.info("Additional sort type: " + Integer.toString(addOrderType) + ", column name: " + addOrderColNr);
		} else {
			addOrderType = -1;
			addOrderColNr = -1;

			log.info("No additional sort defined.");
		}
	}

	@Override
	public String exportType() {
		return exportType;
	}

	@Override
	public int offset() {
		return offset;
	}

	@Override
	public int pageNo() {
		return pageNo;
	}

	@Override
	public int pageSize() {
		return pageSize;
	}

	@Override
	public int addOrderType() {
		return addOrderType;
	}

	@Override
	public int addOrderColNr() {
		return addOrderColNr;
	}

	private int numberOfRecordsPerPage(String userName, int defaultPageSize) {
		return UsersManagement.getUserDefinedPageSize(userName);

	}

	private int pageNumber(HttpServletRequest request) {
		try {
			String pageNr = new ParamEncoder("task").encodeParameterName("p");
			String sVal = request.getParameter(pageNr);

			// A missing or non-numeric value makes parseInt throw, and a negative value is thrown
			// on purpose; every such case lands in the catch and yields page 0.
			int i = Integer.parseInt(sVal);

			if (i < 0) {
				throw new Exception("Page number must have positive value.");
			} else {
				return i;
			}
		} catch (Exception e) {
			log.info("Undefined page number. Automatically set to 0.");
			return 0;
		}
	}

	private int pageOffset(int iPageNr, int iPageSize) {
		// Pages count from 1: page 3 of size 20 gives (3 - 1) * 20 = 40, while page 0 or 1 gives 0
		// through the max.
		return Math.max((iPageNr - 1) * iPageSize, 0);
	}

	private String exportType(HttpServletRequest request) {
		try {
			String exportType = new ParamEncoder("task").encodeParameterName("e");
			String sVal = request.getParameter(exportType);

			return sVal;
		} catch (Exception e) {
			return null;
		}
	}

	private int[] additionalOrderParams(HttpServletRequest request) {
		try {
			String sOrder = new ParamEncoder("task").encodeParameterName("o");
			String sSortColumnNr = new ParamEncoder("task").encodeParameterName("s");

			String sOrderVal = request.getParameter(sOrder);
			String sSortColumnNrVal = request.getParameter(sSortColumnNr);

			// Only the order parameter decides whether a sort exists; if it is present but the
			// column value is missing or not a number, parseInt throws and null is returned.
			if (sOrderVal == null) {
				return null;
			}

			int[] i = new int[2];

			i[0] = Integer.parseInt(sOrderVal);
			i[1] = Integer.parseInt(sSortColumnNrVal);

			return i;
		} catch (Exception e) {
			log.info("No additional sorting has been defined.", e);
			return null;
		}
	}

	@Override
	public String sourceType() {
		return sourceType;
	}
}
