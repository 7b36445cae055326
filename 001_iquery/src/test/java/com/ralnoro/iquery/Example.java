package com.ralnoro.iquery;

import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContext;
import java.sql.ResultSet;
import java.util.List;

/**
 * The library's one short example, end to end on the stand-ins: a client program makes an
 * information map over the workspace table CLASS with a filter, saves it, opens it again by its
 * path, and runs a filtered, sorted query on it, printing the generated code and the rows.
 * {@link TestRepository} stands for the servers and the folder the client program already has.
 */
public final class Example
{
    public static void main(String[] args) throws Exception
    {
        // Closing the repository at the end of the block unregisters the workspace and the
        // information service.
        try (TestRepository repo = new TestRepository()) {
            SessionContext session = repo.session();
            IntelligentQueryMetadataServiceInterface service = IntelligentQueryMetadataServiceFactory.newService();

            // a map over the table, a data item for each column, and the filter Sex = 'F'
            RelationalServer server = (RelationalServer) service.getSoftwareServers(session, List.of(RelationalServer.class)).get(0);
            // The library is the first schema found in the Foundation repository, and its first
            // table is CLASS.
            SASLibrary library = (SASLibrary) service.getSchemas(session, "Foundation", SASLibrary.class).get(0);
            InformationMap map = InformationMapFactory.getInstance().newInformationMap(session, service);
            map.setLabel("Class Map");
            // Data items come one per column in column order, so index 0 is Name, 1 is Sex and 2
            // is Age.
            DataSourceTable source = map.newDataSourceTable(server, library, library.getAccessibleTables().get(0));
            map.addDataSource(source);
            for (Object item : map.newDataItems(source)) {
                map.addBusinessItem((BusinessItem) item);
            }
            SimpleConditionalExpression_Comparison sexIsF = new SimpleConditionalExpression_Comparison();
            // Index 1 is the Sex item, the left side of Sex = 'F'.
            sexIsF.setLeftExpression(map.getObjects(false, DataItem.class).get(1));
            sexIsF.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
            sexIsF.setRightExpression(new ConstantExpression("F", 3));
            FilterItem girls = map.newFilterItem();
            girls.setLabel("Girls");
            girls.setExpression(sexIsF);
            map.addBusinessItem(girls);
            // The map is saved under its label in the folder BIP Tree/Shared Data. The path below
            // is that folder and label, with the type in parentheses.
            map.save(repo.folder(), "first version");

            // the saved map, opened by its path, queried for all its items, filtered, by Age descending
            PathUrl path = PathUrl.newPathUrlFromAbsolutePath(repo.metadataServer(), "/BIP Tree/Shared Data/Class Map(InformationMap)");
            // The map is read back from the repository, so its items are new objects and none from
            // the map above are reused.
            InformationMap opened = InformationMapFactory.getInstance().newInformationMap(session, service, path);
            List<DataItem> items = opened.getObjects(false, DataItem.class);
            DataSelection query = DataSelectionFactory.newDataSelection(opened);
            for (DataItem item : items) {
                query.addResultItem(item, Role.COLUMN);
            }
            query.setFilters(opened.getObjects(false, FilterItem.class));
            // The sort direction is set on the Age item itself. Listing the item in the precedence
            // list is what makes the query sort on it.
            items.get(2).setSortDirection(DataItemActionType.SORT_DESCENDING);
            query.setSortOrderPrecedence(List.of(items.get(2)));

            QueryConnector connector = new QueryConnector();
            // The generated code is printed before the query runs.
            System.out.println(connector.getPhysicalQuery(query));
            ResultSetInterface result = connector.retrieveQueryResultMap(List.of(query)).get(query.getID());
            ResultSet rows = (ResultSet) result.getResultSet();
            while (rows.next()) {
                // The char columns come back padded to their length, hence the trim. Only the two
                // rows with sex F are printed, age 15.0 before 13.0.
                System.out.println(rows.getString(1).trim() + ", " + rows.getString(2).trim() + ", " + rows.getObject(3));
            }
            // The result is closed before the session's connections are closed.
            connector.closeResult(result);
            connector.close(session);
        }
    }
}
