package com.ralnoro.iquery.dataretrieval.convenience.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.iom.SASMDX.CubeModel;
import com.ralnoro.iquery.TestCube;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The members an elastic (grouped) filter on the Geography hierarchy offers, level by level. */
class OLAPGroupedFilterDataProviderImplTest extends TestCube.PerTest
{
    @Test
    void offersMembersOfEachLevel() throws Exception
    {
        InformationMap map = _cube.newMap();
        DataSelection ds = TestCube.select(map, "Geography", "Sales");
        FilterItem filter = filter(map, ds, "Geography");
        BusinessGroup group = group(ds, filter);

        OLAPGroupedFilterDataProviderImpl provider = new OLAPGroupedFilterDataProviderImpl(ds, group);
        assertEquals(List.of("Country", "City"), provider.getLevelLabels(filter));
        assertEquals("[Geography].[Country]", provider.getCurrentLevelLabel(filter));
        assertEquals(Map.of("[Geography].[All Geography].[USA]", "USA", "[Geography].[All Geography].[Canada]", "Canada"),
                provider.getIncludedValues(filter));
        assertEquals(Map.of(), provider.getExcludedValues(filter));
        provider.setCurrentLevel(filter, "[Geography].[City]");
        assertEquals(List.of("Boston", "Austin", "Toronto"), List.copyOf(provider.getIncludedValues(filter).values()));
        provider.dispose();
    }

    /** A cube of its own: Dairy is sold only in South, so choosing it leaves the Store filter South. */
    @Test
    void choiceInOneFilterNarrowsTheOther() throws Exception
    {
        CubeModel cube = _cube.server().addCube(TestCube.SCHEMA, "INVENTORY");
        CubeModel.Hierarchy product = cube.addDimension("Product").addHierarchy("Product", "Category", "Item");
        CubeModel.Hierarchy store = cube.addDimension("Store").addHierarchy("Store", "Region");
        CubeModel.Measure units = cube.addMeasure("Units");
        CubeModel.Member dairy = product.addMember(null, "Dairy"), bakery = product.addMember(null, "Bakery");
        CubeModel.Member bread = product.addMember(bakery, "Bread");
        CubeModel.Member north = store.addMember(null, "North"), south = store.addMember(null, "South");
        cube.setValue(units, 4, product.addMember(dairy, "Milk"), south);
        cube.setValue(units, 2, product.addMember(dairy, "Cheese"), south);
        cube.setValue(units, 5, bread, north);
        cube.setValue(units, 3, bread, south);
        cube.setValue(units, 6, product.addMember(bakery, "Cake"), north);
        _cube.describe(cube);
        InformationMap map = _cube.newMap("INVENTORY");
        DataSelection ds = TestCube.select(map, "Product", "Units");
        FilterItem productFilter = filter(map, ds, "Product");
        FilterItem storeFilter = filter(map, ds, "Store");
        OLAPGroupedFilterDataProviderImpl provider = new OLAPGroupedFilterDataProviderImpl(ds, group(ds, productFilter, storeFilter));
        assertEquals(Map.of(north.getUniqueName(), "North", south.getUniqueName(), "South"), provider.getIncludedValues(storeFilter));

        ((BusinessGroupMemberFilterExpression) productFilter.getExpression())
                .setMemberNames(List.of(new ConstantExpression(dairy.getUniqueName(), 3)));
        provider.refresh(productFilter);
        assertEquals(Map.of(south.getUniqueName(), "South"), provider.getIncludedValues(storeFilter));
        assertEquals(Map.of(north.getUniqueName(), "North"), provider.getExcludedValues(storeFilter));
        provider.dispose();
    }

    /** A member filter of the selection on the map's item of that label. */
    private static FilterItem filter(InformationMap map, DataSelection ds, String item) throws Exception
    {
        FilterItem filter = ds.newFilterItem();
        BusinessGroupMemberFilterExpression expr = new BusinessGroupMemberFilterExpression();
        expr.setWhatToCompare(TestCube.item(map, item));
        filter.setExpression(expr);
        filter.setLabel(item + " filter");
        ds.addBusinessItem(filter);
        return filter;
    }

    /** An elastic filter group of the selection holding the filters. */
    private static BusinessGroup group(DataSelection ds, FilterItem... filters) throws Exception
    {
        BusinessGroup group = ds.newBusinessGroup(BusinessGroup.Type.ELASTIC_FILTER);
        group.setItems(List.<BusinessModelObject>of(filters));
        ds.addBusinessGroup(group);
        return group;
    }
}
