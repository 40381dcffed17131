package com.talrarex.database;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.talrarex.util.PlusWorkflow;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.context.i18n.LocaleContextHolder;

public class DBManagement
{
	@Deprecated
	public static String CONST_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	@Deprecated
	public static String CONST_ONLYDATEFORMAT = "yyyy-MM-dd";

	/**
	 * Searches documents by link indexes: builds a combined SQL query across the
	 * linked document classes from the search form, runs it with paging and maps
	 * each row to a document entry.
	 */
	public CountedResult<DocumentData> searchLinkCounted(VariableListForm[] variableListForm, String sUserName, String sDateStartFrom, String sDateStartTo, int limit, int offset, int iSortOrderType, int iSortColumnNr, ArrayList<String> alSearchedDocClasses, boolean showDate, boolean authorizeUserForFile) {
		int sum = 0;
		ArrayList alDocuments = new ArrayList();
		HashMap hmDocClassMap = new HashMap();
		HashMap<String, String> hmShowIndicesMap = new HashMap<String, String>();
		String linkId = "";
		String countQuerry;
		if(variableListForm.length <= 0 || variableListForm[0].VarName.compareToIgnoreCase("linkId") != 0){
			return null;
		} else{
			linkId = variableListForm[0].VarValue;
		}
		Map<Long, AtomicInteger> duplicatedAliasses = new HashMap<Long, AtomicInteger>();
		// analiza wybranych atrybutow obiegu
		for( int i=1; i < variableListForm.length && variableListForm[i].VarID != null; i++ )
		{
            // jezeli indeks byl wybrany do wyswietlenia lub zostalo cos wpisane w jego pole wyszukiwania
			if( (variableListForm[i].VarShow != null && variableListForm[i].VarShow.compareToIgnoreCase("on") == 0)
				|| Tools.isNullOrEmpty(variableListForm[i].VarValue) == false )
			{
				String linkIndexId = variableListForm[i].VarID;
				
				LinkService ls = (LinkService) SpringContext.getBean(LinkService.class);
                List<LinkConnection> linkConnections = ls.getLinkConnectionsForLinkIndex(Long.valueOf(linkIndexId), 
                        new String[]{"documentClass", "documentClassIndex"});
                
                for (LinkConnection linkConnection: linkConnections) {
                    // zapisz klase i indeks do hashmapy
                    if( alSearchedDocClasses != null )
                    {
                        if( !alSearchedDocClasses.contains(linkConnection.getDocumentClass().getId().toString()) )
                            continue;
                    }
                    
                    if( hmDocClassMap.containsKey( linkConnection.getDocumentClass().getId() ) )
                    {
                        Vector vDocClassIndecies = (Vector)hmDocClassMap.get( linkConnection.getDocumentClass().getId() );
                        
                        if( vDocClassIndecies.contains(linkConnection.getDocumentClassIndex().getId()) )
                        {
                            duplicatedAliasses.put(linkConnection.getDocumentClassIndex().getId(), new AtomicInteger());
                        }
                        vDocClassIndecies.add( linkConnection.getDocumentClassIndex().getId() );
                    }
                    else
                    {
                        Vector vDocClassIndecies = new Vector();
                        vDocClassIndecies.add( linkConnection.getDocumentClassIndex().getId() );
                        hmDocClassMap.put( linkConnection.getDocumentClass().getId(), vDocClassIndecies );
                    }

                    // trzeba wiedziec dla ktorych indeksow trzeba wyswietlic wartosc 
                    if( variableListForm[i].VarShow != null && variableListForm[i].VarShow.compareToIgnoreCase("on") == 0 )
                        hmShowIndicesMap.put(linkConnection.getDocumentClassIndex().getId().toString(), "TRUE");
                    else
                        hmShowIndicesMap.put(linkConnection.getDocumentClassIndex().getId().toString(), "FALSE");
                }
			}
		}
			

		int iShownVar = 0;
		String sSortIndexId = "";
		boolean bSortDone = false;
		String sColumnNamePrefix = "idx000";
		String sIndecesTablePrefix = "pm_idx000";
		
		SimpleDateFormat sdf = new SimpleDateFormat(CONST_DATEFORMAT);
		SimpleDateFormat sdfsmall = new SimpleDateFormat(CONST_ONLYDATEFORMAT);
			
		// zbuduj zapytanie uwzgledniajac
		// wybrane klasy dokumentow z laczem
		// indeksy po ktorych szukamy
		String sQuerry = "";
		if(hmDocClassMap.isEmpty()){
		      for(String docClassId : alSearchedDocClasses){
		    	  hmDocClassMap.put(Long.valueOf(docClassId), new Vector());
		      }
		}
		
		Object[] aObj = hmDocClassMap.keySet().toArray();
		int iUsedIndexNo = 0;
		int iConection;
    
		for( int y=0; y < aObj.length; y++ ) // petla po wszystkich wybranych klasach
		{
			Connection connection = null;
			Long LDocClassName = null;
			try
            {
                connection = ConnectToDB();      
                LDocClassName = (Long)aObj[y];
                           
                iConection = 0;
                if( authorizeUserForFile == true )                                           
                {
                    Authorization.CheckRight(RightTreeBuilder.builder().system().archive().docClasses().custom(LDocClassName).build(), sUserName, false, connection);
                }
                else
                {                                            
                    iConection = 0;
                }
                            
                            
                if( iConection == 0 || iConection == 1 )
                {
                    if( sQuerry.compareToIgnoreCase("") != 0 )
                        sQuerry += " UNION ";
         
                    String sIndecesTable = sIndecesTablePrefix + LDocClassName.toString();          
                    sQuerry += "select pm_docclasses.docclassorderid, "+sIndecesTable+".id as idxid, fileid, expiretion_date, file_date, expired, ";
                    sQuerry += " '" + LDocClassName.toString() + "' as docClassId ,";
                            
                    Vector vDocClassIndecies = (Vector)hmDocClassMap.get(LDocClassName);
                                
                    // dodajemy odpowiednie indeksy do query                    
                    for( int z=0; z<vDocClassIndecies.size(); z++ )
                    {
                        Long indexIdLong = (Long) vDocClassIndecies.get(z);
                        String indexId = indexIdLong.toString();
                        
                        if( hmShowIndicesMap.get(indexId).compareTo("TRUE") == 0 )
                        {
                            String sColumnName = sColumnNamePrefix + indexId;
                            if (duplicatedAliasses.containsKey(indexIdLong)) {
                                // rozne aliasy dla powtorzonej kolumny w zapytaniu
                                String alias = sColumnName + "_" + duplicatedAliasses.get(indexIdLong).getAndIncrement();
                                sColumnName += " as " + alias;
                            }
                            sQuerry += sColumnName;
                            if( ! (z == vDocClassIndecies.size() - 1) )
                                sQuerry += " , ";
                        }
                    }            
                    sQuerry = sQuerry.trim();

                    if( sQuerry.endsWith(",") ) // jesli nic nie dodalem na koniec
                    {
                        sQuerry = sQuerry.substring(0, sQuerry.length()-1);
                    }
                            
                    sQuerry += " from "+ sIndecesTable +", pm_files, pm_docclasses where pm_files.id = fileid and pm_docclasses.id = "+ LDocClassName +" ";                            
                    
                    // enable date range search
                    if( StringUtils.isNotBlank(sDateStartFrom) )
                    {
                        sDateStartFrom = Tools.FormatDateString(sDateStartFrom);
                        long time = Date.parse(sDateStartFrom);
                        
                        String data = sdf.format(new java.util.Date(time));
                        
                        sQuerry += "and pm_files.file_date >= '"+data+"'";
                    }
                    
                    if( StringUtils.isNotBlank(sDateStartTo) )
                    {
                        sDateStartTo = Tools.FormatDateString(sDateStartTo);
                        long time = Date.parse(sDateStartTo);
                        
                        String data = sdf.format(new java.util.Date(time));
                        
                        sQuerry += "and pm_files.file_date <= '"+data+"'";                
                    }                                
                    
                    iUsedIndexNo = 0;
                    // dla wszystkich wybranych indeksow
                    for( int i=1; i < variableListForm.length; i++ )
                    {
                        VariableListForm variable = variableListForm[i];
                        
                        String name = variable.getVarName();
                        String type = variable.getVarType();
                        String value = variable.getVarValue();
                        String value2 = variable.getVarValue2();

                        if( name == null || type == null )
                            break;

                        if( iUsedIndexNo +1 > vDocClassIndecies.size() ) // jesli jest kilka taknich samych klas dokumentow ale kazda z innymi indeksami
                            break;
                        
                        Long indexIdP = (Long)vDocClassIndecies.get(iUsedIndexNo);
                        String indexId = indexIdP.toString();
                        String columnName = sColumnNamePrefix + indexId;
                        
                        sQuerry += DBUtils.createWhereClauseForIndex(variable, columnName);
                        boolean showIndexInResults = variable.getVarShow() != null && variable.getVarShow().equalsIgnoreCase("on");
                        if(StringUtils.isNotBlank(value) || StringUtils.isNotBlank(value2) || showIndexInResults) {
                            iUsedIndexNo++;
                        }
                        if( bSortDone == false && showIndexInResults ) // jezeli po tym indeksie bedzie odbywac sie sortowanie, bedzie wystepowal tylko wtedy jak byl wyswietlony, tzn. zaznaczony
                        {
                            if( iShownVar == iSortColumnNr - 3 ) // - 3 bo zeby nie brac pod uwage pierwszych trzech kolumn, tzn klasy dokum, daty kosza i daty utowrzenia
                            {
                                sSortIndexId = indexId;
                                bSortDone = true;
                            }
                            iShownVar++;
                        }
                    }                                                            
                }
            }
            finally
            {
	        	 CloseConnection(connection);
	        }
            // sprawdzanie praw do plikow
            if( authorizeUserForFile == true )
            {
                sQuerry = Authorization.GetDocClassConditionProtection( sQuerry, sUserName, LDocClassName.toString() );
            }
		}
		
		countQuerry = "SELECT count(*) AS count from (" + sQuerry + ") sQ1 ";
		int total = executeCountQuery(countQuerry);

		String sOrderBy = "  ORDER BY docclassorderid, file_date";
		if( iSortOrderType != 0 )
		{
			if( iSortColumnNr == 2 ) // klasa dokumentu
				sOrderBy = " ORDER BY docClassId ";
			else
			if( iSortColumnNr == iUsedIndexNo + 3 && showDate) // jezeli ostatnia, ktora jest data utworzenia dokumentu
				sOrderBy = " ORDER BY file_date";
			else
				sOrderBy = " ORDER BY " + sColumnNamePrefix + sSortIndexId;
			
			if( iSortOrderType == 2 )
				sOrderBy += " ASC ";
			else
			if( iSortOrderType == 1 )
				sOrderBy += " DESC ";
		}
		

		switch(HibernateUtil.getDatabaseVendor()){
	        case Oracle10g:
	            sQuerry = "select * from ( "+ sQuerry +" ) "+ sOrderBy;
	            break;
	        default:
	            sQuerry += sOrderBy;
	    }
		
		Long LDocClassName = (Long)aObj[0];	
		Vector vDocClassIndecies = (Vector)hmDocClassMap.get(LDocClassName);
		
		for (AtomicInteger counter : duplicatedAliasses.values()) {
            counter.set(0);
        }
		
		Map<String, Type> scalars = new HashMap<String, Type>();
		scalars.put("idxid", StandardBasicTypes.LONG);
		scalars.put("fileid", StandardBasicTypes.LONG);
		scalars.put("expired", StandardBasicTypes.INTEGER);
		scalars.put("expiretion_date", StandardBasicTypes.TIMESTAMP);
		scalars.put("file_date", StandardBasicTypes.TIMESTAMP);
		scalars.put("docClassId", StandardBasicTypes.STRING);
		
		iShownVar = 0;
    	// uzupelnij hashmape scalars
        for( int i=1; i < variableListForm.length; i++ )
        {
            String sName = variableListForm[i].getVarName();
            String sType = variableListForm[i].getVarType();
            if( sName == null || sType == null )
                break;
            if( variableListForm[i].VarShow != null && variableListForm[i].VarShow.compareToIgnoreCase("on") == 0 )
            {
                if( vDocClassIndecies.size() > iShownVar )
                {
                     Long indexIdLong = (Long)vDocClassIndecies.get(iShownVar++);
                     String indexId = indexIdLong.toString();
                     if( hmShowIndicesMap.get(indexId).compareTo("TRUE") == 0 )
                     {
    					 String columnName = sColumnNamePrefix + indexId;
    					 if (duplicatedAliasses.containsKey(indexIdLong)) {
    						 columnName += "_" + duplicatedAliasses.get(indexIdLong).getAndIncrement();
    					 }
                         if( sType.compareToIgnoreCase("float") == 0 )
                         	 scalars.put(columnName, StandardBasicTypes.DOUBLE);
                         else if( sType.compareToIgnoreCase("integer") == 0 )
                        	 scalars.put(columnName, StandardBasicTypes.LONG);
                         else if( sType.compareToIgnoreCase("date") == 0 || sType.compareToIgnoreCase("dateTime") == 0 )
                        	 scalars.put(columnName, StandardBasicTypes.TIMESTAMP);
                         else if (sType.compareToIgnoreCase("boolean") == 0) {
                             scalars.put(columnName, StandardBasicTypes.BOOLEAN);
                         }
                         else
                        	 scalars.put(columnName, StandardBasicTypes.STRING);
                     }
                }
            }
            else
            {
            	if( Tools.isNullOrEmpty( variableListForm[i].VarValue ) == false )
            		iShownVar++;
            }
        }
        
		
        for (AtomicInteger counter : duplicatedAliasses.values()) {
            counter.set(0);
        }

		SimpleQuery simpleQuery = new SimpleQuery(sQuerry, scalars);
		List<Map<String, Object>> resultList = simpleQuery.list(offset, limit);
        String nativeTrueValue = Boolean.TRUE.toString();
        String nativeFalseValue = Boolean.FALSE.toString();
		for (Map<String, Object> resultRow : resultList) {
			long id = (Long)resultRow.get("idxid");
			long fileId = (Long)resultRow.get("fileid");
			Integer iTmp = (Integer)resultRow.get("expired");
			int expired = 0;
			if(iTmp != null) {
				expired = iTmp.intValue();
			}
			String sDocClassId = (String)resultRow.get("docClassId");
			Date expiretionDate = (Date) resultRow.get("expiretion_date");
			String sExpiretionDate = expiretionDate != null ? sdf.format(expiretionDate) : "";
			Date date = (Date) resultRow.get("file_date");
			String sDocumentDate = date != null ? sdf.format(date) : "";

            DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			
			DocumentData documentData = new DocumentData(id, fileId, sExpiretionDate, sDocumentDate, expired);
			documentData.setLDocClassId(new Long(sDocClassId));
			documentData.setDocClassViewName(documentClassService.getDocumentClassTranslation(documentData.getLDocClassId(), TranslatedFieldType.NAME));
			
			iShownVar = 0;
        	// uzupelnij indeksy dokumentu
            for( int i=1; i < variableListForm.length; i++ )
            {
                String sName = variableListForm[i].getVarName();
                String sType = variableListForm[i].getVarType();
                IndexData indexData = null;
                String sValue = "";
                boolean bAddIndex = true;
                if( sName == null || sType == null )
                    break;
                if( variableListForm[i].VarShow != null && variableListForm[i].VarShow.compareToIgnoreCase("on") == 0 )
                {
                    if( vDocClassIndecies.size() <= iShownVar )
                    {
                        indexData = new IndexData( new Long(sName), "" );
                    }
                    else
                    {
                        Long indexIdLong = (Long)vDocClassIndecies.get(iShownVar++);
                        String indexId = indexIdLong.toString();
                        if( hmShowIndicesMap.get(indexId).compareTo("TRUE") == 0 )
                        {
							String columnName = sColumnNamePrefix + indexId;
							if (duplicatedAliasses.containsKey(indexIdLong)) {
								columnName += "_" + duplicatedAliasses.get(indexIdLong).getAndIncrement();
							}
                        	Object value = resultRow.get(columnName);
                            if( sType.compareToIgnoreCase("float") == 0 )
                            {
                            	if(value != null) {
									DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(LocaleContextHolder.getLocale());
									decimalFormatSymbols.setDecimalSeparator(PlusWorkflow.decimalSeparator);
									DecimalFormat decimalFormat = new DecimalFormat("0.###################", decimalFormatSymbols);
									sValue = decimalFormat.format(value);
								} else {
                            		sValue = "";
								}
							}
                            else if( sType.compareToIgnoreCase("integer") == 0 )
                            {
								sValue = value != null ? ((Long)value).toString() : "";
                            }
                            else if( sType.compareToIgnoreCase("date") == 0 )
                            {
                            	sValue = value != null ? sdfsmall.format((Date)value) : "";
                            }
                            else if( sType.compareToIgnoreCase("dateTime") == 0 )
                            {
                            	sValue = value != null ? sdf.format((Date)value) : "";
                            }
                            else if (sType.compareToIgnoreCase("boolean") == 0) {
                            	sValue = getLocalizedNativeBooleanValue(nativeTrueValue, nativeFalseValue, Optional.ofNullable(value).map(v -> v.toString()).orElse(""));
                            }
                            else
                            {
                            	sValue = value != null ? (String) value : "";
                            }
                                
                            indexData = new IndexData( new Long(sName), sValue );
                        }
                        else
                        {
                            bAddIndex = false;
                        }
                    }
                        
                    if( bAddIndex )
                        documentData.getAlIndecies().add(indexData);
                }
                else
                {
                	if( Tools.isNullOrEmpty( variableListForm[i].VarValue ) == false )
                		iShownVar++;
                }
            }
                
			alDocuments.add(documentData);
			
			for (AtomicInteger counter : duplicatedAliasses.values()) {
	            counter.set(0);
	        }
		}
		
		CountedResult<DocumentData> documents = new CountedResult();
		
		documents.setData(alDocuments);
		documents.setTotal(total);
		
		return documents;
	}

	private String getLocalizedNativeBooleanValue(String nativeTrueValue, String nativeFalseValue, String nativeBooleanValueToLocalize) {
		if (StringUtils.isBlank(nativeBooleanValueToLocalize)) {
			return "";
		}
		if (nativeBooleanValueToLocalize.equalsIgnoreCase(nativeTrueValue)) {
			return MessageHelper.getMessage("Tak");
        } else if (nativeBooleanValueToLocalize.equalsIgnoreCase(nativeFalseValue)) {
			return MessageHelper.getMessage("Nie");
		}
		return nativeBooleanValueToLocalize;
	}
}
