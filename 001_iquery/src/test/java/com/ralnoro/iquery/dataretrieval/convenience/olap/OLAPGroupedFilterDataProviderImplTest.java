package com.ralnoro.iquery.dataretrieval.convenience.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.iquery.TestCube;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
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
        FilterItem filter = ds.newFilterItem();
        BusinessGroupMemberFilterExpression expr = new BusinessGroupMemberFilterExpression();
        expr.setWhatToCompare(TestCube.item(map, "Geography"));
        filter.setExpression(expr);
        filter.setLabel("Geography filter");
        ds.addBusinessItem(filter);
        BusinessGroup group = ds.newBusinessGroup(BusinessGroup.Type.ELASTIC_FILTER);
        group.setItems(List.<BusinessModelObject>of(filter));
        ds.addBusinessGroup(group);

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
}
